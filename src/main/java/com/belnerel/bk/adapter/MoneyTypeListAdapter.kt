/*
 * Lists money types by name and marks the one chosen through setSelectedType with a corner image,
 * matched by equals.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.ImageView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.MoneyType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MoneyTypeListAdapter(layoutResId: Int, dataList: List<MoneyType>) : BaseQuickAdapter<MoneyType, BaseViewHolder>(layoutResId, dataList) {
    private var selectedType: MoneyType? = null

    override fun convert(helper: BaseViewHolder, item: MoneyType) {
        helper.setText(R.id.tv_icon_text, item.typeName)
        helper.getView<ImageView>(R.id.iv_circle_up_left).visibility = if (selectedType == item) View.VISIBLE else View.GONE
    }

    fun setSelectedType(moneyType: MoneyType) {
        selectedType = moneyType
        // Every row is rebound, so the old mark clears and the new one appears.
        notifyDataSetChanged()
    }
}
