/*
 * Binds warehouse commodity rows with a cover, name, optional specification, unit purchase price,
 * total stock value, amount with unit, and a low-stock flag. convert fills the text fields and
 * calls loadCover. That method shows a placeholder when there is no cover, loads a local file with
 * Glide, or downloads the image through the OSS image service. A downloaded image is drawn on the
 * main handler only if the view's cover tag still matches. clearData empties the backing list.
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

/**
 * 商品列表
 */
class WarehouseCommodityListAdapter(layoutResId: Int) : BaseQuickAdapter<CommodityData, BaseViewHolder>(layoutResId, null) {

    private fun loadCover(b: ImageView, commodityData: CommodityData) {
        // The tag is set first, on every path, so an older download for this recycled view will no
        // longer match and is skipped.
        b.setTag(R.id.cover, commodityData.cover)
        if (TextUtils.isEmpty(commodityData.cover)) {
            BkUtil.setPlaceholderImage(b)
            return
        }
        val imageFile = ImageUtils.getImageFile(mContext, commodityData.cover)
        if (imageFile == null) {
            BkUtil.setPlaceholderImage(b)
            // The placeholder stays until the bytes arrive. The view's layout width and height are
            // sent as the requested size.
            val params =  b.layoutParams
            BkApp.ossImageService.loadImage(commodityData.cover!!, params.width, params.height, object : ImageLoadCallback {
                override fun onSuccess(imageResult: GetObjectResult) {
                    val imageInBytes = IOUtils.readStreamAsBytesArray(imageResult.objectContent)
                    BkApp.mainHandler.post{
                        // Skips drawing if the view now shows an item with a different cover.
                        if (b.getTag(R.id.cover) != commodityData.cover) return@post
                        Glide.with(mContext)
                                .load(imageInBytes)
                                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                                .into(b)
                    }
                }

                // Failure only raises a toast, and the placeholder stays in place.
                override fun onFailure() {
                    showToast("图片加载失败")
                }
            })
            return
        }
        Glide.with(mContext)
                .load(imageFile)
                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                .into(b)
    }

    /**
     * Empties the data list in place without notifying the RecyclerView, so the screen changes
     * only after a later notify or setNewData.
     */
    fun clearData() {
        data.clear()
    }

    override fun convert(helper: BaseViewHolder, item: CommodityData) {
        val ivCommodityListItem = helper.getView<ImageView>(R.id.cover)
        loadCover(ivCommodityListItem, item)

        helper.setText(R.id.tvNameItem, item.name)
        helper.setText(R.id.tvSpecification, item.specification)
        // A priceIn of zero or less counts as no price and shows a fixed message instead of a
        // number.
        var priceStr = when(item.priceIn > 0) {
            true -> BkUtil.formatMoney(item.priceIn)
            false -> "暂无价格信息"
        }
        helper.setText(R.id.tvPriceIn, priceStr)

        val totalAmountStr = when(item.priceIn > 0) {
            // The total is unit price times amount. For example, priceIn 2.5 and amount 4 give
            // formatMoney of 10. Without a price the total stays blank.
            true -> BkUtil.formatMoney(item.priceIn * item.amount)
            false -> ""
        }
        helper.setText(R.id.tvTotalAmount, totalAmountStr)
        helper.setText(R.id.tvAmount, "${BkUtil.formatAmount(item.amount)}${item.unitName}")

        helper.getView<View>(R.id.tvSpecification).visibility =
                if (item.specification.isNullOrEmpty()) View.GONE else View.VISIBLE

        // The low-stock flag is hidden only when state is 1 and is visible for every other state.
        helper.getView<View>(R.id.viewLowerAmountFlag).visibility = if (item.state == 1) View.GONE else View.VISIBLE
    }
}
