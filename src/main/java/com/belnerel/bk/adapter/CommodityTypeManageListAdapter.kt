/*
 * Binds commodity rows for type management: a selection icon, a cover, the name, the specification
 * and the stock amount with its unit. convert reads selectedItems for the icon, and clearItems
 * resets that set. loadCover picks one of three paths: a placeholder when there is no cover, a
 * direct Glide load from a local file, or an OSS download while the placeholder shows. A
 * downloaded image is drawn on the main handler only if the view's tag still matches the cover
 * captured at bind time.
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
 * 商品类型管理列表2
 */
class CommodityTypeManageListAdapter(layoutResId: Int) : BaseQuickAdapter<CommodityData, BaseViewHolder>(layoutResId, null) {

    /**
     * Chosen rows, compared through contains and so through CommodityData equality. Only convert
     * reads this list.
     */
    val selectedItems = ArrayList<CommodityData>()


    /**
     * 清除已选项
     */
    fun clearItems() {
        // Only empties the list. Icons on rows already on screen keep their old state until those
        // rows are bound again.
        selectedItems.clear()
    }

    private fun loadCover(b: ImageView, commodityData: CommodityData) {
        // The cover is read once, so the tag written here and the check in the download callback
        // compare the same value.
        val cover = commodityData.cover
        b.setTag(R.id.cover, cover)
        if (TextUtils.isEmpty(commodityData.cover)) {
            BkUtil.setPlaceholderImage(b)
            return
        }
        val imageFile = ImageUtils.getImageFile(mContext, commodityData.cover)
        if (imageFile == null) {
            BkUtil.setPlaceholderImage(b)
            // The placeholder is shown first so a reused view never keeps the previous item's
            // picture during the fetch. The view's layout width and height are passed as the
            // requested size.
            val params =  b.layoutParams
            BkApp.ossImageService.loadImage(commodityData.cover!!, params.width, params.height, object : ImageLoadCallback {
                override fun onSuccess(imageResult: GetObjectResult) {
                    // The whole object stream is read into a byte array first, so only bytes are
                    // passed to the main handler.
                    val imageInBytes = IOUtils.readStreamAsBytesArray(imageResult.objectContent)
                    BkApp.mainHandler.post{
                        // Stops if the view was rebound to a different cover while the download
                        // ran.
                        if (b.getTag(R.id.cover) != cover) return@post
                        Glide.with(mContext)
                                .load(imageInBytes)
                                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                                .into(b)
                    }
                }

                // On failure the placeholder stays and only a toast is shown.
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

    override fun convert(helper: BaseViewHolder, item: CommodityData) {
        if (selectedItems.contains(item)) {
            helper.setImageResource(R.id.cbCommoditySelectedItem, R.drawable.ic_input_yellow_checked)
        } else {
            helper.setImageResource(R.id.cbCommoditySelectedItem, R.drawable.ic_input_yellow_no_check)
        }
        val ivCommodityL = helper.getView<ImageView>(R.id.cover)
        loadCover(ivCommodityL, item)
        helper.setText(R.id.tvNameItem, item.name)
        helper.setText(R.id.tvSpecification, "规格：${item.specification}")
        BkUtil.formatAmount(item.amount)
        item.amount
        // The stock text is the formatted amount followed directly by unitName, with no space
        // between them.
        val amountStr = BkUtil.formatAmount(item.amount)
        helper.setText(R.id.tvAmount, "库存：${amountStr}${item.unitName}")
        helper.getView<View>(R.id.tvSpecification).visibility =
                if(TextUtils.isEmpty(item.specification)) View.GONE else View.VISIBLE
    }
}
