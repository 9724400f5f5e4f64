package com.tornerix.mobilelib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

/**
 * Package version, application label and expansion (obb) file name helpers.
 */
public class AppInfo
{
	/**
	 * -1 means not read yet. Both versions are filled together from manifest meta-data.
	 */
	private static int m_MainFileVersion = -1;  		///< Main obb file version - populated from the package manifest
	private static int m_PatchFileVersion = -1;			///< Patch obb file version - populated from the package manifest
	
	/**
	 * @returns int - package version
	 */
	public static int GetApplicationVersion(Context context)
	{
		// Stays -1 if the package lookup fails.
		int versionNumber = -1;

		try 
		{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionNumber = pinfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) { } // package not found

		return versionNumber;
	}

	/**
	 * @param activity  The activity instance
	 * @param iMain True for main, false for patch
	 * @returns int main or patch expansion file version of package
	 */
	public static int GetExpansionFileVersion(Activity activity, boolean iMain)
	{
		int result = -1;

		// Served from the cache once the manifest has been read.
		if (m_MainFileVersion > -1 && iMain)
		{
			result = m_MainFileVersion;
		}
		else if (m_PatchFileVersion > -1 && !iMain)
		{
			result = m_PatchFileVersion;
		}
		else
		{
			try
			{
				ApplicationInfo applicationInfo = activity.getApplicationContext().getPackageManager().getApplicationInfo(activity.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

				// Bundle.getInt gives 0 for a missing key, and a manifest with no meta-data at all
				// reads as an empty Bundle. That 0 is cached and never re-read.
				Bundle metaData = applicationInfo.metaData != null ? applicationInfo.metaData : new Bundle();
				m_MainFileVersion = metaData.getInt("ContentVersion");
				m_PatchFileVersion = metaData.getInt("ConfigVersion");

				result = iMain ? m_MainFileVersion : m_PatchFileVersion;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
			}
		}

		return result;
	}

	/**
	 * Expansion file path getter
	 * @param activity  The activity instance
	 * @param iPath Append path info (move to external storage dir and add /Android/obb/PackageName/)
	 * @param main True for main, false for patch
	 */
	public static String GetExpansionFilePath(Activity activity, boolean iPath, boolean main)   
	{
		// If storage is not mounted, iPath true still yields just the bare file name.
		String result = "";

		// If we have external storage, alter the path to point to it
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// Gives, for example, <external>/Android/obb/<package>/.
			result = Environment.getExternalStorageDirectory().toString() + "/" + "Android/obb/" + activity.getPackageName() + "/";
		}

		// Append the file name
		String fileName = (main ? "main." : "patch.") + GetExpansionFileVersion(activity, main) + "." + activity.getPackageName() + ".obb"; 

		result += fileName;

		// Name only, for example main.3.<package>.obb.
		if (!iPath)
		{
			result = fileName;
		}

		return result; 
	}

	/**
	 * Same as above, but with a caller-supplied version instead of the manifest value.
	 */
	public static String GetExpansionFilePath(Activity activity, boolean iPath, boolean main, int iFileVersion)   
	{
		String result = "";

		// If we have external storage, alter the path to point to it
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			result = Environment.getExternalStorageDirectory().toString() + "/" + "Android/obb/" + activity.getPackageName() + "/";
		}

		// Append the file name
		String fileName = (main ? "main." : "patch.") + iFileVersion + "." + activity.getPackageName() + ".obb"; 

		result += fileName;

		if (!iPath)
		{
			result = fileName;
		}

		return result;
	}
	
	public static String GetSimpleName(Context iContext)
	{
		ApplicationInfo ai = null;
		try
		{
			ai = iContext.getPackageManager().getApplicationInfo(iContext.getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException ex)
		{}
		// An empty string when the package lookup fails.
		return (String) (ai != null ?  iContext.getPackageManager().getApplicationLabel(ai) : "");
	}
}
