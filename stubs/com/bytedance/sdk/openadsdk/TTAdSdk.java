// Stand-in for the Pangle (CSJ) ad SDK TTAdSdk (not served by any registry): no ad network here, so every load fails.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    public static final int ERROR_CODE_NO_AD = 20001;

    private static final TTAdManager MANAGER = context -> (adSlot, listener) ->
            listener.onError(ERROR_CODE_NO_AD, "no ad network in this build");

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
