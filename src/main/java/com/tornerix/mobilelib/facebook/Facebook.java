/*
 * Wraps the Facebook SDK session for the MobileLib bridge. onCreate makes sure an active Session
 * always exists, either restored from the token cache or new and unopened. signIn opens that
 * session silently or with login UI, with this class as the status callback. call() reacts to an
 * opened session by running an FQL query for the current user, whose outcome reaches MobileLib as
 * player info plus numeric login state codes. postStatusUpdate shows a feed web dialog and reports
 * its outcome later through facebookOnPostStateChanged. Activity results must be forwarded to the
 * session for an interactive login to finish, and mIsLoginCalled, set by signIn, gates several of
 * the reports to MobileLib.
 */
package com.tornerix.mobilelib.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibService;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Facebook extends MobileLibService implements Session.StatusCallback
{
    
    /**
     * Set to true by every signIn call and never reset in this class; until it is set, post
     * outcomes, the token-cleared error report and the successful user-info report are not sent to
     * MobileLib.
     */
    private boolean mIsLoginCalled = false;
    
    private static final String MIGRATION_VALUE = "{october_2012:true}";
    
    /** Name of the key for width value. */
    private static final String WIDTH_PARAM = "width";
    /** Name of the key for height value. */
    private static final String HEIGHT_PARAM = "height";
    /** Key for opting into the new profile picture migration only */
    private static final String MIGRATION_PARAM = "migration_overrides";
    /** Formatter for picture URL. Appropriate userId should be set. */
    private static final String PROFILEPIC_URL_FORMAT = "https://graph.facebook.com/%s/picture";
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Enables SDK request logging for every Facebook request made after this point.
        Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
        Session session = Session.getActiveSession();
        // An existing active session is kept; otherwise a cached one is tried, then a fresh
        // unopened one, so onStop and onActivityResult can call methods on
        // Session.getActiveSession() without a null check.
        if(session == null)
        {
            session = Session.openActiveSessionFromCache(activity);
            if(session == null)
            {
                session = new Session(activity);
            }
            Session.setActiveSession(session);
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // Detaches this status callback so call() is no longer invoked for this session while the
        // activity is stopped.
        Session.getActiveSession().removeCallback(this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login activity's result to the session; without this an interactive
        // openForRead or openActiveSession never completes and call() never sees OPENED.
        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }
    
    /**
     * With silent true no login UI is shown: an open session goes straight to setUserInfo, and
     * otherwise only a cached token can open it. With silent false a missing session is created
     * and opened for read, and an unopened one is opened with UI allowed.
     */
    public void signIn(boolean silent)
    {
        mIsLoginCalled = true;
        Session session = Session.getActiveSession();
        if(silent)
        {
            if(session != null)
            {
                if(session.isOpened())
                {
                    setUserInfo();
                }
                else
                {
                    // allowLoginUI is false here, so a null return means no session could be
                    // opened without asking the user, and state 0 is reported at once.
                    session = Session.openActiveSession(activity, false, this);
                    if(session == null) //Didn't get a session, so couldn't be logged in.
                    {
                        MobileLib.facebookOnLoginStateChanged(0);
                    }
                }
            }
            else
            {
                //Didn't get a session, so couldn't be logged in.
                MobileLib.facebookOnLoginStateChanged(0);
            }
        }
        else if(session == null)
        {
            // The new session is made active before opening, so later Session.getActiveSession()
            // calls and call() refer to this same object.
            session = new Session(activity);
            Session.setActiveSession(session);
            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
        }
        else if(!session.isOpened())
        {
            Session.openActiveSession(activity, true, this);
        }
        else
        {
            setUserInfo();
        }
    }
    
    /**
     * Clears the cached token as well as closing, so a later silent signIn cannot reopen the
     * session; state 0 is reported even when there was no session.
     */
    public void signOut()
    {
        Session session = Session.getActiveSession();
        if(session != null)
        {
            session.closeAndClearTokenInformation();
        }
        MobileLib.facebookOnLoginStateChanged(0);
    }
    
    public boolean isSignedIn()
    {
        Session session = Session.getActiveSession();
        if(session != null && session.isOpened())
            return true;
        return false;
    }
    
    /**
     * Returns false with no other effect when no session is open; otherwise it returns true at
     * once, before the dialog appears, and the real result comes later through
     * facebookOnPostStateChanged. Null or empty arguments are left out of the params, and linkName
     * is sent under the key "caption".
     */
    public boolean postStatusUpdate(String name, String link, String linkName, String linkDescription, String pictureUrl)
    {
        final Session session = Session.getActiveSession();
        if(session != null && session.isOpened())
        {
            final Bundle params = new Bundle();
            if(name != null && name.length() != 0)
            {
                params.putString("name", name);
            }
            if(link != null && link.length() != 0)
            {
                params.putString("link", link);
            }
            if(linkName != null && linkName.length() != 0)
            {
                params.putString("caption", linkName);
            }
            if(linkDescription != null && linkDescription.length() != 0)
            {
                params.putString("description", linkDescription);
            }
            if(pictureUrl != null && pictureUrl.length() != 0)
            {
                params.putString("picture", pictureUrl);
            }
            
            // The dialog is built and shown inside runOnUiThread, so this method does not have to
            // be called on the UI thread.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    WebDialog feedDialog = new WebDialog.FeedDialogBuilder(activity, session, params).setOnCompleteListener(new WebDialog.OnCompleteListener()
                    {
                        @Override
                        public void onComplete(Bundle values, FacebookException error)
                        {
                            // A cancellation, any other error and an empty result bundle all
                            // report 1; only a non-empty bundle reports 0. For example, closing
                            // the dialog yields FacebookOperationCanceledException and reports 1.
                            if(error != null)
                            {
                                if(error.getClass() == FacebookOperationCanceledException.class)
                                {
                                    if(mIsLoginCalled)
                                        MobileLib.facebookOnPostStateChanged(1);
                                }
                                else
                                {
                                    if(mIsLoginCalled)
                                        MobileLib.facebookOnPostStateChanged(1);
                                }
                            }
                            else
                            {
                                if(values.size() == 0)
                                {
                                    if(mIsLoginCalled)
                                        MobileLib.facebookOnPostStateChanged(1);
                                }
                                else
                                {
                                    if(mIsLoginCalled)
                                        MobileLib.facebookOnPostStateChanged(0);
                                }
                            }
                        }
                    }).build();
                    feedDialog.show();
                }
            });
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Queries the /fql endpoint for the signed-in user's row and turns the outcome into MobileLib
     * calls: a null response, a network failure, a row count other than one or unreadable data
     * report 2, and a readable row sets the player info and reports 3.
     */
    private void setUserInfo()
    {
        final Session session = Session.getActiveSession();
        String fqlQuery = "SELECT uid, name, first_name, middle_name, last_name, friend_count, sex FROM user WHERE uid = me()";
        
        Bundle params = new Bundle();
        params.putString("q", fqlQuery);
        final Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                if(response == null)
                {
                    MobileLib.facebookOnLoginStateChanged(2);
                }
                else if(response.getError() != null)
                {   
                    Exception ex = response.getError().getException();
                    // A cause of UnknownHostException is treated as a network failure: state 2 is
                    // reported and the token is kept, so a later attempt can reuse it.
                    if(ex != null && ex.getCause() != null && ex.getCause().getClass() == UnknownHostException.class)
                    {
                        //Possible unknown host exception
                        MobileLib.facebookOnLoginStateChanged(2);
                    }
                    else
                    {
                        // Any other error clears the token before the silent signIn retry, so that
                        // retry cannot reopen the session with the rejected token.
                        session.closeAndClearTokenInformation();
                        if(mIsLoginCalled)
                        {
                            MobileLib.facebookOnLoginStateChanged(2);
                        }

                        signIn(true); //Try silent logging in.
                    }
                }
                else
                {
                    JSONArray array = null;
                    JSONObject jsonObject = null;
                    JSONObject ObjData = null;
                    try
                    {
                        jsonObject = response.getGraphObject().getInnerJSONObject();
                        array = jsonObject.getJSONArray("data");
                        // The query selects uid = me(), so exactly one row is expected; zero rows
                        // or several rows both report 2.
                        if(array.length() != 1)
                        {
                            MobileLib.facebookOnLoginStateChanged(2);
                        }
                        else
                        {
                            ObjData = array.getJSONObject(0);
                            
                            //uid, name, first_name, middle_name, last_name, friend_count, sex
                            String SocialId = ObjData.getString("uid");
                            // getString and getInt throw JSONException when a field is absent, and
                            // a response without a graph object throws too; both end in the catch
                            // below and report 2.
                            String PlayerName = ObjData.getString("name");
                            String FirstName = ObjData.getString("first_name");
                            String MiddleName = ObjData.getString("middle_name");
                            String LastName = ObjData.getString("last_name");
                            String Gender = ObjData.getString("sex");
                            int FriendsCount = ObjData.getInt("friend_count");
                            if(mIsLoginCalled)
                            {
                                // The player info is set before state 3 is reported, so it is
                                // already in place when the state change arrives.
                                MobileLib.facebookSetPlayerInfo(PlayerName, SocialId);
                                MobileLib.facebookOnLoginStateChanged(3);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        MobileLib.facebookOnLoginStateChanged(2);
                    }
                }
            }
        });
        
        // The request is created on the calling thread, but executeAsync is started from the UI
        // thread.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                request.executeAsync();
            }
        });
    }
    
    public void getProfilePicture(String userId, int width, int height)
    {
        // Build the picture URL request based on the passed UserId
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(String.format(PROFILEPIC_URL_FORMAT, userId));
        
        uriBuilder.appendQueryParameter(HEIGHT_PARAM, String.valueOf(height));
        uriBuilder.appendQueryParameter(WIDTH_PARAM, String.valueOf(width));
        uriBuilder.appendQueryParameter(MIGRATION_PARAM, MIGRATION_VALUE);
    }
    
    @Override
    public String getServiceType()
    {
        return "Facebook";
    }
    
    /**
     * Status callback from the SDK session. Only OPENED, which fetches user info, and
     * CLOSED_LOGIN_FAILED, which reports 2, are handled; every other state, and the exception
     * argument, are ignored.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
        if(state == SessionState.OPENED)
        {
            setUserInfo();
        }
        else if(state == SessionState.CLOSED_LOGIN_FAILED)
        {
            MobileLib.facebookOnLoginStateChanged(2);
        }
    }
    
}
