// Stand-in for Google Play services' GoogleApiClient as used to sign in to Play Games. connect()
// answers on the main thread: offline -> NETWORK_ERROR (no resolution); no Play Games player
// signed in on the device -> SIGN_IN_REQUIRED with a resolution (the sign-in screen, started
// with the action SIGN_IN_ACTION). A connect after that resolution was started (the caller
// connects again only when the person accepted) signs the player in; the device remembers the
// player, so every later connect succeeds.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import standin.Network;

public class GoogleApiClient {
    /** Action of the Intent that starts the Play Games sign-in screen. */
    public static final String SIGN_IN_ACTION = "com.google.android.gms.games.standin.SIGN_IN";

    /** Whether a Play Games player is signed in on the device. */
    private static boolean playerSignedIn = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private boolean connecting = false;
    private boolean connected = false;
    private boolean signInScreenStarted = false;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            // Games.API is the only API there is in this stand-in.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks, connectionFailedListener);
        }
    }

    private GoogleApiClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;

        final ConnectionResult result;
        if (!Network.isOnline()) {
            result = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
        } else if (playerSignedIn || signInScreenStarted) {
            result = new ConnectionResult(ConnectionResult.SUCCESS, null);
        } else {
            result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(SIGN_IN_ACTION)) {
                @Override
                public void startResolutionForResult(Activity activity, int requestCode) {
                    signInScreenStarted = true;
                    super.startResolutionForResult(activity, requestCode);
                }
            };
        }

        mainHandler.post(new Runnable() {
            public void run() {
                // A disconnect before the answer drops it.
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (result.getErrorCode() == ConnectionResult.SUCCESS) {
                    playerSignedIn = true;
                    signInScreenStarted = false;
                    connected = true;
                    if (connectionCallbacks != null) {
                        connectionCallbacks.onConnected(null);
                    }
                } else if (connectionFailedListener != null) {
                    connectionFailedListener.onConnectionFailed(result);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        // Also drops a sign-in screen that was started but not accepted.
        connecting = false;
        connected = false;
        signInScreenStarted = false;
    }
}
