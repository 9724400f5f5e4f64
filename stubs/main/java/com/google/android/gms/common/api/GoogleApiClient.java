// Stand-in for Google Play Services' API client (a sign-in service: not rebuilt). Connecting signs
// in the player whose account is on the device (Games.Players.account). With no account it fails
// with the sign-in screen as its resolution; with no network it fails with nothing to resolve.
// Results come on the main thread after connect returns, as the service's do.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected = false;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected)
                    return;
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                ConnectionResult failure = null;
                if (cm.getActiveNetworkInfo() == null) {
                    failure = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
                } else if (Games.Players.account == null) {
                    // The resolution points at this app's own package, unlike the real one, which
                    // opens Play services' sign-in screen.
                    Intent signIn = new Intent("com.google.android.gms.SIGN_IN").setPackage(context.getPackageName());
                    failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(context, 0, signIn, PendingIntent.FLAG_IMMUTABLE));
                }
                if (failure != null) {
                    for (OnConnectionFailedListener listener : failedListeners)
                        listener.onConnectionFailed(failure);
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callback : callbacks)
                    callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api is ignored and build never checks for one, unlike the real builder, which throws
         * when no API was added.
         */
        public Builder addApi(Games.Api api) {
            return this;
        }

        public Builder addScope(Games.Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
