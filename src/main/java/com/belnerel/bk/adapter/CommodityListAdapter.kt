/*
 * Binds commodity rows with cover, name, specification, memo, amount with unit and an out-of-stock
 * marker shown unless state is 1. loadCover shows a placeholder and uses a local file when
 * ImageUtils finds one. Otherwise it fetches the object through BkApp.ossImageService, sized by
 * the view's layout params.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import com.blankj.utilcode.util.SizeUtils
import android.view.View
import android.widget.ImageView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import callback.ImageLoadCallback
import com.alibaba.sdk.android.oss.common.utils.IOUtils
import com.alibaba.sdk.android.oss.model.GetObjectResult

class CommodityListAdapter(layoutResId: Int) :
        BaseQuickAdapter<CommodityData, BaseViewHolder>(layoutResId, null) {

    override fun convert(helper: BaseViewHolder, item: CommodityData) {
        loadCover(helper.getView<ImageView>(R.id.cover), item)
        helper.setText(R.id.name, item.name)
        helper.setText(R.id.specification, item.specification)
        helper.setText(R.id.desc, item.memo)
        helper.setText(R.id.amount, BkUtil.formatAmount(item.amount) + item.unitName)
        helper.getView<View>(R.id.specification).visibility = if (item.specification.isNullOrEmpty()) View.GONE else View.VISIBLE
        helper.getView<View>(R.id.desc).visibility = if (item.memo.isNullOrEmpty()) View.GONE else View.VISIBLE
        helper.getView<View>(R.id.noInventory).visibility = if (item.state == 1) View.GONE else View.VISIBLE
    }

    private fun loadCover(cover: ImageView, item: CommodityData) {
        // Tags the view with the wanted cover key so a late download can tell whether the recycled
        // view now belongs to another item.
        cover.setTag(R.id.cover, item.cover)
        if (TextUtils.isEmpty(item.cover)) {
            BkUtil.setPlaceholderImage(cover)
            return
        }
        val file = ImageUtils.getImageFile(mContext, item.cover)
        if (file == null) {
            BkUtil.setPlaceholderImage(cover)
            val coverLayoutParams = cover.layoutParams
            BkApp.ossImageService.loadImage(item.cover!!, coverLayoutParams.width, coverLayoutParams.height, object : ImageLoadCallback {
                override fun onFailure() {
                    // Failure only shows a toast, and the placeholder set before the request
                    // stays.
                    showToast("图片加载失败")
                }

                override fun onSuccess(imageResult: GetObjectResult) {
                    // Reads the stream into bytes inside the callback, before posting, so the main
                    // thread only hands bytes to Glide.
                    val bytes = IOUtils.readStreamAsBytesArray(imageResult.objectContent)
                    BkApp.mainHandler.post {
                        // Drops the result if the view now wants another cover; otherwise it
                        // center-crops and rounds corners by 4dp, as the local-file path does.
                        if (cover.getTag(R.id.cover) == item.cover) {
                            Glide.with(mContext).load(bytes).transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f))).into(cover)
                        }
                    }
                }
            })
        } else {
            Glide.with(mContext).load(file).transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f))).into(cover)
        }
    }

}
