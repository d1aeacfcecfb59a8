/*
 * Binds nothing: convert is empty, so every AccountItem row keeps its views as inflated, and null
 * is passed as the initial data.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.bean.db.AccountItem
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

class RPTradeStatisticListAdapter protected constructor() : BaseItemDraggableAdapter<AccountItem, BaseViewHolder>(null) {
    override fun convert(helper: BaseViewHolder, item: AccountItem) {
    }
}
