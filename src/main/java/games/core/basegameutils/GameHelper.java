package games.core.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to Google Play Games. A connection that needs the player to sign in starts
 * the sign-in screen for a result with RC_SIGN_IN. That result must be passed to onActivityResult:
 * RESULT_OK connects again, anything else reports a failed sign-in.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** Request code of the sign-in screen. */
    public static final int RC_SIGN_IN = 9001;

    private Activity activity;
    private GameHelperListener listener;
    private GoogleApiClient apiClient;

    /** Set while the sign-in screen is up, so that no other connection starts meanwhile. */
    private boolean expectingSignInResult = false;

    public GameHelper(Activity activity) {
        this.activity = activity;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        apiClient = new GoogleApiClient.Builder(activity)
                .addApi(Games.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    public void onStart(Activity activity) {
        this.activity = activity;
        if (!apiClient.isConnected()) {
            connect();
        }
    }

    /** Disconnects while the activity is stopped; onStart connects again. */
    public void onStop() {
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    public void beginUserInitiatedSignIn() {
        if (apiClient.isConnected()) {
            listener.onSignInSucceeded();
        } else {
            connect();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        expectingSignInResult = false;
        if (resultCode == Activity.RESULT_OK) {
            connect();
        } else {
            // The player did not sign in: this attempt is dropped.
            apiClient.disconnect();
            listener.onSignInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        listener.onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            expectingSignInResult = true;
            result.startResolutionForResult(activity, RC_SIGN_IN);
        } else {
            listener.onSignInFailed();
        }
    }

    private void connect() {
        if (!expectingSignInResult) {
            apiClient.connect();
        }
    }
}
