// Stand-in for the Google Mobile Ads SDK's MobileAds: hands out the rewarded video ad, and holds
// what every stand-in ad load shares: a load is answered LOAD_DELAY_MILLIS after its request (as a
// network answer would) and fails with a network error when the device is offline.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static final long LOAD_DELAY_MILLIS = 100;

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
