// Stand-in for Google Mobile Ads RewardItem (play-services-ads 19.x, not served by any registry); the app reads none of its members.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
