/*
 * Binds each transfer row from a TransferItem: the date, the icon and name of the outgoing and
 * incoming accounts, and the amount formatted by BkUtil.formatMoney. The caller supplies the row
 * layout.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TransferItem
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TransferListAdapter(layoutResId: Int)
  : BaseQuickAdapter<TransferItem, BaseViewHolder>(layoutResId) {
  override fun convert(helper: BaseViewHolder, item: TransferItem) {
    with(item) {
      helper.setText(R.id.tvDate, transfer.date)
      helper.getView<BkImageView>(R.id.ivAccountOut).setImageName(accountOutNameIcon.icon)
      helper.setText(R.id.tvAccountOutName, accountOutNameIcon.name)
      helper.getView<BkImageView>(R.id.ivAccountIn).setImageName(accountInNameIcon.icon)
      helper.setText(R.id.tvAccountInName, accountInNameIcon.name)
      helper.setText(R.id.tvMoney, BkUtil.formatMoney(transfer.money))
    }
  }
}
