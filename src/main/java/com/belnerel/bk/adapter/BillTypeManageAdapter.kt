/*
 * Lists bill types in swipeable, draggable rows. Swiping reveals a delete button, and tapping a
 * closed row opens the edit screen. A delete calls BkApp.apiService; on success the map step
 * removes the type from the local database, then the subscriber removes the row and posts a
 * BillTypeEvent with type 2. swipeStateHelper keys open and closed state by billId, so recycled
 * rows keep the right state.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import android.view.View
import android.widget.TextView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.billtype.AddBillTypeActivity
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.swipeRevealLayout.SwipeRevealHelper
import com.belnerel.bk.view.swipeRevealLayout.SwipeRevealLayout
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import app.event.BillTypeEvent

/**
 * 可以管理账单分类：编辑、删除、拖动排序
 */
class BillTypeManageAdapter(res: Int) : BaseItemDraggableAdapter<BillType, BaseViewHolder>(res, null) {

    private val swipeStateHelper = SwipeRevealHelper()

    override fun convert(helper: BaseViewHolder, item: BillType) {
        // Bound first so a recycled layout takes the swipe state of this billId rather than the
        // previous item's.
        swipeStateHelper.bind(helper.getView<SwipeRevealLayout>(R.id.swipeLayout), item.billId)

        helper.setImageDrawable(R.id.icon, DrawableUtils.getDrawableByName(item.icon))
        helper.setText(R.id.title, item.name)
        helper.getView<TextView>(R.id.delete).setOnClickListener { v -> onEditClick(item, helper, v) }

        // Casts the row root, so the item layout must have SwipeRevealLayout as its root view.
        val swipeRevealLayout = helper.itemView as SwipeRevealLayout
        swipeRevealLayout.setOnSingleTapListener { onSingleTap(swipeRevealLayout, item) }
    }

    private fun onEditClick(item: BillType, helper: BaseViewHolder, v: View?) {
        deleteBillType(item, helper.adapterPosition)
    }

    private fun onSingleTap(swipeRevealLayout: SwipeRevealLayout, item: BillType) {
        // Only a closed row opens the editor; in any other state the tap is ignored.
        if (swipeRevealLayout.isClosed()) {
            mContext.startActivity(AddBillTypeActivity.createIntent(item))
        }
    }

    fun restoreSwipeStates() {
        for (type: BillType in data) {
            swipeStateHelper.restoreState(type.billId)
        }
    }

    @SuppressLint("CheckResult")
    private fun deleteBillType(billType: BillType, adapterPosition: Int) {
        val deleteObservable = BkApp.apiService.deleteBillType(billType);
        // An OK result with null data and a failed result both map to empty; only an OK result
        // with data deletes the local row. A failed result shows its desc through showToast, which
        // posts to the main thread.
        deleteObservable.map({ apiResult: ApiResult<BillType> ->
            run {
                if (apiResult.isResultOk) {
                    when (apiResult.data) {
                        null -> {
                            return@run OptionalValue.empty()
                        }
                        else -> {
                            BkDb.getInstance().billTypeDao().deleteBillType(apiResult.data);
                            return@run OptionalValue.of(apiResult.data)
                        }
                    }
                } else {
                    showToast(apiResult.desc)
                    return@run OptionalValue.empty()
                }
            }
        }
        ).applySingleSchedulers().subscribe({ billTypeOptionalValue: OptionalValue<BillType> ->
            if (billTypeOptionalValue.isPresent) {
                // The list, the notification and the type 2 event change only for a present value.
                // The index is looked up now, since rows may have moved since the click.
                val index = data.indexOf(billType)
                if (index >= 0) {
                    remove(index)
                }
                BkApp.eventBus.post(BillTypeEvent(billType, 2))
            }
        }, { throwable: Throwable? -> LogUtils.e("deleteBillType failed->", throwable) })
    }
}
