/*
 * A Glide listener for pages loaded from a local file. On success it sets the activity's shared
 * loaded flag and dismisses the loading dialog. On failure it shows a retry toast and clears the
 * flag but leaves the dialog open. Returning false in both cases lets Glide handle the target as
 * usual.
 */
package com.belnerel.bk.page

import android.graphics.drawable.Drawable

import com.belnerel.bk.showActivityToast
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageLoadListener(private val activity: ImageActivity) : RequestListener<Drawable> {
    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        activity.loaded = true
        activity.dismissLoadingDialog()
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        activity.showActivityToast("加载图片失败了,请重试")
        activity.loaded = false
        return false
    }
}
