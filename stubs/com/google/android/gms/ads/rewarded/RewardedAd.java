// Stand-in for Google Mobile Ads RewardedAd (play-services-ads 19.x, not served by any registry): no ad network here, so loading fails.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    public RewardedAd(Context context, String adUnitId) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        callback.onRewardedAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "no ad network in this build"));
    }

    /** Never reached: no ad is ever loaded. */
    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
