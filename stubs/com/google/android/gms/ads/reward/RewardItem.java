// Stand-in for the Google Mobile Ads SDK's RewardItem: the reward a watched rewarded video earns.
package com.google.android.gms.ads.reward;

public final class RewardItem {
    private final int amount;

    RewardItem(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
