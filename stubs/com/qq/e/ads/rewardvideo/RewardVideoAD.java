// Stand-in for the Tencent GDT ad SDK RewardVideoAD (not served by any registry): no ad network here, so loading fails.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    public static final int ERROR_CODE_NO_AD = 5004;

    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        listener.onError(new AdError(ERROR_CODE_NO_AD, "no ad network in this build"));
    }

    /** Never reached: no ad is ever loaded. */
    public void showAD() {
    }
}
