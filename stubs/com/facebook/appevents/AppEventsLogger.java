// Stand-in for the Facebook SDK's AppEventsLogger: only records that the app was activated.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    static boolean activated;

    public static void activateApp(Application application) {
        activated = true;
    }
}
