/*
 * Static helpers that act on MobileLib.getActivity(). They classify the network, show a native
 * message box that reports button presses to MobileLib, give the internal storage path, give typed
 * access to shared preferences, and read the Android ID and total RAM. The preferences object and
 * the storage path are looked up once and cached in static fields.
 */
package com.tornerix.mobilelib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tornerix.mobilelib.MobileLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Utils
{
	private static SharedPreferences m_SharedPreferences = null;
	private static String m_InternalStoragePath = null;

	/**
	 * Returns 0 with no active network, 1 for ethernet, 2 for Wi-Fi, 3, 4 or 5 for the listed
	 * mobile subtype groups, and 255 for anything else. TwitterService treats any value above 0 as
	 * online.
	 */
	public static int getNetworkType()
	{
		int result = 1;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) MobileLib.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null)
		{
			result = 0;
		}
		else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
		{
			result = 1;
		}
		else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			result = 2;
		}
		else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			switch (networkInfo.getSubtype())
			{
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					result = 3;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					result = 4;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					result = 5;
					break;
				// Any mobile subtype not listed above falls here.
				default:
					result = 255;
					break;
			}
		}
		else
		{
			result = 255;
		}
	
		return result;
	}

	public static void showSystemMessageBox(String iTitle, String iMsg, String iBtStr1, String iBtStr2, String iBtStr3)
	{
		final AlertDialog.Builder dialog = new AlertDialog.Builder(MobileLib.getActivity());
		dialog.setTitle(iTitle);
		dialog.setMessage(iMsg);
		// Codes reported to MobileLib: 0 for the positive button, 1 for the negative, 3 for the
		// neutral and 4 for cancel.
		dialog.setPositiveButton(iBtStr1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MobileLib.utilsOnSystemMessageBoxClosed(0);
			}
		});

		// The second and third buttons appear only when their label is non-null and non-empty.
		if(iBtStr2 != null && iBtStr2.length() != 0)
		{
			dialog.setNegativeButton(iBtStr2, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MobileLib.utilsOnSystemMessageBoxClosed(1);
				}
			});
		}
		if(iBtStr3 != null && iBtStr3.length() != 0)
		{
			dialog.setNeutralButton(iBtStr3, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MobileLib.utilsOnSystemMessageBoxClosed(3);
				}
			});
		}
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				MobileLib.utilsOnSystemMessageBoxClosed(4);
			}
		});
		


		dialog.setCancelable(false);

		// The builder is filled on the calling thread, but the dialog is created and shown on the
		// UI thread.
		MobileLib.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dialog.create().show();
			}
		});
	}

	public static String getInternalStoragePath()
	{
		if (m_InternalStoragePath != null)
		{
			return m_InternalStoragePath;
		}
		else
		{
			File filesDir = MobileLib.getActivity().getFilesDir();
			// When getFilesDir returns null nothing is cached, so the next call tries again. The
			// cached path always ends in a slash.
			if (filesDir != null)
			{
				m_InternalStoragePath = filesDir.getAbsolutePath() + "/";
				return m_InternalStoragePath;
			}

			return "";
		}
	}

	public static void setSharedPrefs(String key, String value)
	{
		// commit writes synchronously before returning.
		SharedPreferences.Editor editor = getSharedPrefs().edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void setSharedPrefs(String key, int value)
	{
		SharedPreferences.Editor editor = getSharedPrefs().edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setSharedPrefs(String key, boolean value)
	{
		SharedPreferences.Editor editor = getSharedPrefs().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static String getSharedPrefsString(String key)
	{
		return getSharedPrefs().getString(key, "");
	}

	public static int getSharedPrefsInt(String key)
	{
		// Integer.MIN_VALUE as the default lets callers tell a missing key from a stored 0.
		return getSharedPrefs().getInt(key, Integer.MIN_VALUE);
	}

	public static boolean getSharedPrefsBoolean(String key)
	{
		return getSharedPrefs().getBoolean(key, false);
	}

	private static SharedPreferences getSharedPrefs()
	{
		if(m_SharedPreferences == null)
		{
			// HashToFile names its preferences file the same way, from the application label, so
			// both classes share one file.
			m_SharedPreferences = MobileLib.getActivity().getSharedPreferences(AppInfo.GetSimpleName(MobileLib.getActivity()), Context.MODE_PRIVATE);
		}

		return m_SharedPreferences;
	}

	public static String getDeviceId()
	{
		return Settings.Secure.getString(MobileLib.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// Get total RAM memory
	public static long getTotalRam()
	{
		String path = "/proc/meminfo";
		long totalRam = 0;

		try
		{
			FileReader fileReader = new FileReader(path);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			// The first line looks like "MemTotal: 3884120 kB". Splitting on whitespace puts the
			// number at index 1, and 3884120 / 1024 gives 3793 MB by integer division. If reading
			// fails, the method returns 0.
			String firstLine = bufferedReader.readLine();
			String[] result = firstLine.split("\\s+");
			totalRam = Integer.valueOf(result[1]) / 1024;
			bufferedReader.close();
		} 
		catch (IOException e) { }
		return totalRam;
	}
}
