// Stands for the Firebase console / Remote Config server: the values published there, which
// FirebaseRemoteConfig.fetch takes. Whoever runs the app publishes a key's value with publish().
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigServer {
    // The published values by key
    static Map<String, String> values = new HashMap<>();

    public static void publish(String key, String value) {
        values.put(key, value);
    }
}
