/*
 * Caches push messages as lines "id;message;payload;synced" in a static list that is mirrored to
 * the private file gcmcache.dat. The file is loaded only when HashToFile verifies its stored hash,
 * and every change rewrites the whole file and then updates that hash. A static counter records
 * how many leading entries have already been reported to MobileLib, so NotifyNative sends only
 * newer ones. ClaimMessage and setNotificationSynced keep that counter lined up with list
 * positions.
 */
package com.tornerix.mobilelib.gcm;

import android.content.Context;
import android.util.Log;

import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.utils.HashToFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class GcmCache
{
    
    /**
     * Fields are split on ";", so a message or payload that itself contains ";" shifts the fields
     * read back from its line.
     */
    public static List<String> m_GcmCache = new ArrayList<String>();
    
    /**
     * Number of leading list entries already reported by NotifyNative; ResetNotifyCount sets it
     * back to 0 so every entry is reported again.
     */
    private static int m_ProcessedNotificationCount = 0;
    
    public static void AddMessage(Context activity, String pushId, String pushMessage, String pushPayload)
    {
        String pushSynced = "0";
        
        // A local push gets the current time in milliseconds as its id, so two created in the same
        // millisecond share an id and the second is dropped as a duplicate.
        if(pushId.equals("fakePush"))
        {
            // Locally created pushes are marked as synced.
            pushSynced = "1";

            // Generate a new push id based on the time.
            pushId = String.valueOf(System.currentTimeMillis());
        }
        
        String newPushLine = pushId + ";" + pushMessage + ";" + pushPayload + ";" + pushSynced;
        // Reloads the file first so the duplicate check and the rewrite include stored entries; if
        // the hash check fails, the in-memory list is used as it is.
        ReadMessages(activity);
        if(!IsDuplicate(pushId))
        {
            m_GcmCache.add(newPushLine);
            RefreshCache(activity);
            NotifyNative(activity);
        }
    }
    
    public static void ReadMessages(Context activity)
    {
        if(HashToFile.VerifyHash(activity, "gcmcache.dat"))
        {
            try
            {
                InputStream inputStream = activity.openFileInput("gcmcache.dat");
                
                if(inputStream != null)
                {
                    // The list is cleared only after the file opens, so a missing or unverified
                    // file leaves the current entries untouched; blank lines are skipped.
                    m_GcmCache.clear();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    
                    while((receiveString = bufferedReader.readLine()) != null)
                    {
                        if(!receiveString.isEmpty())
                        {
                            m_GcmCache.add(receiveString);
                        }
                    }
                    
                    inputStream.close();
                }
            }
            catch(FileNotFoundException e)
            {
                Log.e("login activity", "File not found: " + e.toString());
            }
            catch(IOException e)
            {
                Log.e("login activity", "Can not read file: " + e.toString());
            }
        }
    }
    
    public static void NotifyNative(Context activity)
    {
        // Claims lower the count only for reported entries, so it never drops below 0.
        if(m_ProcessedNotificationCount >= 0)
        {
            while(m_ProcessedNotificationCount < m_GcmCache.size())
            {
                String data[] = m_GcmCache.get(m_ProcessedNotificationCount).split(";");
                // Each line needs at least three ";"-separated fields; the fourth is optional, and
                // only the value "1" marks the entry as synced.
                MobileLib.notificationOnNotificationReceived(true, data[0], data[1], data[2], data.length > 3 && data[3].equals("1"));
                m_ProcessedNotificationCount++;
            }
        }
    }
    
    public static int GetCacheSize()
    {
        return m_GcmCache.size();
    }
    
    public static boolean ClaimMessage(Context activity, String pushId)
    {
        boolean bRet = false;
        // Loop the array, remove item with id.
        for(int i = 0; i < m_GcmCache.size(); i++)
        {
            String data[] = m_GcmCache.get(i).split(";");
            if(pushId.equals(data[0]))
            {
                m_GcmCache.remove(i);
                bRet = true;
                // Removing an entry below the counter shifts every later entry down by one, so the
                // counter drops too. For example, with a counter of 3, claiming index 1 leaves it
                // at 2, still pointing at the first unreported entry. Only the first matching id
                // is removed, and the file is rewritten even when nothing matched.
                if(i < m_ProcessedNotificationCount)
                {
                    m_ProcessedNotificationCount--;
                }
                break;
            }
        }
        
        RefreshCache(activity);
        return bRet;
    }
    
    public static boolean IsDuplicate(String pushId)
    {
        boolean bRet = false;
        // Loop the array, look for an item with id.
        for(int i = 0; i < m_GcmCache.size(); i++)
        {
            String data[] = m_GcmCache.get(i).split(";");
            if(pushId.equals(data[0]))
            {
                bRet = true;
                break;
            }
        }
        
        return bRet;
    }
    
    private static void RefreshCache(Context activity)
    {
        try
        {
            // MODE_PRIVATE truncates the file, so it is fully rewritten from the list each time.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(activity.openFileOutput("gcmcache.dat", Context.MODE_PRIVATE));
            for(int i = 0; i < m_GcmCache.size(); i++)
            {
                outputStreamWriter.write(m_GcmCache.get(i) + "\n");
            }
            outputStreamWriter.close();
        }
        catch(IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
            // The hash is kept, so a partly written file is not trusted.
            return;
        }
        
        // The hash is refreshed only after a complete write, which lets the next ReadMessages
        // accept the new contents.
        HashToFile.UpdateHash(activity, "gcmcache.dat");
    }
    
    public static void ResetNotifyCount()
    {
        m_ProcessedNotificationCount = 0;
    }

    public static void setNotificationSynced(Context activity, String iId)
    {
        // get the entry for iId and set synced == 1.
        for(int i = 0; i < m_GcmCache.size(); i++)
        {
            String data[] = m_GcmCache.get(i).split(";");
            // Only the first entry with this id is rebuilt, from its first three fields plus "1";
            // the file is rewritten even if no id matched.
            if(iId.equals(data[0]))
            {
                // The updated entry keeps its place, so the processed counter still holds.
                m_GcmCache.set(i, data[0] + ";" + data[1] + ";" + data[2] + ";" + "1");
                break;
            }
        }
        RefreshCache(activity);
    }
}
