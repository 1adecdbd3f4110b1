// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: a load is answered on the main thread
// shortly after its request (failing with a network error when offline); show() plays the video
// (opened, started, rewarded with the unit's reward of 1 "coins", closed) and uses the loaded ad
// up.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import standin.Network;

public class RewardedVideoAd {
    /** The reward configured for the ad unit in this stand-in. */
    private static final int REWARD_AMOUNT = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final boolean online = Network.isOnline();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (online) {
                    loaded = true;
                    if (listener != null) {
                        listener.onRewardedVideoAdLoaded();
                    }
                } else if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        }, MobileAds.LOAD_DELAY_MILLIS);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewarded(new RewardItem(REWARD_AMOUNT));
                    listener.onRewardedVideoAdClosed();
                }
            }
        });
    }

    public void resume(Context context) {
        // Nothing plays in the background in this stand-in.
    }

    public void pause(Context context) {
        // Nothing plays in the background in this stand-in.
    }

    public void destroy(Context context) {
        // A destroyed ad reports nothing more and has no loaded ad.
        listener = null;
        loaded = false;
    }
}
