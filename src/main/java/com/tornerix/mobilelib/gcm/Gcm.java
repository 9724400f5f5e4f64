package com.tornerix.mobilelib.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers with GCM and caches the registration ID in shared preferences together with the app
 * version code, so an app update forces a new registration.
 */
public class Gcm extends MobileLibService
{
    /** Log Filter */
    private static final String TAG = "GCM";

    /**
     * Request code the Play Services error dialog returns with in onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String PROPERTY_REG_ID = "registration_id";

    private static final String PROPERTY_ENABLED = "push_enabled";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    private GoogleCloudMessaging gcm;

    private String m_RegId;

    private String m_SenderId;

    private String m_AppName;

    private boolean m_NotificationsEnabled;

    private String m_MessageId;

    private String m_MessageText;

    private String m_MessagePayload;

    public Gcm(String iSenderId)
    {
        m_SenderId = iSenderId;
        // Default until getValues reads the stored flag in onStart.
        m_NotificationsEnabled = true;
    }

    @Override
    public String getServiceType()
    {
        return "Gcm";
    }

    @Override
    public void onStart()
    {
        // Check device for Play Services APK.
        if(checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(activity);
            getValues();
            // getValues never leaves m_RegId null. Empty means either never registered or
            // registered under another app version.
            if(m_RegId.isEmpty())
            {
                registerInBackground();
            }
        }
        else
        {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    @Override
    public void onResume()
    {
        // The result is ignored. This only re-shows the recovery dialog, and the payload is
        // checked either way.
        checkPlayServices();
        checkPushPayload();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if(resultCode != ConnectionResult.SUCCESS)
        {
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * The version code is stored alongside the ID so getValues can tell a stale ID after an
     * update.
     */
    private void storeValues()
    {
        final int appVersion = getAppVersion(activity);
        SharedPreferences prefs = getGcmPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, m_RegId);
        editor.putBoolean(PROPERTY_ENABLED, m_NotificationsEnabled);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private void getValues()
    {
        SharedPreferences prefs = getGcmPreferences(activity);
        m_RegId = prefs.getString(PROPERTY_REG_ID, "");
        m_NotificationsEnabled = prefs.getBoolean(PROPERTY_ENABLED, true);
        // Android version codes are positive, so the MIN_VALUE default never matches and a missing
        // entry counts as a version change.
        final int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = getAppVersion(activity);
        if(registeredVersion != currentVersion)
        {
            // The stored registration ID belongs to a different app version.
            m_RegId = "";
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground()
    {
        // gcm.register blocks on the network and may not run on the main thread, hence the
        // background task.
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String msg = "";
                try
                {
                    if(gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(activity);
                    }
                    m_RegId = gcm.register(m_SenderId);
                    msg = "Device registered, registration ID=" + m_RegId;

                    // A failed post throws, so the ID is stored only once the backend has it.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeValues();
                }
                catch(IOException ex)
                {
                    // Nothing is stored on failure, so the next onStart sees an empty ID and
                    // retries.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {
            }
        }.execute(null, null, null);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context)
    {
        // The preferences file is named after MobileLib.utils_getSimpleName(), looked up once and
        // then cached.
        if(m_AppName == null)
        {
            m_AppName = MobileLib.utils_getSimpleName();
        }
        return activity.getSharedPreferences(m_AppName, Context.MODE_PRIVATE);
    }

    /**
     * Sends the registration ID, device id and package name to the backend
     * over HTTPS.
     */
    private void sendRegistrationIdToBackend() throws IOException
    {
        // Blocking HTTP call made from the registerInBackground worker thread. It sends device
        // (ANDROID_ID), package, token and platform as a form, and the response is ignored. A
        // failed post is passed on to the caller.
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpPost httppost = new HttpPost("https://backend.example/push_notification/register_token.php");

        // Add your data
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
        nameValuePairs.add(new BasicNameValuePair("package", activity.getPackageName()));
        nameValuePairs.add(new BasicNameValuePair("token", m_RegId));
        nameValuePairs.add(new BasicNameValuePair("platform", "android"));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // Execute HTTP Post Request
        httpclient.execute(httppost);
    }

    public boolean isPushNotificationsEnabled()
    {
        return m_NotificationsEnabled;
    }

    /**
     * Persisted immediately. Disabling also cancels notifications already shown.
     */
    public void setPushNotificationsEnabled(boolean iEnabled)
    {
        m_NotificationsEnabled = iEnabled;
        storeValues();
        if(!iEnabled)
        {
            activity.getNotifications().cancelNotifications();
        }
    }

    public String getToken()
    {
        return m_RegId;
    }

    public void setPushPayload(String iId, String iMessage, String iPayload)
    {
        m_MessageId = iId;
        m_MessageText = iMessage;
        m_MessagePayload = iPayload;
    }

    /**
     * The launch payload is reported first with both flags false. The m_Message fields are not
     * cleared here, so the same payload is reported on every call until setPushPayload replaces
     * it. Then the disk cache is reloaded and unreported entries are forwarded.
     */
    public void checkPushPayload()
    {
        if(m_MessagePayload != null && !m_MessagePayload.isEmpty())
        {
            MobileLib.notificationOnNotificationReceived(false, m_MessageId, m_MessageText, m_MessagePayload, false);
        }
        GcmCache.ReadMessages(activity);
        GcmCache.NotifyNative(activity);
    }

    public void claimNotification(String iId)
    {
        GcmCache.ClaimMessage(activity, iId);
    }
}
