package com.belnerel.bk.adapter

import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.MoneyType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class InOutTypeListAdapter protected constructor(): BaseQuickAdapter<MoneyType, BaseViewHolder>(0) {
    private var selectedTypeIds: ArrayList<Int> = ArrayList()

    override fun convert(helper: BaseViewHolder, moneyType: MoneyType) {
        helper.setText(R.id.title, moneyType.typeName)
        // selectedTypeIds starts empty, so rows bind as unselected until ids are added. Ids in the
        // list get the selected background.
        helper.getView<TextView>(R.id.title).setBackgroundResource(if (selectedTypeIds.contains(moneyType.typeId)) R.drawable.shape_level_1_bk_inout_select else R.drawable.shape_level_1_bkinout_unselect)
    }
}
