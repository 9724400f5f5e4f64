/*
 * Detects changes to a file in app-private storage by saving a SHA-1 of its text in shared
 * preferences and comparing it later. UpdateHash stores the hash under a key that is itself the
 * SHA-1 of the file name, and VerifyHash recomputes the hash and compares. Both read the file the
 * same line-based way. The preferences file is named by the application label.
 */
package com.tornerix.mobilelib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashToFile
{
	public static void UpdateHash(Context iContext, String iFileName)
	{
		setSavedHashForFile(iContext, iFileName);
	}
	
	public static boolean VerifyHash(Context iContext, String iFileName)
	{
		// With no saved entry, or no preferences, the saved value is empty, so a 40-character
		// computed hash never matches it.
		String fileHash = SHA1(getContentOfFile(iContext, iFileName));
		String savedHash = getSavedHashForFile(iContext, iFileName);
		
		return fileHash.equals(savedHash);
	}

	private static String getContentOfFile(Context iContext, String iFileName)
	{
		String ret = "";

		try 
		{
			InputStream inputStream = iContext.openFileInput(iFileName);

			if ( inputStream != null ) 
			{
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line = "";
				StringBuilder fileContent = new StringBuilder();
				
				// Each line gets a trailing newline, so "a\r\nb" and "a\nb" read the same, and a
				// missing final newline is added. A missing file, or a read error at any point,
				// yields an empty result.
				while ( (line = bufferedReader.readLine()) != null )
				{
					fileContent.append(line).append("\n");
				}
				inputStream.close();
				ret = fileContent.toString();
			}
		}
		catch (FileNotFoundException e) {}
		catch (IOException e) {}
	
		return ret;
	}
	

	private static String getSavedHashForFile(Context iContext, String iFileName)
	{
		String ret = "";	

		SharedPreferences prefs = getSharedPrefs(iContext);
		
		if(prefs != null)
		{
			ret = prefs.getString(SHA1(iFileName), "");
		}
		
		return ret;
	}
	
	private static void setSavedHashForFile(Context iContext, String iFileName)
	{
		SharedPreferences prefs = getSharedPrefs(iContext);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(SHA1(iFileName), SHA1(getContentOfFile(iContext, iFileName)));
			// apply writes in the background, unlike the blocking commit used elsewhere.
			editor.apply();
		}
	}
	
	private static SharedPreferences getSharedPrefs(Context iContext)
	{
		SharedPreferences prefs = null;
		
		try 
		{		
			ApplicationInfo ai = iContext.getPackageManager().getApplicationInfo(iContext.getPackageName(), 0);
			prefs = iContext.getSharedPreferences((String) iContext.getPackageManager().getApplicationLabel(ai), Context.MODE_PRIVATE);
		}
		catch (PackageManager.NameNotFoundException e) {}
		
		return prefs;
	}
	

    private static String convertToHex(byte[] data) 
    { 
        StringBuilder buf = new StringBuilder();
        for (byte element : data) 
        { 
            // Each byte yields two hex digits, high nibble first, then the low one on the loop's
            // second pass. The mask drops the sign-extended bits, so byte 0xA3 gives 'a' then '3',
            // and the 20 SHA-1 bytes give 40 characters.
            int halfbyte = (element >>> 4) & 0x0F;
            int two_halfs = 0;
            do 
            { 
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = element & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    }    
	
	private static String SHA1(String text)
	{
		String ret = "";
	
		try
		{
			// If the algorithm or encoding is unavailable, the result stays empty.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(text.getBytes("UTF-8"));
			byte[] sha1hash = md.digest();
			ret = convertToHex(sha1hash); 
		}
		catch (NoSuchAlgorithmException e) {}
	    catch (UnsupportedEncodingException e) {}
	    
		return ret;
		
	}
	
}
