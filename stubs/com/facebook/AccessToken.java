// Stand-in for the Facebook SDK's AccessToken: a token the in-memory Graph server (GraphServer)
// issued at login, and the current one of this device. Changes of the current token are posted
// to every AccessTokenTracker on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(final AccessToken accessToken) {
        final AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        if (oldAccessToken != accessToken) {
            final ArrayList<AccessTokenTracker> trackers = new ArrayList<>(AccessTokenTracker.trackers);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (AccessTokenTracker tracker : trackers) {
                        tracker.onCurrentAccessTokenChanged(oldAccessToken, accessToken);
                    }
                }
            });
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
