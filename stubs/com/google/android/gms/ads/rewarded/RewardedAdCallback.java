// Stand-in for Google Mobile Ads RewardedAdCallback (play-services-ads 19.x, not served by any registry).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);
}
