/*
 * Binds each search filter entry's name into tv_filter_list. The caller supplies the row layout,
 * and the list starts with no data.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.bean.db.SearchFilterData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SearchFilterNameListAdapter(layoutResId: Int)
    : BaseQuickAdapter<SearchFilterData, BaseViewHolder>(layoutResId, null) {

    override fun convert(helper: BaseViewHolder, item: SearchFilterData) {
        helper.setText(R.id.tv_filter_list, item.filterName)
    }
}
