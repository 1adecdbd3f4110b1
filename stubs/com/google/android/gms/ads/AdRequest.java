// Stand-in for the Google Mobile Ads SDK's AdRequest: a plain ad request (no targeting), and the
// error code a load reports when the device is offline.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
