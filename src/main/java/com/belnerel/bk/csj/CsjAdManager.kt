/*
 * Wraps the TTAdManager that TTAdSdk hands out, so callers obtain it through get() and then create
 * ad loaders for a context with createAdNative.
 */
package com.belnerel.bk.csj

import android.content.Context
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * Entry to the CSJ ad SDK's manager.
 */
class CsjAdManager private constructor(private val adManager: TTAdManager) {

    fun createAdNative(context: Context): TTAdNative = adManager.createAdNative(context)

    companion object {
        // Builds a new wrapper on every call; no instance is cached here.
        fun get(): CsjAdManager = CsjAdManager(TTAdSdk.getAdManager())
    }
}
