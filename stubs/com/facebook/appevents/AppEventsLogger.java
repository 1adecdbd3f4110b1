// Stand-in for the Facebook SDK's AppEventsLogger: activating it does nothing here.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
