/*
 * Binds each AccountItem into a draggable row with its icon by name, name, memo and formatted
 * balance.
 */
package com.belnerel.bk.adapter

import android.view.View
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.AccountItem
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AccountListAdapter(layoutResId: Int) :
        BaseItemDraggableAdapter<AccountItem, BaseViewHolder>(layoutResId, null) {

    override fun convert(helper: BaseViewHolder, item: AccountItem) {
        helper.getView<BkImageView>(R.id.ic).setImageName(item.accountTypeIcon);
        helper.setText(R.id.name, item.name)
        helper.setText(R.id.desc, item.memo)
        helper.setText(R.id.money, BkUtil.formatMoney(item.accountMoney))
        helper.getView<View>(R.id.money).visibility = View.VISIBLE
        // Visibility is set on every bind because rows are recycled; a null or empty memo
        // collapses the description with GONE.
        helper.getView<View>(R.id.desc).visibility = if (item.memo.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setItems(accountItems: List<AccountItem>) {
        setNewData(accountItems)
    }

}
