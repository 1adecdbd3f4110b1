// Stand-in for the Facebook SDK's FacebookSdk: only records that the game initialized the SDK.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }
}
