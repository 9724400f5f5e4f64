// Stand-in for the Facebook SDK 3.x session (a sign-in service: not rebuilt). The account that the
// login screen signs in is Session.account (null: no one signs in, so the login fails). Opening with
// the login screen signs that account in and caches its token in the app's preferences; opening
// without it succeeds only from the cached token; closing and clearing drops the token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        /**
         * The activity is ignored here, unlike the real SDK, which starts its login screen from
         * it.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /** The account's row as the graph knows it: uid, name, first_name, middle_name, last_name, friend_count, sex. */
    public static JSONObject account;

    private static final String TOKEN_CACHE = "com.facebook.TokenCache";
    private static final String TOKEN = "access_token";

    private static Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSessionFromCache(Context context) {
        return openActiveSession(context, false, null);
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        return openActiveSession((Context) activity, allowLoginUI, callback);
    }

    private static Session openActiveSession(Context context, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(context);
        if (!allowLoginUI && session.cache().getString(TOKEN, null) == null)
            return null;
        setActiveSession(session);
        session.open(callback, allowLoginUI);
        return session;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback, true);
    }

    private void open(StatusCallback callback, boolean allowLoginUI) {
        if (callback != null)
            callbacks.add(callback);
        accessToken = cache().getString(TOKEN, null);
        if (accessToken == null && allowLoginUI && account != null) {
            accessToken = "token-" + account.optString("uid");
            cache().edit().putString(TOKEN, accessToken).commit();
        }
        if (accessToken != null)
            setState(SessionState.OPENED, null);
        else
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."));
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    Context getContext() {
        return context;
    }

    String getAccessToken() {
        return isOpened() ? accessToken : null;
    }

    public void closeAndClearTokenInformation() {
        cache().edit().remove(TOKEN).commit();
        accessToken = null;
        setState(SessionState.CLOSED, null);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** The login here needs no screen of its own, so no result is ever this session's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Callbacks run at once on the calling thread, inside open or close, unlike the real SDK,
     * which posts state changes to the session's handler.
     */
    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
            callback.call(this, newState, exception);
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }
}
