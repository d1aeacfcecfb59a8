/*
 * Shows a horizontal row of square, rounded thumbnails for a list of Image records and opens
 * ImageActivity on the tapped one. setImages rebuilds every child ImageView. It loads each image
 * from a local file through Glide when ImageUtils finds one. Otherwise it schedules loadOssImage
 * on AppExecutor, which fetches the bytes from BkApp.ossImageService, decodes them with Glide and
 * posts the bitmap to the main thread. imageNames is filled in child order, so a child's index is
 * also its position in the list handed to ImageActivity.
 */
package com.belnerel.bk.view

import android.app.Activity
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SizeUtils
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.page.ImageActivity
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.AppExecutor
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import callback.ImageLoadCallback
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.common.utils.IOUtils

class ImageLayout : LinearLayout {

    /**
     * Holds the image names in the same order as the child views and is cleared together with
     * them, so position i in this list corresponds to child i.
     */
    private val imageNames = ArrayList<String>()

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    private fun initView() {
        orientation = HORIZONTAL
    }

    /**
     * size is the side length in dp of every thumbnail. A null or empty list leaves the row empty.
     */
    fun setImages(images: List<Image>?, size: Float = 45f) {
        if (childCount > 0) {
            imageNames.clear()
            removeAllViews()
        }
        if (images != null && !images.isEmpty()) {
            for ((index, image) in images.withIndex()) {
                val imageView = ImageView(context)
                // The two constructor arguments are replaced by the pixel width and height set
                // just below.
                val lp = LayoutParams(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY)
                // Adds a 9dp gap after every image except the last. For example, three images get
                // right margins on indices 0 and 1 only.
                if (index < images.size - 1) {
                    lp.rightMargin = SizeUtils.dp2px(9f)
                }
                lp.width = SizeUtils.dp2px(size)
                lp.height = SizeUtils.dp2px(size)
                imageView.layoutParams = lp
                BkUtil.setupImageView(imageView)
                addView(imageView, index)

                ImageUtils.getImageFile(context, image.imageName)?.also {
                    // 所在的Activity已销毁或正在结束时，不再继续加载
                    if (context is Activity) {
                        // This return leaves setImages itself, not just the lambda, so the
                        // remaining images and the click listeners below are not set up.
                        if ((context as Activity).isDestroyed || (context as Activity).isFinishing) return
                    }
                    Glide.with(context)
                        .load(it)
                        .placeholder(if (BkUtil.isDarkMode()) R.drawable.load_holder_dark else R.drawable.load_holder_light)
                        .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                        .into(imageView)
                } ?: AppExecutor.getExecutor().scheduleDirect {
                    // Reached only when ImageUtils finds no local file; the OSS fetch is handed to
                    // AppExecutor's scheduler instead of running inline.
                    loadOssImage(image, lp, imageView)
                }

                imageNames.add(image.imageName)
            }

            // Listeners are attached after the loop, so each one captures its final child index i,
            // which is passed to ImageActivity along with the full name list.
            val count = childCount
            if (count > 0) {
                for (i in 0 until count) {
                    (getChildAt(i) as ImageView).setOnClickListener { onImageClick(i, it) }
                }
            }
        }
    }

    private fun loadOssImage(
        image: Image,
        lp: LayoutParams,
        imageView: ImageView
    ) {
        // Requests the object at the thumbnail's pixel width and height.
        BkApp.ossImageService.loadImage(image.imageName, lp.width, lp.height, object :
            ImageLoadCallback {
            override fun onSuccess(result: GetObjectResult) {
                val bytes = IOUtils.readStreamAsBytesArray(result.objectContent)
                // submit().get() blocks the callback's thread until Glide has decoded, cropped and
                // rounded the bytes, so the main thread only receives a finished bitmap.
                val targetBitmap = Glide.with(context)
                    .asBitmap()
                    .load(bytes)
                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                    .submit()
                    .get()
                BkApp.mainHandler.post {
                    // Skips setting the bitmap when the hosting Activity is finishing or
                    // destroyed. A context that is not an Activity always proceeds.
                    if (context !is Activity || !(context as Activity).isDestroyed && !(context as Activity).isFinishing) {
                        targetBitmap?.also {
                            imageView.setImageBitmap(targetBitmap)
                        }
                    }
                }
            }

            override fun onFailure() {
                // On failure only a toast is shown, and the ImageView is left unchanged.
                showToast("加载图片失败")
            }
        })
    }

    private fun onImageClick(i: Int, v: View) {
        ActivityUtils.startActivity(ImageActivity.newIntent(imageNames, i))
    }
}
