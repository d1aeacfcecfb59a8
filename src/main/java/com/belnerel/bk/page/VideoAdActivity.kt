/*
 * Loads one rewarded video ad from one of three ad networks (GDT, CSJ or Google), picked by an
 * intent extra. It shows the ad as soon as it is ready, posts VideoAdRewardEvent on the app event
 * bus, and finishes itself when the ad closes. The newIntent method builds the launching intent,
 * and onCreate sends control to exactly one loader. Each loader first shows a loading dialog, then
 * dismisses it in both its success and its error callback. The per-network fields carry state
 * between that network's load, cache and show callbacks.
 */
package com.belnerel.bk.page

import android.app.Activity
import com.blankj.utilcode.util.LogUtils
import android.content.Intent
import android.os.Bundle
import androidx.annotation.NonNull
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showToast
import app.event.VideoAdRewardEvent
import com.belnerel.bk.csj.CsjAdManager
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import java.util.Locale

class VideoAdActivity : BaseActivity() {

    /**
     * Assigned only in loadGoogleAd, so only the Google path may read it; any other read before
     * assignment throws.
     */
    private lateinit var rewardedAd: RewardedAd

    //广点通变量
    private var rewardVideoAD: RewardVideoAD? = null

    //穿山甲变量
    private lateinit var ttAdNative: TTAdNative
    /**
     * Set when the CSJ ad loads and set back to null once it is shown, so the cached callback
     * shows an ad only if one has been stored and not yet shown.
     */
    private var ttRewardVideoAd: TTRewardVideoAd? = null

    //广点通二级变量
    private var videoCached = false
    /**
     * Both GDT flags are only set by their callbacks (adLoaded in onADLoad, videoCached in
     * onVideoCached).
     */
    private var adLoaded = false

    //穿山甲二级变量
    private var ttVideoCached = false
    /**
     * Makes the "downloading" toast appear once per active download; onIdle clears it so a later
     * download toasts again.
     */
    private var downloading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_ad)

        // A missing extra gives 0, which means GDT; 1 means CSJ; any other value, such as 2 or -1,
        // falls through to Google.
        val videoAdType = intent.getIntExtra(PARAM_VIDEO_AD_TYPE, 0)
        when (videoAdType) {
            0 -> loadGdtAd()
            1 -> loadCsjAd()
            else -> loadGoogleAd()
        }
    }

    private fun loadGoogleAd() {
        showDialog("正在加载广告，请稍等...")
        rewardedAd = RewardedAd(this, "YOUR_ADMOB_REWARDED_AD_UNIT_ID")
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                showToast("广告加载失败--->${adError.message}")
                dismissLoadingDialog()
            }

            override fun onRewardedAdLoaded() {
                dismissLoadingDialog()
                // Checked before show so that show is only called on an ad the SDK reports as
                // loaded.
                if (rewardedAd.isLoaded) {
                    val activityContext: Activity = this@VideoAdActivity
                    val adCallback = object : RewardedAdCallback() {
                        override fun onRewardedAdOpened() {
                            // The reward event goes out when the ad opens, whether or not it is
                            // watched to the end; onUserEarnedReward posts nothing.
                            BkApp.eventBus.post(VideoAdRewardEvent())
                        }

                        override fun onRewardedAdClosed() {
                            // Closing the ad ends this activity, so it never stays on screen after
                            // the ad.
                            finish()
                        }

                        override fun onUserEarnedReward(@NonNull rewardItem: RewardItem) {
                        }
                    }
                    rewardedAd.show(activityContext, adCallback)
                }
            }
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
    }

    private fun loadCsjAd() {
        showDialog("正在加载广告，请稍等...")
        // The native loader is created against this activity and kept in a field for the
        // loadRewardVideoAd call below.
        ttAdNative = CsjAdManager.get().createAdNative(this)
        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_CSJ_CODE_ID") // 广告位id
            .setSupportDeepLink(true)
            .setImageAcceptedSize(1080, 1920)
            .setUserID(BkApp.currUser.userId) // 用户id
            .setMediaExtra("com.belnerel.bk") // 附加参数
            .setOrientation(1) // 期望视频的播放方向
            .build()

        //加载广告
        ttAdNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String) {
                showToast("视频加载失败，请重试")
                dismissLoadingDialog()
            }

            // Only stores the ad and attaches its listeners here; the ad is shown later, in
            // onRewardVideoCached, once its video is cached.
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                dismissLoadingDialog()
                ttRewardVideoAd = ad
                //设置广告的交互监听回调
                ttRewardVideoAd!!.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdShow() {
                    }

                    override fun onAdVideoBarClick() {
                    }

                    override fun onAdClose() {
                        //激励视频广告被关闭
                        finish()
                    }

                    // On this path, the reward event is posted only when the video plays to
                    // completion; a skip posts nothing.
                    override fun onVideoComplete() {
                        //激励视频广告完成（用户看完广告）
                        BkApp.eventBus.post(VideoAdRewardEvent())
                    }

                    override fun onVideoError() {
                        //激励视频广告中出现错误
                    }

                    override fun onRewardVerify(isRewardValid: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {
                    }

                    override fun onSkippedVideo() {
                        //用户跳过广告
                    }
                })
                ttRewardVideoAd!!.setDownloadListener(object : TTAppDownloadListener {
                    // Fires repeatedly while a download progresses, which is why the downloading
                    // flag gates the toast.
                    override fun onDownloadActive(totalBytes: Long, currBytes: Long, fileName: String, appName: String) {
                        if (!downloading) {
                            downloading = true
                            showToast("下载中，点击下载区域暂停")
                        }
                    }

                    override fun onDownloadPaused(totalBytes: Long, currBytes: Long, fileName: String, appName: String) {
                        showToast("下载暂停，点击下载区域继续")
                    }

                    override fun onDownloadFailed(totalBytes: Long, currBytes: Long, fileName: String, appName: String) {
                        showToast("下载失败，点击下载区域重新下载")
                    }

                    override fun onDownloadFinished(totalBytes: Long, fileName: String, appName: String) {
                    }

                    override fun onInstalled(fileName: String, appName: String) {
                        showToast("安装完成，点击下载区域打开")
                    }

                    // Resets the flag so the next active download shows its toast again.
                    override fun onIdle() {
                        downloading = false
                    }
                })
            }

            // The null check covers a cache callback that arrives with no stored ad. When an ad is
            // stored, it is shown after a 500 ms delay on the app's main handler.
            override fun onRewardVideoCached() {
                ttVideoCached = true
                //在获取到广告后展示
                if (ttRewardVideoAd != null) {
                    BkApp.mainHandler.postDelayed(object : Runnable {
                        override fun run() {
                            // Clearing the field after showing means a later cache callback finds
                            // null and posts no further show.
                            ttRewardVideoAd!!.showRewardVideoAd(this@VideoAdActivity)
                            ttRewardVideoAd = null
                        }
                    }, 500)
                }
            }
        })
    }

    private fun loadGdtAd() {
        showDialog("正在加载广告，请稍等...")
        rewardVideoAD = RewardVideoAD(this, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", object : RewardVideoADListener {
            // Shows the ad 500 ms after load, without waiting for onVideoCached; the safe call
            // skips the show if the field is null.
            override fun onADLoad() {
                adLoaded = true
                LogUtils.d("onADLoad")
                dismissLoadingDialog()
                BkApp.mainHandler.postDelayed(object : Runnable {
                    override fun run() {
                        rewardVideoAD?.showAD()
                    }
                }, 500)
            }

            override fun onVideoCached() {
                videoCached = true
                LogUtils.d("onVideoCached")
            }

            override fun onADShow() {
                LogUtils.d("onADShow")
            }

            override fun onADExpose() {
            }

            // Only logs; on this path the reward event is tied to onVideoComplete instead.
            override fun onReward() {
                LogUtils.d("onReward")
            }

            override fun onADClick() {
                LogUtils.d("onADClick")
            }

            override fun onVideoComplete() {
                LogUtils.d("onVideoComplete")
                // The reward is granted only after the whole video has played.
                BkApp.eventBus.post(VideoAdRewardEvent())
            }

            override fun onADClose() {
                LogUtils.d("onADClose")
                // Closing the ad finishes the activity, as on the other two paths.
                finish()
            }

            override fun onError(adError: AdError) {
                // Formats the SDK's numeric code and message with the default locale into one
                // toast text.
                val msg = String.format(Locale.getDefault(), "onError, error code: %d, error msg: %s",
                    adError.errorCode, adError.errorMsg)
                showToast(msg)
                dismissLoadingDialog()
            }
        })
        // Starts the load; the listener above then drives dismiss, show, reward and finish.
        rewardVideoAD?.loadAD()
    }

    companion object {
        private const val PARAM_VIDEO_AD_TYPE = "PARAM_VIDEO_AD_TYPE"

        /**
         * Built against the application context, so the caller needs no Activity of its own;
         * onCreate reads the type back under the same key.
         */
        fun newIntent(videoAdType: Int): Intent {
            val intent = Intent(BkApp.appContext, VideoAdActivity::class.java)
            intent.putExtra(PARAM_VIDEO_AD_TYPE, videoAdType)
            return intent
        }
    }
}
