/*
 * Shows a draggable list of Project rows with at most one marked as selected, and sends the new
 * order to the server after a drag. The selection is held twice: selectedPosition drives the check
 * mark in convert, while selectedProject lets that position be found again by projectId once rows
 * have moved. The drag callbacks set orderChanged while items move. onItemDragEnd finds the
 * selection again and then calls saveOrderIfChanged. The add, remove and update methods edit mData
 * in place, send the narrowest RecyclerView notification that fits, and shift selectedPosition to
 * match.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemDragListener

/**
 * 项目列表适配器
 */
class ProjectAdapter(layoutResId: Int) : BaseItemDraggableAdapter<Project, BaseViewHolder>(layoutResId, null) {
    /**
     * -1 means no row shows the check mark; convert compares this value with each holder's adapter
     * position.
     */
    private var selectedPosition = -1
    private var selectedProject: Project? = null
    /**
     * Set to true while a drag moves rows; saveOrderIfChanged reads it to decide whether to upload
     * anything.
     */
    private var orderChanged = false

    init {
        setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                viewHolder.itemView.scaleX = 1.05f
                viewHolder.itemView.scaleY = 1.05f
            }

            override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {
                // A target index past the end of mData is ignored and does not mark the order as
                // changed.
                if (to > mData.size) {
                    return
                }

                orderChanged = true
            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                viewHolder.itemView.scaleX = 1f
                viewHolder.itemView.scaleY = 1f

                // Rows have moved, so the old selectedPosition may now point at another project,
                // and it is found again by projectId. For example, a selected project dragged from
                // index 1 to index 3 gives selectedPosition 3.
                val list = data
                val tmpProject = selectedProject
                if (tmpProject != null) {
                    for (i in list.indices) {
                        val item = list[i]
                        if (item.projectId == tmpProject.projectId) {
                            selectedPosition = i
                            break
                        }
                    }
                }

                //保存顺序
                saveOrderIfChanged()
            }
        })
    }

    override fun convert(helper: BaseViewHolder, item: Project) {
        val position = helper.adapterPosition
        helper.setText(R.id.name_tv, item.projectName)
        helper.setText(R.id.memo_tv, item.memo)
        // Only the row whose adapter position equals selectedPosition shows selected_iv, so that
        // position must stay in step with mData.
        helper.getView<View>(R.id.selected_iv).visibility = if (selectedPosition == position) View.VISIBLE else View.GONE
        helper.getView<View>(R.id.icon_main_iv).visibility = if (item.projectState == 1) View.VISIBLE else View.GONE
        helper.setImageDrawable(R.id.avatar_iv, DrawableUtils.getDrawableByName(item.cover))
        helper.getView<View>(R.id.memo_tv).visibility = if (TextUtils.isEmpty(item.memo)) View.GONE else View.VISIBLE
    }

    fun selectProject(project: Project) {
        this.selectedProject = project
        // indexOf returns -1 when the project is not in data, so no row is marked even though
        // selectedProject is set.
        this.selectedPosition = data.indexOf(project)
        notifyDataSetChanged()
    }

    fun clearSelection() {
        this.selectedPosition = -1
        this.selectedProject = null
        notifyDataSetChanged()
    }

    fun addProjects(list: List<Project>, isAddTo: Boolean) {
        // Size before any change, used as the start of the inserted range: 5 rows plus 3 new ones
        // gives notifyItemRangeInserted(5, 3).
        val listSize = mData.size
        if (!isAddTo) {
            //清空之前的数据
            mData.clear()
        }
        mData.addAll(list)

        //设置当前选中项目
        val tmpApp = BkApp
        // The selection comes from currProjectId only when the user's currType is 2. If no row
        // matches, the selection is left as it was.
        if (tmpApp.currUser.userExtra.currType == 2) {
            val currProjectId = tmpApp.currUser.userExtra.currProjectId
            for (i in mData.indices) {
                val item = mData[i]
                if (item.projectId == currProjectId) {
                    selectedPosition = i
                    selectedProject = mData[i]
                    break
                }
            }
        }

        if (isAddTo) {
            notifyItemRangeInserted(listSize, list.size)
        } else {
            notifyDataSetChanged()
        }
    }

    fun removeProject(project: Project) {
        var index = -1
        for (i in mData.indices) {
            val item = mData[i]
            if (item.projectId == project.projectId) {
                index = i
                break
            }
        }
        // An unknown projectId changes nothing and sends no notification.
        if (index < 0) {
            return
        }
        mData.removeAt(index)
        // Removing the selected row clears the selection. Removing a row before it shifts the
        // index down, so selected 4 with index 2 removed gives 3.
        if (index == selectedPosition) {
            selectedPosition = -1
            selectedProject = null
        } else if (index < selectedPosition) {
            selectedPosition--
        }
        notifyItemRemoved(index)
    }

    fun updateProject(project: Project) {
        var index = -1
        for (i in mData.indices) {
            val item = mData[i]
            if (item.projectId == project.projectId) {
                index = i
                break
            }
        }
        if (index < 0) {
            return
        }
        // The replacement keeps the same index, so selectedPosition still points at it.
        mData.removeAt(index)
        mData.add(index, project)
        notifyItemChanged(index)
    }

    fun addProject(project: Project) {
        mData.add(project)
        notifyItemInserted(mData.size - 1)
    }

    //保存顺序
    @SuppressLint("CheckResult")
    fun saveOrderIfChanged() {
        // orderNum is set to the list index on the same Project objects held in mData. The whole
        // list is then uploaded, and on an ok result the returned data is written to the local
        // projectDao.
        if (orderChanged) {
            for ((index, item) in mData.withIndex()) {
                item.orderNum = index
            }
            BkApp.apiService.updateProjectOrder(mData)
                    .map { result ->
                        if (result.isResultOk) {
                            BkDb.getInstance().projectDao().saveOrder(result.data?.toMutableList())
                        } else {
                            // A failed result shows the server's desc and then fails the chain,
                            // so the error callback runs.
                            showToast(result.desc)
                            throw IllegalStateException(result.desc)
                        }
                    }.applySingleSchedulers()
                    .subscribe({
                        showToast("保存顺序成功")
                        LogUtils.i("saveOrder ok")
                    },
                            {
                                showToast("保存顺序失败")
                                LogUtils.e("saveOrder failed!", it)
                            })
        }
    }
}
