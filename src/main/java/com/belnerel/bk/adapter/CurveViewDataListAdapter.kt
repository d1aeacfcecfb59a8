/*
 * Binds curve data points as rows that show a period label, a year and an amount formatted by
 * BkUtil.formatMoney. The form of the period label depends on timeType.
 */
package com.belnerel.bk.adapter

import android.view.View
import com.belnerel.bk.R
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belnerel.bk.bean.db.CurvePoint

/**
 * CurveView数据列表
 */
class CurveViewDataListAdapter : BaseQuickAdapter<CurvePoint, BaseViewHolder> {

    /**
     * 构造函数
     */
    constructor(layoutResId: Int) : super(layoutResId)

    override fun convert(helper: BaseViewHolder, cld: CurvePoint) {
        // For timeType 1 the day label is hidden, and the else branch below also sets its text to
        // empty.
        helper.getView<View>(R.id.tvCurveViewDataListItemDay).visibility = if (cld.timeType == 1) View.GONE else View.VISIBLE
        val calendar = DateUtils.parseDate(cld.date)
        // Type 3 shows month and day, type 2 shows only the month, and any other type leaves the
        // label empty. The year line is set in every case.
        val dayPattern = when (cld.timeType) {
            3 -> DateUtils.formatDateWithPattern(calendar, "MM月dd日")
            2 -> DateUtils.formatDateWithPattern(calendar, "MM月")
            else -> {
                ""
            }
        }
        helper.setText(R.id.tvCurveViewDataListItemDay, dayPattern)
                .setText(R.id.tvCurveViewDataListItemYear, DateUtils.formatDateWithPattern(calendar, "yyyy年"))
                .setText(R.id.tvCurveViewDataListItemAmount, BkUtil.formatMoney(cld.money))
    }
}
