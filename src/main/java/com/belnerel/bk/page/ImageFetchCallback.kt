/*
 * Handles the remote download for one page. It reads the whole object into memory, then hands the
 * bytes to Glide on the UI thread. Like ImageLoadListener, it sets the activity's loaded flag and
 * dismisses the loading dialog on success, and shows a toast and clears the flag on failure.
 */
package com.belnerel.bk.page

import android.graphics.drawable.Drawable

import com.belnerel.bk.showActivityToast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView

import callback.ImageLoadCallback

import com.alibaba.sdk.android.oss.common.utils.IOUtils

import com.alibaba.sdk.android.oss.model.GetObjectResult

class ImageFetchCallback(private val activity: ImageActivity, private val view: PhotoView) : ImageLoadCallback {

    private fun loadImageBytes(view: PhotoView, bs: ByteArray, activity: ImageActivity) {
        Glide.with(view)
            .load(bs)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    activity.loaded = true
                    activity.dismissLoadingDialog()
                    // Returning false lets Glide still put the drawable into the PhotoView.
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    activity.showActivityToast("加载图片失败了,请重试")
                    activity.loaded = false
                    return false
                }
            })
            .into(view)
    }
    override fun onSuccess(result: GetObjectResult) {
        val outputStream = result.objectContent
        // Reads the entire object body into a byte array before any decoding.
        val bs = IOUtils.readStreamAsBytesArray(outputStream)
        // The download callback may run off the main thread, and Glide's into() must run on the
        // main thread.
        activity.runOnUiThread { loadImageBytes(view, bs, activity) }
    }

    /**
     * A download failure clears the shared loaded flag. The page keeps no image, so saving it stays
     * refused.
     */
    override fun onFailure() {
        activity.showActivityToast("加载图片失败了,请重试")
        activity.loaded = false
    }

}
