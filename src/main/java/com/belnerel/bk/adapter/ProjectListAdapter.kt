/*
 * Shows a draggable list of ProjectListItem rows with a formatted balance, and uploads the new
 * project order after each drag. Rows hold only list data, so saveOrder looks each one up as a
 * Project by projectId and numbers them in list order. It then sends them and writes the server's
 * reply to the local database. The drag listener sets orderChanged while rows move and calls
 * saveOrder when the drag ends. On success a ProjectEvent is posted on BkApp.eventBus.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.ProjectListItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemDragListener
import app.event.ProjectEvent
import io.reactivex.Single

/**
 * 项目列表适配器
 */
class ProjectListAdapter(layoutResId: Int) : BaseItemDraggableAdapter<ProjectListItem, BaseViewHolder>(layoutResId, null) {
    /**
     * Set by onItemDragMoving and read by saveOrder to decide whether anything is sent.
     */
    private var orderChanged = false
    init {
        setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                viewHolder.itemView.scaleX = 1.05f
                viewHolder.itemView.scaleY = 1.05f
            }

            override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {
                // A target index past the end of mData leaves orderChanged untouched.
                if (to > mData.size) {
                    return
                }
                orderChanged = true
            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                viewHolder.itemView.scaleX = 1f
                viewHolder.itemView.scaleY = 1f
                //保存顺序
                saveOrder()
            }
        })
    }

    override fun convert(helper: BaseViewHolder, item: ProjectListItem) {
        helper.setText(R.id.name_tv, item.name)
        helper.setText(R.id.memo_tv, item.memo)
        helper.getView<View>(R.id.icon_main_iv).visibility = if (item.state == 1) View.VISIBLE else View.GONE
        helper.setImageDrawable(R.id.avatar_iv, DrawableUtils.getDrawableByName(item.cover))
        helper.getView<View>(R.id.memo_tv).visibility = if (TextUtils.isEmpty(item.memo)) View.GONE else View.VISIBLE
        // totalLeft is shown in money_tv through BkUtil.formatMoney.
        helper.setText(R.id.money_tv, BkUtil.formatMoney(item.totalLeft))
    }

    //保存顺序
    @SuppressLint("CheckResult")
    fun saveOrder() {
        if (orderChanged) {
            // The DAO lookups and the API call use blockingGet inside this block, so they run on
            // whichever thread the Single is subscribed on. A throwable from any of them goes to
            // the error callback.
            val io = Single.create<Any> { v ->
                val tmpDao = BkDb.getInstance().projectDao()
                val list = ArrayList<Project>()
                for (item in mData) {
                    val itemProject = tmpDao.queryForProjectId(item.projectId).blockingGet()
                    // Items with no stored Project are skipped, so numbering follows the filtered
                    // list: with rows A, B and C where B is missing, A gets 0 and C gets 1.
                    if (itemProject != null) {
                        list.add(itemProject)
                    }
                }

                for ((index, item) in list.withIndex()) {
                    item.orderNum = index
                }
                val response = BkApp.apiService.updateProjectOrder(list).blockingGet()
                if (response.isResultOk) {
                    // The server's returned data, not the local list, is what gets written to
                    // projectDao.
                    BkDb.getInstance().projectDao().saveOrder(response.data?.toMutableList())
                    v.onSuccess(true)
                } else {
                    showToast(response.desc)
                    // An error is emitted when the server result is not ok, so the failure toast
                    // follows the desc toast and no event is posted.
                    v.onError(RuntimeException(response.desc))
                }
            }
            io.applySingleSchedulers().subscribe({
                                                        showToast("保存顺序成功")
                                                        LogUtils.i("saveOrder ok")
                                                        // Posted only on the success path, after the local
                                                        // order has been saved.
                                                        BkApp.eventBus.post(ProjectEvent(null, 4))
                                                    },
                                                    {
                                                        showToast("保存顺序失败")
                                                        LogUtils.e("saveOrder failed!", it)
                                                    })
        }
    }
}
