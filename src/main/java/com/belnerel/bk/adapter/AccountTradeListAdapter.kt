/*
 * Shows an account's trades as one flat RecyclerView list of month header, day header and trade
 * rows, where each month can be expanded or collapsed. setData fills the list on first load and
 * opens the first month. Month rows are cached in monthItems, and the open months are kept in
 * expandedMonths. A tap on a month header either loads that month from the activity or toggles the
 * cached rows; updateItems then edits items in place and uses DiffUtil against the oldItems
 * snapshot to animate the change. A tap on a trade row opens a detail screen chosen by the trade's
 * type and billId length.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.AccountListItemData
import com.belnerel.bk.bean.db.DayTotalData
import com.belnerel.bk.bean.db.MonthTotalData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TransferItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.page.account.AccountDetailActivity
import com.belnerel.bk.page.account.TransferDetailActivity
import com.belnerel.bk.utils.BillTypeUtil
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ImageLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

/**
 * Holds mutable list state that onBindViewHolder, the click handlers and updateItems all read and
 * change, so all access is expected on the main thread.
 */
class AccountTradeListAdapter(private val mActivity: AccountDetailActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The rows currently shown, in display order; every position passed in by RecyclerView indexes
     * this list.
     */
    private val items: MutableList<AccountListItemData> = LinkedList()
    /**
     * Copy of items taken just before an edit, so the DiffUtil callback in updateItems can compare
     * the before and after lists.
     */
    private val oldItems: MutableList<AccountListItemData> = LinkedList()
    /**
     * Cache of child rows per month key, filled on the first expand so later toggles need no
     * reload.
     */
    private val monthItems = HashMap<String, List<AccountListItemData>>()
    /**
     * Month keys whose child rows are currently inserted into items; bindMonthData reads this to
     * set the toggle arrow.
     */
    private val expandedMonths: MutableSet<String> = HashSet()
    /**
     * When true, trade rows get an extra tag showing which member recorded them.
     */
    private var hasMultipleMembers = false

    /**
     * These values must match AccountListItemData.dataType, because getItemViewType returns that
     * field unchanged.
     */
    companion object {
        private const val TYPE_MONTH = 0
        private const val TYPE_DAY = 1
        private const val TYPE_TRADE = 2
    }

    /**
     * Runs a synchronous database query on the thread that builds the adapter, so the member count
     * is read once and never refreshed.
     */
    init {
        val groupId = BkApp.currGroupId()
        val memberList = BkDb.instance.groupMemberNewDao().getGroupMemberList(groupId)
        if (memberList.size > 1) {
            hasMultipleMembers = true
        }
    }

    /**
     * A null or empty list is ignored. The rows are applied only when items is empty; otherwise
     * only the oldItems snapshot is refreshed.
     */
    fun setData(list: List<AccountListItemData>?) {
        list?.let {
            if (it.isEmpty()) {
                return@let
            }
            
            oldItems.clear()
            oldItems.addAll(items)

            if (items.isEmpty()) {
                // 初始化时默认展开第一个月
                items.addAll(it)
                // The whole list is shown first; the first month is then marked as expanded
                // because its child rows are already part of the incoming list.
                notifyDataSetChanged()
                
                // 默认展开第一个月
                val firstMonth = items[0].month
                val monthLists = ArrayList<AccountListItemData>(items.size)
                
                // 收集第一个月的所有数据
                for (item in it.subList(1, it.size)) {
                    // Gathers the first month's rows that follow index 0, so a later tap on that
                    // header can collapse them from the cache without a reload.
                    if (TextUtils.equals(firstMonth, item.month)) {
                        monthLists.add(item)
                    }
                }
                
                // 标记第一个月为展开状态
                expandedMonths.add(firstMonth)
                // 保存第一个月的数据
                monthItems[firstMonth] = ArrayList(monthLists)
            }
        }
    }

    /**
     * Resets every piece of state, so the next setData call takes the first-load path again; it
     * does not notify the RecyclerView itself.
     */
    fun clearAll() {
        items.clear()
        oldItems.clear()
        expandedMonths.clear()
        monthItems.clear()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].dataType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = items[position]
        if (getItemViewType(position) == TYPE_MONTH) {
            val monthViewHolder = holder as MonthViewHolder
            // Each row type carries its payload in a different nullable field (mtd, dtd, tid), and
            // the one matching dataType is assumed to be non-null.
            bindMonthData(monthViewHolder, data.mtd!!)
        } else if (getItemViewType(position) == TYPE_DAY) {
            val dayViewHolder = holder as DayViewHolder
            bindDayData(dayViewHolder, data.dtd!!)
        } else if (getItemViewType(position) == TYPE_TRADE) {
            val tradeViewHolder = holder as TradeViewHolder
            bindTradeData(tradeViewHolder, data.tid!!)
        }
    }

    /**
     * Disposables from the month-load subscription are not kept, which is why the CheckResult lint
     * warning is suppressed.
     */
    @SuppressLint("CheckResult")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder = when (viewType) {
            TYPE_MONTH -> {
                // The immersive month layout has an extra remark view, so the holder needs the
                // same flag to know whether to look it up.
                val supported = mActivity.isImmersiveSupported()
                val monthView = LayoutInflater.from(parent.context).inflate(if (supported) R.layout.item_account_month_immersive else R.layout.item_account_month, parent, false)
                MonthViewHolder(monthView, supported)
            }
            TYPE_DAY -> {
                val dayView = LayoutInflater.from(parent.context).inflate(R.layout.item_trade_day, parent, false)
                DayViewHolder(dayView)
            }
            else -> {
                val tradeView = LayoutInflater.from(parent.context).inflate(R.layout.item_trade_content, parent, false)
                TradeViewHolder(tradeView)
            }
        }
        // The listener reads adapterPosition at tap time, not the position at creation, because
        // rows shift whenever months expand or collapse.
        viewHolder.itemView.setOnClickListener { v ->
            val adapterPosition = viewHolder.adapterPosition
            if (adapterPosition < 0 || adapterPosition > items.size) return@setOnClickListener
            
            val data = items[adapterPosition]
            if (viewType == TYPE_MONTH) {
                val month = data.month
                val datas = monthItems[month]
                // No cache means this month has never been opened, so its rows are loaded through
                // the activity and then inserted with the expand flag.
                if (datas == null) {
                    mActivity.getAccountMonthDatas(data.mtd!!.month).applyObservableSchedulers().subscribe({ accountListItemData ->
                        if (monthItems[month] != null) return@subscribe
                        updateItems(accountListItemData, 17, month)
                        monthItems[month] = accountListItemData
                        expandedMonths.add(month)

                        val expanded = expandedMonths.contains(month)
                        (viewHolder as MonthViewHolder).toggle.animate().rotation(if (expanded) 180F else 0F).setDuration(50).start()
                    }, { LogUtils.e("getAccountMonthDatas failed->", it) })
                } else {
                    // Flag 18 removes the month's rows and flag 17 re-inserts the cached rows
                    // right after the header.
                    if (expandedMonths.contains(month)) {
                        updateItems(datas, 18, month)
                        expandedMonths.remove(month)
                    } else {
                        updateItems(datas, 17, month)
                        expandedMonths.add(month)
                    }

                    val expanded = expandedMonths.contains(month)
                    (viewHolder as MonthViewHolder).toggle.animate().rotation(if (expanded) 180F else 0F).setDuration(50).start()
                }
            }

            if (viewType == TYPE_TRADE) {
                val tid = data.tid ?: return@setOnClickListener
                // Types 0, 3 and 6 always open the single-trade screen. Types 1, 2, 4 and 5 open
                // it only for billIds shorter than four characters, and otherwise open the
                // multi-trade screen. Type 7 opens the transfer screen and type 8 the loan screen.
                when (tid.type) {
                    0, 3, 6 -> mActivity.startActivity(TradeOneTimeDetailActivity.createTradeIntent(tid))
                    1, 2, 4, 5 -> {
                        if (tid.billId.length < 4) {
                            mActivity.startActivity(TradeOneTimeDetailActivity.createTradeIntent(tid))
                        } else {
                            mActivity.startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(tid))
                        }
                    }
                    7 -> openTransfer(tid)
                    8 -> openLoan(tid)
                }
            }
        }
        return viewHolder
    }

    private class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateLabel: TextView = itemView.findViewById(R.id.date)
        val dayMoney: TextView = itemView.findViewById(R.id.day_money)
        val topLine: View = itemView.findViewById(R.id.top_line)
        val bottomLine: View = itemView.findViewById(R.id.bottom_line)
    }

    /**
     * monthRemark exists only in the immersive layout, so it is null whenever isSupported is
     * false.
     */
    private class MonthViewHolder(itemView: View, isSupported: Boolean) : RecyclerView.ViewHolder(itemView) {
        val monthLabel: TextView = itemView.findViewById(R.id.month)
        val yearLabel: TextView = itemView.findViewById(R.id.year)
        val incomeLabel: TextView = itemView.findViewById(R.id.month_in)
        val expenseLabel: TextView = itemView.findViewById(R.id.month_out)
        val monthMoney: TextView = itemView.findViewById(R.id.month_money)
        val toggle: BkImageView = itemView.findViewById(R.id.toggle)

        val monthRemark: TextView?

        init {
            monthRemark = if (isSupported) itemView.findViewById(R.id.month_remark) else null
        }
    }

    private class TradeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: BkImageView = itemView.findViewById(R.id.icon)
        val name: TextView = itemView.findViewById(R.id.name)
        val tradeLabelLayout: RelativeLayout = itemView.findViewById(R.id.trade_label_layout)
        val memo: TextView = itemView.findViewById(R.id.memo)
        val money: TextView = itemView.findViewById(R.id.money)
        val imageLayout: ImageLayout = itemView.findViewById(R.id.image_layout)
        val backMoney: TextView = itemView.findViewById(R.id.back_money)
        val memberName: TextView = itemView.findViewById(R.id.member_name)
        val centerLine1: View = itemView.findViewById(R.id.center_line_1)
        val tradeInfoList: RecyclerView = itemView.findViewById(R.id.trade_info_list)
    }

    @SuppressLint("SetTextI18n")
    private fun bindMonthData(holder: MonthViewHolder, month: MonthTotalData) {
        val date = DateUtils.parseDate(month.month)
        val immersiveSupported = mActivity.isImmersiveSupported()
        holder.monthLabel.text = DateUtils.formatDateWithPattern(date, "MM月")
        holder.yearLabel.text = DateUtils.formatDateWithPattern(date, if (immersiveSupported) "yyyy" else "yyyy年")

        // The first seven characters of the month string form the key checked against
        // expandedMonths, so they must match the month field of the list items.
        val expanded = expandedMonths.contains(month.month.substring(0, 7))
        holder.toggle.rotation = if (expanded) 180F else 0F

        // Despite the variable name, this is the net amount: for example tradeIn 500 and tradeOut
        // 320 show 180.
        val tradeOutValue = month.tradeIn - month.tradeOut
        holder.monthMoney.text = BkUtil.formatMoney(tradeOutValue)

        if (!immersiveSupported) {
            holder.incomeLabel.text = "流入：" + BkUtil.formatMoney(month.tradeIn)
            holder.expenseLabel.text = "流出：" + BkUtil.formatMoney(month.tradeOut)
        } else {
            // The immersive header shows the account's own month range from the activity,
            // formatted as MM.dd-MM.dd, instead of the separate totals.
            val dateStart = DateUtils.parseDate(mActivity.getMonthDateRange(date).first)
            val dateEnd = DateUtils.parseDate(mActivity.getMonthDateRange(date).second)
            holder.monthRemark!!.text = DateUtils.formatDateWithPattern(dateStart, "MM.dd") + "-" + DateUtils.formatDateWithPattern(dateEnd, "MM.dd")
        }


    }

    private fun bindDayData(holder: DayViewHolder, day: DayTotalData) {
        val date = day.date
        // Drops the first five characters of the date string, so a ten-character date keeps only
        // its last five characters.
        val title = date.substring(5, date.length)
        holder.dateLabel.text = title
        holder.dayMoney.text = BkUtil.formatMoney(day.dayMoney)

        // Looks at the row above. When that row has isGroupItem set, the top divider is hidden;
        // the first row returns before the dividers are touched.
        val position = holder.adapterPosition - 1
        if (position < 0) return

        val isFirst = items[position].isGroupItem
        holder.topLine.visibility = if (isFirst) View.GONE else View.VISIBLE
        holder.bottomLine.visibility = View.GONE
    }

    /**
     * Used for billIds of four characters or fewer, whose name and icon come from BillTypeUtil by
     * billId and tradeType.
     */
    private fun bindSimpleTrade(holder: TradeViewHolder, trade: TradeItemData) {
        holder.name.text = BillTypeUtil.getBillTypeName(trade.billId, trade.tradeType)
        // clearImageState drops any colour and icon state left on a recycled view before the plain
        // resource is set.
        if (!TextUtils.isEmpty(trade.billId)) {
            holder.icon.clearImageState()
            holder.icon.setImageResource(BillTypeUtil.getBillTypeIcon(trade.billId, trade.tradeType))
        }
    }

    private fun bindTradeData(holder: TradeViewHolder, trade: TradeItemData) {
        // Longer billIds take their icon, colour and name from the trade itself, so color and icon
        // must be non-null for them.
        val manualCreated = trade.billId.length <= 4
        if (manualCreated) {
            bindSimpleTrade(holder, trade)
        } else {
            holder.icon.setImageState(BkImageView.ImageStateBuilder()
                    .setColor(trade.color!!)
                    .setIcon(trade.icon!!))
            holder.name.text = trade.name
        }

        bindTradeBackMoney(holder, trade)

        // tradeType 0 shows the amount as it is and any other tradeType negates it, so 25 with
        // tradeType 1 is formatted from -25.
        holder.money.text = BkUtil.formatMoney(if (trade.tradeType == 0) trade.money else -trade.money)
        holder.money.setTextColor(BkUtil.getTradeTypeColor(trade.tradeType))
        holder.tradeInfoList.layoutManager = createTagLayoutManager()

        // A fresh tag adapter and layout manager are made on each bind, so tags from a recycled
        // row never carry over.
        val adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_trade_info_tag) {
            override fun convert(holder: BaseViewHolder, item: String?) {
                val info = holder.getView<TextView>(R.id.trade_info)
                info.text = item
                // Separator tags use the gray colour and every other tag is white.
                if (TextUtils.equals(item, "|")) {
                    info.setTextColor(mContext.resources.getColor(R.color.gray_999))
                } else {
                    info.setTextColor(mContext.resources.getColor(R.color.white))
                }
            }
        }
        holder.tradeInfoList.adapter = adapter
        // Tags go in this order: type label, member, counterparty, inventory entries, memo. A "|"
        // follows each group except the memo, and a trailing one is removed further down.
        val tags = mutableListOf<String>()

        // 添加账单类型标签
        val typeName = getTypeLabel(trade)
        if (typeName.isNotEmpty()) {
            tags.add(typeName)
            tags.add("|")
        }

        if (hasMultipleMembers) {
            // The current user's own trades are tagged "我" and other members by name; a member
            // with no name adds no tag.
            if (BkApp.currUserId() == trade.memberId) {
                tags.add("我")
                tags.add("|")
            } else if (!trade.memberName.isNullOrEmpty()) {
                tags.add(trade.memberName ?: "")
                tags.add("|")
            }
        }

        // 添加交易对方标签
        if (!TextUtils.isEmpty(trade.traderName)) {
            tags.add(trade.traderName!!)
            tags.add("|")
        }

        // 添加物品标签
        val inventoryList = trade.inventoryRecordData ?: mutableListOf()
        if (inventoryList.isNotEmpty()) {
            inventoryList.forEach {
                // Each inventory entry becomes one tag made of its two parts joined with nothing
                // between them.
                tags.add(it.first + it.second)
            }
            tags.add("|")
        }
        
        // 添加备注标签
        if (!TextUtils.isEmpty(trade.memo)) {
            // Memos longer than 15 characters keep their first 15 and gain "...", so a
            // 20-character memo shows 15 characters plus the ellipsis.
            if (trade.memo!!.length > 15) {
                tags.add(trade.memo!!.substring(0, 15) + "...")
            } else {
                tags.add(trade.memo!!)
            }
        }

        // 移除最后的分隔符
        if (tags.isNotEmpty() && TextUtils.equals(tags.last(), "|")) {
            tags.removeAt(tags.lastIndex)
        }

        adapter.addData(tags)
        // 点击标签时触发整个条目的点击
        adapter.setOnItemClickListener { _, _, _ -> holder.itemView.performClick() }

        // 图片
        holder.imageLayout.setImages(trade.imageList)
        // The image strip is hidden when the list is null or empty.
        holder.imageLayout.visibility = if (trade.imageList == null || trade.imageList!!.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Only trades with billIds longer than four characters get a label, and only for types 1, 2, 4
     * and 5; every other case returns an empty string, which adds no tag.
     */
    private fun getTypeLabel(trade: TradeItemData): String {
        return if (trade.billId.length > 4) {
            when (trade.type) {
                1 -> "应收款"
                2 -> "预收款"
                4 -> "应付款"
                5 -> "预付款"
                else -> ""
            }
        } else {
            ""
        }
    }

    /**
     * Looks up the loan by the trade's typeId, which must be non-null, and passes the loan's state
     * to the detail intent.
     */
    private fun openLoan(trade: TradeItemData) {
        val loanDao = BkDb.instance.loanDao()
        loanDao.queryForLoanId(trade.typeId!!)
            .map { loan -> mActivity.startActivity(TradeOneTimeDetailActivity.createLoanIntent(trade, loan.state)) }
            .applySingleSchedulers().subscribe()
    }

    /**
     * Reads the transfer and then the names of its two accounts, passing them in outgoing then
     * incoming order as list[0] and list[1] to TransferItem.
     */
    private fun openTransfer(trade: TradeItemData) {
        val transferDao = BkDb.instance.transferDao()
        transferDao.getTransferById(trade.groupId, trade.typeId!!)
            .map { transfer ->
                val list = transferDao.getTransferAccountName(BkApp.currGroupId(), transfer.accountOutId, transfer.accountInId)
                val item = TransferItem(transfer, list[0], list[1])
                mActivity.startActivity(TransferDetailActivity.createIntent(item))
            }
            .applySingleSchedulers().subscribe()
    }

    /**
     * Tags are laid out left to right, wrapping onto new lines when a row runs out of space.
     */
    private fun createTagLayoutManager(): FlexboxLayoutManager {
        val flexboxLayoutManager = FlexboxLayoutManager(mActivity)
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        return flexboxLayoutManager
    }

    @SuppressLint("SetTextI18n")
    private fun bindTradeBackMoney(holder: TradeViewHolder, trade: TradeItemData) {
        // The refund line is hidden for type 0 or a zero amount. Otherwise types 1 and 2 show the
        // amount as it is and types 4 and 5 prefix "-", whatever the tradeType.
        if (trade.type == 0 || trade.backMoney == 0.00) {
            holder.backMoney.visibility = View.GONE
        } else {
            holder.backMoney.visibility = View.VISIBLE
            if (trade.tradeType == 0) {
                when (trade.type) {
                    2 -> {
                        holder.backMoney.text = BkUtil.formatMoney(trade.backMoney)
                    }
                    1 -> {
                        holder.backMoney.text = BkUtil.formatMoney(trade.backMoney)
                    }
                    4 -> {
                        holder.backMoney.text = "-" + BkUtil.formatMoney(trade.backMoney)
                    }
                    5 -> {
                        holder.backMoney.text = "-" + BkUtil.formatMoney(trade.backMoney)
                    }
                }
            } else {
                when (trade.type) {
                    2 -> {
                        holder.backMoney.text = BkUtil.formatMoney(trade.backMoney)
                    }
                    1 -> {
                        holder.backMoney.text = BkUtil.formatMoney(trade.backMoney)
                    }
                    4 -> {
                        holder.backMoney.text = "-" + BkUtil.formatMoney(trade.backMoney)
                    }
                    5 -> {
                        holder.backMoney.text = "-" + BkUtil.formatMoney(trade.backMoney)
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * animFlag 17 means expand and any other value collapses. A null or empty list skips the edit,
     * but the diff still runs against the existing snapshot.
     */
    private fun updateItems(datas: List<AccountListItemData>?, animFlag: Int, month: String?) {
        if (datas != null && datas.isNotEmpty()) {
            oldItems.clear()
            oldItems.addAll(items)

            var itemsIndex = 0
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val itemData = iterator.next()
                // itemsIndex is raised after next(), so it points just past the current row; a
                // header at index 3 inserts its rows from index 4.
                itemsIndex++
                if (TextUtils.equals(itemData.month, month)) {
                    // Every row of this month except the one with isGroupItem set is removed, so a
                    // collapse leaves only the header.
                    if (!itemData.isGroupItem) {
                        // 移除数据
                        iterator.remove()
                    } else if (animFlag == 17) {
                        // 展开时添加数据
                        items.addAll(itemsIndex, datas)
                        // The loop stops right after inserting, because the iterator must not be
                        // used once the list has been changed directly.
                        break
                    }
                }
            }
        }

        val diffResult = DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    // Rows are matched by id, so DiffUtil sees the change as insertions and
                    // removals around unchanged headers.
                    return oldItems[oldItemPosition].id == items[newItemPosition].id
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    // Contents are always reported unchanged, so no row is rebound by this
                    // dispatch; only insert, remove and move animations are played.
                    return true
                }

                override fun getOldListSize(): Int {
                    return oldItems.size
                }

                override fun getNewListSize(): Int {
                    return items.size
                }
            })
        diffResult.dispatchUpdatesTo(this)
    }
}
