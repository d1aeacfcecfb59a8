/*
 * Lists recycle-bin entries of four kinds, showing each one's name, icon, update time and days
 * left before deletion, with swipe buttons to restore or delete and a multi-select mode. A long
 * press on a closed row enters select mode and opens every row's swipe state; taps then toggle ids
 * in selectedIds. A tap refreshes one row with a payload, and the onBindViewHolder override
 * handles payloads by redrawing only the checkbox. Restore and delete taps pass the entry's
 * recycleBinId to the listener set with setListener.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.RecycleListData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.swipeRevealLayout.SwipeRevealHelper
import com.belnerel.bk.view.swipeRevealLayout.SwipeRevealLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import app.event.CountEvent
import java.util.Date

/**
 * 回收站列表
 */
class RecycleBinListAdapter(layoutResId: Int) : BaseQuickAdapter<RecycleListData, BaseViewHolder>(layoutResId) {
    /**
     * Callbacks for the swipe buttons; each one receives the recycleBinId of the tapped row.
     */
    interface RecycleBinActionListener {
        fun onDelete(id: String)
        fun onRestore(id: String)
    }

    private var selectionMode = 0 // 0: 正常模式, 1: 多选模式
    /**
     * Keyed by recycleBinId rather than position, so the selection survives scrolling and
     * rebinding.
     */
    private val selectedIds: MutableSet<String> // 存储选中的记录ID
    /**
     * Fixed when the adapter is built, and every row's day count is measured against it.
     */
    private val baseDate: Date = DateUtils.getDayZeroDate()
    /**
     * Read once at construction: 15 days for a VIP user, otherwise 3.
     */
    private val retentionDays: Int = if (BkApp.currUser.isUserVip) 15 else 3
    private var listener: RecycleBinActionListener? = null
    /**
     * Keeps the open or closed swipe state per recycleBinId; convert binds each row's main_sw to
     * its id.
     */
    private val swipeStates: SwipeRevealHelper

    companion object {}

    init {
        selectedIds = HashSet()
        swipeStates = SwipeRevealHelper()
    }

    override fun convert(helper: BaseViewHolder, item: RecycleListData) {
        // 绑定滑动状态
        swipeStates.bind(helper.getView(R.id.main_sw), item.recycleBinId)

        var icon: CharSequence? = ""
        var color: CharSequence = "#777777"
        var name: CharSequence = ""
        var dateValue: Date? = null
        var days = 0

        // The type decides how item.data is cast. Type 0 is a TradeItemData with its own icon and
        // color. Types 1, 2 and 3 are Book, BookSet and Project, each with a fixed icon name and
        // the default grey. Any other type blanks the color.
        when (item.type) {
            0 -> {
                val tradeItem = item.data as TradeItemData
                name = tradeItem.name.orEmpty()
                icon = tradeItem.icon
                color = tradeItem.color.orEmpty()
                dateValue = DateUtils.parseTime(tradeItem.updateTime)
                days = DateUtils.daysBetween(baseDate, dateValue)
            }
            1 -> {
                val book = item.data as Book
                name = book.name
                dateValue = DateUtils.parseTime(book.updateTime)
                days = DateUtils.daysBetween(baseDate, dateValue)
                icon = "ic_zhangben"
            }
            2 -> {
                val bookSet = item.data as BookSet
                name = bookSet.name
                dateValue = DateUtils.parseTime(bookSet.updateTime)
                days = DateUtils.daysBetween(baseDate, dateValue)
                icon = "ic_zhangtao"
            }
            3 -> {
                val project = item.data as Project
                name = project.projectName
                dateValue = DateUtils.parseTime(project.updateTime)
                days = DateUtils.daysBetween(baseDate, dateValue)
                icon = "ic_xiangmu"
            }
            else -> {
                color = ""
            }
        }

        helper.getView<BkImageView>(R.id.icon_iv)
                .setImageState(
                        BkImageView.ImageStateBuilder()
                                .setColor(color)
                                .setIcon(icon)
                )

        helper.setText(R.id.tv_category, name)
        helper.setText(R.id.id_recycle_item_date_tv, DateUtils.formatDateWithPattern(dateValue!!, "yyyy-MM-dd HH:mm"))
        // 计算剩余天数
        val remainingDays = retentionDays - days
        // Example: with a retention of 3 and days of 1, the text reads 2天后删除. The value is shown
        // as computed, with no lower bound.
        val remainingText = String.format("%s天后删除", remainingDays)
        helper.setText(R.id.id_recycle_item_remaining_tv, remainingText)

        // Mode 0 hides the checkbox. Any other mode shows it, checked or unchecked according to
        // selectedIds.
        if (selectionMode == 0) {
            helper.getView<View>(R.id.id_item_select_iv).visibility = View.GONE
        } else {
            helper.getView<View>(R.id.id_item_select_iv).visibility = View.VISIBLE
            if (selectedIds.contains(item.recycleBinId)) {
                helper.setImageResource(R.id.id_item_select_iv, R.drawable.ic_checkbox_selected)
            } else {
                helper.setImageResource(R.id.id_item_select_iv, R.drawable.ic_checkbox_unselected)
            }
        }

        // 设置点击监听器
        helper.getView<RelativeLayout>(R.id.content_rl).setOnClickListener {
            // Taps toggle selection only in mode 1. Payload 0 sends the rebind to the
            // checkbox-only branch of onBindViewHolder.
            if (selectionMode == 1) {
                val currentPos = helper.adapterPosition
                if (selectedIds.contains(item.recycleBinId)) {
                    selectedIds.remove(item.recycleBinId)
                } else {
                    selectedIds.add(item.recycleBinId)
                }
                // 只刷新当前项, 显示选中或没选的效果
                notifyItemChanged(currentPos, 0)
            }
        }

        val tmpMainSw: SwipeRevealLayout = helper.getView(R.id.main_sw)
        // 设置长按监听器
        helper.getView<RelativeLayout>(R.id.content_rl).setOnLongClickListener {
            if (selectionMode != 1) {
                // A row whose swipe is open does not start select mode, and the long press is then
                // not consumed.
                if (!swipeStates.isOpened(item.recycleBinId)) {
                    // 进入多选模式
                    selectedIds.clear()
                    selectedIds.add(item.recycleBinId)
                    // Posted while the selection holds exactly one id, the pressed row's.
                    BkApp.eventBus.post(CountEvent(1))
                    setSelectionMode(1)
                    return@setOnLongClickListener true // 表示事件已处理
                }
            }
            false // 事件未处理
        }

        // 恢复按钮点击
        helper.getView<TextView>(R.id.restore_tv).setOnClickListener {
            if (listener != null) {
                listener!!.onRestore(item.recycleBinId)
            }
        }

        // 删除按钮点击
        helper.getView<TextView>(R.id.delete_tv).setOnClickListener {
            if (listener != null) {
                listener!!.onDelete(item.recycleBinId)
            }
        }
    }

    fun setListener(listener: RecycleBinActionListener) {
        this.listener = listener
    }

    fun getSelectionMode(): Int {
        return selectionMode
    }

    /**
     * Mode 0 clears the selection and closes every row's swipe state. Any other value opens every
     * row. All rows are then rebound.
     */
    fun setSelectionMode(mode: Int) {
        this.selectionMode = mode
        if (mode == 0) {
            selectedIds.clear()
            // 关闭所有滑动项
            for (item in data) {
                swipeStates.close(item.recycleBinId)
            }
        } else {
            // 打开所有滑动项
            for (item in data) {
                swipeStates.open(item.recycleBinId)
            }
        }
        notifyDataSetChanged()
    }

    fun getSelectedIds(): Set<String> {
        // Returns the live set rather than a copy, so later toggles show through it.
        return selectedIds
    }

    /**
     * Selects every row's id without changing selectionMode, so in mode 0 the checkboxes stay
     * hidden.
     */
    fun selectAll() {
        selectedIds.clear()
        for (item in data) {
            selectedIds.add(item.recycleBinId)
        }
        notifyDataSetChanged()
    }

    // 重写 onBindViewHolder 以支持局部刷新
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: List<Any>) {
        // An empty payload list means a full rebind through convert. Any payload only redraws the
        // checkbox from selectedIds, leaving listeners and texts as they were.
        if (payloads.isEmpty()) {
            // 如果 payload 为空，执行完整的绑定操作
            onBindViewHolder(holder, position)
        } else {
            // 如果 payload 不为空，则只更新特定部分（如选中状态）
            val subItem = data[position]
            if (selectedIds.contains(subItem.recycleBinId)) {
                holder.setImageResource(R.id.id_item_select_iv, R.drawable.ic_checkbox_selected)
            } else {
                holder.setImageResource(R.id.id_item_select_iv, R.drawable.ic_checkbox_unselected)
            }
        }
    }
}
