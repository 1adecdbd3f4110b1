// Stand-in for the Google Mobile Ads SDK's banner AdView: its content is a plain placeholder bar
// (solid colour, full width, the ad size's height) that shows once an ad has loaded. The view
// reserves the banner height whenever it is measured, loaded or not.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import standin.Network;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final View bannerPlaceholder;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        bannerPlaceholder = new View(context);
        bannerPlaceholder.setBackgroundColor(Color.DKGRAY);
        bannerPlaceholder.setVisibility(View.INVISIBLE);
        addView(bannerPlaceholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        final boolean online = Network.isOnline();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (online) {
                    bannerPlaceholder.setVisibility(View.VISIBLE);
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        }, MobileAds.LOAD_DELAY_MILLIS);
    }

    /** Drops an answer still on its way, so that it reaches no listener. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = adSize.getHeightInPixels(getContext());
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
