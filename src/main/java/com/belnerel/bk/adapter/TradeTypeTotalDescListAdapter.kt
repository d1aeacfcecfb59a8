/*
 * Gives each row of a type-picker list the name of its item, with items of either
 * IncomePurchaseType or LoanType depending on the type value given to the constructor.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.bean.db.IncomePurchaseType
import com.belnerel.bk.bean.db.LoanType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 添加交易统计说明列表适配器
 *
 */
class TradeTypeTotalDescListAdapter<T> constructor(
    layoutResId: Int,
    dataList: List<T>,
    private val type: Int
) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId) {
    init {
        addData(dataList)
    }

    /**
     * Only types 0 and 1 set text, and the item is cast to the class that type names. Both
     * activities here pass 0 with IncomePurchaseType items.
     */
    override fun convert(helper: BaseViewHolder, item: T) {
        // 0: income/purchase types, 1: loan types
        if (type == 0) {
            val typeName = (item as IncomePurchaseType).typeName
            helper.setText(R.id.trade_detail_header_name, typeName)
        } else if (type == 1) {
            val typeName = (item as LoanType).typeName
            helper.setText(R.id.trade_detail_header_name, typeName)
        }
    }

    companion object
}
