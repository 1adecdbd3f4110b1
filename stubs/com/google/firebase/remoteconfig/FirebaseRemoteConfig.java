// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: fetches the values published on
// RemoteConfigServer (or answers from its cache within the cache expiration), and serves the
// activated values over the in-app defaults. Fetching from the server fails when offline.
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import standin.Network;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static Map<String, Object> defaults = new HashMap<>();
    // Values fetched and not yet activated, or null
    private static Map<String, String> fetched;
    private static Map<String, String> active = new HashMap<>();
    // SystemClock.elapsedRealtime() of the last successful fetch from the server, or null
    private static Long lastFetchTime;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(Map<String, Object> defaults) {
        FirebaseRemoteConfig.defaults = new HashMap<>(defaults);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        long now = SystemClock.elapsedRealtime();
        if (lastFetchTime != null && now - lastFetchTime < cacheExpirationSeconds * 1000) {
            source.setResult(null);
        } else if (!Network.isOnline()) {
            source.setException(new IOException("A network error has occurred."));
        } else {
            fetched = new HashMap<>(RemoteConfigServer.values);
            lastFetchTime = now;
            source.setResult(null);
        }
        return source.getTask();
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        if (active.containsKey(key)) {
            return new FirebaseRemoteConfigValue(active.get(key));
        }
        if (defaults.containsKey(key)) {
            return new FirebaseRemoteConfigValue(String.valueOf(defaults.get(key)));
        }
        return new FirebaseRemoteConfigValue("");
    }
}
