/*
 * Renders a vertical stack of inventory record cards, inflating one item_inventory_record_card per
 * record. Each card shows the commodity name, warehouse, optional specification, amount with unit,
 * and a cover image. When the first record's typeId is "2", records are sorted by type, every card
 * shows one combined "first 调至 last" warehouse label, and only the first half is shown. Cover
 * loading uses a local file if one exists, then OSS bytes decoded by Glide on the main thread. It
 * falls back to a theme placeholder when no cover name is set.
 */
package com.belnerel.bk.view

import android.annotation.SuppressLint
import android.app.Activity
import com.blankj.utilcode.util.SizeUtils
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import callback.ImageLoadCallback
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.common.utils.IOUtils

class InventoryRecordLayout : LinearLayout {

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
        orientation = VERTICAL
    }

    @SuppressLint("SetTextI18n")
    fun setRecords(list: List<InventoryRecordData>?) {
        // Every call rebuilds all cards from scratch.
        if (childCount > 0) removeAllViews()
        if (list != null && list.isNotEmpty()) {
            // Only the first record's typeId decides the mode for the whole list.
            val isVehicle: Boolean = "2" == (list[0].typeId)
            val warehouseName: String
            // typeId 为 "2" 时按类型排序，显示 "仓库调至仓库"，只取前半部分记录
            val records = if (isVehicle) {
                // After sorting by type, the label joins the first record's warehouse, "调至", and
                // the last record's warehouse.
                val `as` = list.sortedWith(compareBy<InventoryRecordData> { it.type })
                warehouseName = (`as`[0].warehouseName) +
                        "调至" + `as`[list.size - 1].warehouseName
                // Uses integer halving: 4 records show 2, 5 records show 2, and a single record
                // shows none.
                `as`.subList(0, `as`.size / 2)
            } else {
                warehouseName = ""
                list
            }

            val inflater = LayoutInflater.from(context)

            records.forEachIndexed { index, data ->
                val view = inflater.inflate(R.layout.item_inventory_record_card, null)
                addView(view)

                view.findViewById<TextView>(R.id.name).text = data.commodityName
                if (!isVehicle) {
                    view.findViewById<TextView>(R.id.tvWarehouseName).text = data.warehouseName
                } else {
                    view.findViewById<TextView>(R.id.tvWarehouseName).text = warehouseName
                }
                // A null or empty specification hides the line entirely.
                if (data.specification.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.tvSpecification).visibility = View.GONE
                } else {
                    view.findViewById<TextView>(R.id.tvSpecification).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tvSpecification).text = (data.specification)
                }
                val amount = BkUtil.formatAmount(data.amount)
                // The formatted amount and the unit name are joined with no separator.
                view.findViewById<TextView>(R.id.tvAmount).text = amount + data.commodityUnitName
                val cover = data.cover
                val ivCover = view.findViewById<ImageView>(R.id.cover)
                loadCover(cover, ivCover)
                // The last card gets corner_item_top and every earlier card gets
                // corner_item_middle.
                if (index == records.size - 1) {
                    view.setBackgroundResource(R.drawable.corner_item_top)
                } else {
                    view.setBackgroundResource(R.drawable.corner_item_middle)
                }
            }
        }
    }

    private fun loadCover(cover: String?, image: ImageView) {
        // A null or empty cover goes straight to the dark or light placeholder cover.
        if (!TextUtils.isEmpty(cover)) {
            ImageUtils.getImageFile(context, cover)?.also {
                Glide.with(context)
                    .load(it)
                    .placeholder(R.drawable.load_holder_light)
                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                    .into(image)
            } ?: run {
                // The OSS request is sized from the ImageView's layout params as set by the
                // inflated card layout.
                val lp = image.layoutParams
                // cover was checked as non-empty above, so the non-null assertion holds here.
                BkApp.ossImageService.loadImage(cover!!, lp.width, lp.height, object :
                    ImageLoadCallback {
                    override fun onSuccess(result: GetObjectResult) {
                        val bytes = IOUtils.readStreamAsBytesArray(result.objectContent)
                        // Only the raw bytes are read on the callback's thread. Glide decodes them
                        // after the post to the main thread, once the Activity is confirmed to be
                        // alive.
                        BkApp.mainHandler.post {
                            (context as? Activity)?.let { if (it.isFinishing || it.isDestroyed) return@post }
                            Glide.with(context)
                                .load(bytes)
                                .placeholder(if (BkUtil.isDarkMode()) R.drawable.load_holder_dark else R.drawable.load_holder_light)
                                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                                .into(image)
                        }
                    }

                    override fun onFailure() {
                        // On failure only a toast is shown, and the ImageView is left as inflated.
                        showToast("加载图片失败")
                    }
                })
            }
        } else {
            Glide.with(context)
                .load(if (BkUtil.isDarkMode()) R.drawable.placeholder_cover_dark else R.drawable.placeholder_cover_light)
                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                .into(image)
        }
    }
}
