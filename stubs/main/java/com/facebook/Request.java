// Stand-in for the Facebook SDK 3.x graph requests (a sign-in service: not rebuilt). It answers the
// "/fql" query for me() from the account signed in (Session.account): the fields the query selects,
// from that account's row. A token that is not the account's gets an OAuth error; with no network the
// error's cause is an UnknownHostException, as the real client's is. The answer comes on the main
// thread after executeAsync returns.
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private static final Pattern ME_QUERY = Pattern.compile("SELECT (.+) FROM user WHERE uid = me\\(\\)");

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * The httpMethod argument is ignored here, unlike the real SDK, which sends the request with
     * that method.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS))
            Log.d("Request", graphPath + " " + parameters);
        // The answer is built on the calling thread before executeAsync returns, unlike the real
        // SDK, which runs the request on a background task; only the callback is posted to the
        // main thread here.
        final Response response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private Response execute() {
        ConnectivityManager cm = (ConnectivityManager) session.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null)
            return error(new FacebookException(new UnknownHostException("graph.facebook.com")));
        JSONObject account = Session.account;
        String token = session.getAccessToken();
        if (account == null || token == null || !token.equals("token-" + account.optString("uid")))
            return error(new FacebookException("Error validating access token"));
        Matcher query = ME_QUERY.matcher(parameters.getString("q", ""));
        if (!graphPath.equals("/fql") || !query.matches())
            return error(new FacebookException("Unsupported request: " + graphPath));
        try {
            JSONObject row = new JSONObject();
            for (String field : query.group(1).split(","))
                row.put(field.trim(), account.opt(field.trim()) != null ? account.opt(field.trim()) : JSONObject.NULL);
            return new Response(new GraphObject(new JSONObject().put("data", new JSONArray().put(row))), null);
        } catch (JSONException e) {
            return error(new FacebookException(e));
        }
    }

    private static Response error(FacebookException exception) {
        return new Response(null, new FacebookRequestError(exception));
    }
}
