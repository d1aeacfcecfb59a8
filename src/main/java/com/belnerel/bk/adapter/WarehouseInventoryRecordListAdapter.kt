/*
 * Shows inventory records grouped by date: setRecordList appends a type 0 date header the first
 * time each date appears in a batch, followed by a type 1 row for each record. Record rows show a
 * cover loaded from a local file or fetched through the image service, the name, the
 * specification, a signed amount coloured by type, and a divider hidden before a header and on the
 * last row. setRecordList appends to the current data, so clearData is needed to start over, and
 * clearData itself does not notify the list.
 */
package com.belnerel.bk.adapter

import android.text.TextUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils
import android.view.View
import android.widget.ImageView
import callback.ImageLoadCallback
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.db.InventoryRecordListItem
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.common.utils.IOUtils

class WarehouseInventoryRecordListAdapter
  : BaseMultiItemQuickAdapter<InventoryRecordListItem, BaseViewHolder>(null) {
  init {
    addItemType(0, R.layout.item_inventory_record_list_section)
    addItemType(1, R.layout.item_warehouse_inventory_record_list)
  }

  private fun loadCover(imageView: ImageView, data: InventoryRecordData) {
    val cover = data.cover
    // The tag is set before any asynchronous load, so a late result can check whether this view
    // still shows the same cover.
    imageView.setTag(R.id.cover, cover)

    if (!TextUtils.isEmpty(cover)) {
      val file = ImageUtils.getImageFile(mContext, cover)
      if (file == null) {
        // no local copy, load the cover from the image service
        BkUtil.setPlaceholderImage(imageView)
        // The view's layout size is passed as the requested image size.
        val layoutParams = imageView.layoutParams
        BkApp.ossImageService.loadImage(
          cover!!,
          layoutParams.width,
          layoutParams.height,
          object : ImageLoadCallback {
            override fun onSuccess(result: GetObjectResult) {
              // The bytes are read on the callback's thread, and only the Glide load is posted to
              // the main handler.
              val bytes = IOUtils.readStreamAsBytesArray(result.objectContent)
              BkApp.mainHandler.post {
                // Drops the result if the view was rebound to another cover while the load was in
                // progress.
                if (imageView.getTag(R.id.cover) != cover) return@post
                Glide.with(mContext)
                    .load(bytes)
                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                    .into(imageView)
              }
            }

            override fun onFailure() {
              // On failure the placeholder set earlier stays in place.
              showToast("图片加载失败")
            }
          }
        )
      } else {
        Glide.with(mContext)
            .load(file)
            .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
            .into(imageView)
      }
    } else {
      BkUtil.setPlaceholderImage(imageView)
    }
  }

  fun clearData() {
    // Empties the backing list without notifying, so rows already shown remain until the next
    // refresh.
    data.clear()
  }

  override fun convert(helper: BaseViewHolder, item: InventoryRecordListItem) {
    if (item.type == 0) {
      helper.setText(R.id.tvDate, item.date)
    } else {
      val data = item.data ?: return
      loadCover(helper.getView<ImageView>(R.id.cover), data)
      helper.setText(R.id.tvName, data.commodityName)
      helper.setText(R.id.tvSpecification, data.specification)
      // Type 0 records show a minus sign and the expense colour, and every other type shows a plus
      // sign and the income colour; the formatted amount is followed by the unit name.
      helper.setText(R.id.tvAmount,
        "${ if (data.type == 0) "-" else "+" }${BkUtil.formatAmount(data.amount)}${data.commodityUnitName}")
      helper.setTextColor(R.id.tvAmount,
        ColorUtils.getColor(if (data.type == 0) R.color.trade_expend_color else R.color.trade_in_color))
      helper.getView<View>(R.id.tvSpecification).visibility =
        if (!data.specification.isNullOrEmpty()) View.VISIBLE else View.GONE

      // Indexes data with the adapter position; for [header, record, record, header, record], the
      // record at 1 shows its divider, while the records at 2 (before a header) and 4 (last) hide
      // it.
      if (helper.adapterPosition == getData().size - 1) {
        helper.getView<View>(R.id.divider).visibility = View.GONE
      } else if (getData()[helper.adapterPosition + 1].type == 0) {
        helper.getView<View>(R.id.divider).visibility = View.GONE
      } else {
        helper.getView<View>(R.id.divider).visibility = View.VISIBLE
      }
    }
  }

  fun setRecordList(dataList: List<InventoryRecordData>) {
    val items = arrayListOf<InventoryRecordListItem>()
    if (dataList.isNotEmpty()) {
      // Dates are tracked only within this call, so a date that also ended the previous batch gets
      // a second header.
      val dates = arrayListOf<String?>()

      dataList.forEach {
        val date = it.date
        if (!dates.contains(date)) {
          dates.add(date)
          items.add(InventoryRecordListItem(0, null, date))
        }
        items.add(InventoryRecordListItem(1, it, null))
      }
    }

    // Appends to the current data rather than replacing it.
    addData(items)
  }
}
