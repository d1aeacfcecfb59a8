/*
 * Shows a flat list of trades, each wrapped with a date and an account that can be set per row or
 * for every row at once. loadTrades wraps each trade with one shared date, records whether the
 * account picker is shown and whether the current group has more than one member, and replaces the
 * list. convert binds a full row. The update methods change the wrapped items and notify with a
 * DatePayload or AccountPayload, so convertPayloads rewrites only the picker text. Taps on the
 * date and account pickers are registered as child clicks for the adapter's child click listener.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import com.blankj.utilcode.util.SizeUtils
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.RpTradeSettlementListData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.view.BkImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class RpTradeSettleListAdapter(layoutResId: Int) : BaseQuickAdapter<RpTradeSettlementListData<TradeItemData>, BaseViewHolder>(
    layoutResId,
    null
) {

    /**
     * Read by convert to show or hide the account picker; it changes only when loadTrades gets a
     * non-empty list.
     */
    private var showAccount = false
    /**
     * True when the current group has more than one member; member names are shown only then.
     */
    private var hasMultiMembers = false

    fun updateAccount(accountId: String, accountName: String) {
        data.forEach {
            it.accountId = accountId
            it.accountName = accountName
        }
        // The payload makes convertPayloads refresh just the account text instead of rebinding the
        // whole row.
        notifyItemRangeChanged(0, itemCount, AccountPayload())
    }

    fun updateDate(date: String) {
        data.forEach {
            it.date = date
        }
        notifyItemRangeChanged(0, itemCount, DatePayload())
    }

    fun updateAccountAt(index: Int, accountId: String, accountName: String) {
        // Out-of-range indexes and null entries are ignored without notifying.
        if (index < 0 || index >= data.size) return
        val item = data[index] ?: return
        item.accountId = accountId
        item.accountName = accountName
        notifyItemChanged(index, AccountPayload())
    }

    fun updateDateAt(index: Int, date: String) {
        if (index < 0 || index >= data.size) return
        val item = data[index] ?: return
        item.date = date
        notifyItemChanged(index, DatePayload())
    }

    /**
     *  加载交易数据
     */
    fun loadTrades(list: List<TradeItemData>?, date: String, accountVisible: Boolean) {
        // A null or empty list leaves the current rows and both flags untouched.
        if (!list.isNullOrEmpty()) {
            showAccount = accountVisible

            val sectionList = arrayListOf<RpTradeSettlementListData<TradeItemData>>()
            list.forEach {
                sectionList.add(
                    RpTradeSettlementListData(
                        data = it, date = date
                    )
                )
            }

            //  判断当前组是否有多个成员
            val currGroupId = BkApp.currGroupId()
            // Queried once per load rather than per row; a group with 0 or 1 member hides the
            // member label on every row.
            hasMultiMembers =
                BkDb.getInstance().groupMemberNewDao().getGroupMemberList(currGroupId).size > 1
            setNewData(sectionList)
        }

    }

    override fun convert(holder: BaseViewHolder, item: RpTradeSettlementListData<TradeItemData>) {
        // Rows are only built by loadTrades, which always sets data, so the non-null assertion
        // holds for them.
        val data = item.data!!

        holder.getView<BkImageView>(R.id.bivCommon).setImageState(
            BkImageView.ImageStateBuilder()
                .setColor(data.color)
                .setIcon(data.icon)
        )
        holder.setText(R.id.tvName, data.name)
        // tradeType 0 shows the amount as stored and any other value negates it: money 12.5 with
        // tradeType 1 is formatted from -12.5.
        holder.getView<TextView>(R.id.tvMoney).text =
            BkUtil.formatMoney(if (data.tradeType == 0) data.money else -data.money)
        bindBackMoney(holder, data)
        holder.setText(R.id.tvDate, data.date)
        val currUserId = BkApp.currUserId()
        // The current user's own trades show "我" instead of the member name.
        holder.setText(
            R.id.tvMember, if (currUserId == data.memberId) {
                "我"
            } else {
                data.memberName
            }
        )
        val hasMember = !TextUtils.isEmpty(data.memberName) && hasMultiMembers
        val hasMemo = !TextUtils.isEmpty(data.memo)
        holder.getView<View>(R.id.tvMember).visibility = if (hasMember) View.VISIBLE else View.GONE
        // The separator appears only when both the member label and the memo are visible.
        holder.getView<View>(R.id.vSep).visibility =
            if (hasMember && hasMemo) View.VISIBLE else View.GONE
        holder.setText(R.id.tvMemo, data.memo)
        holder.getView<View>(R.id.tvMemo).visibility = if (hasMemo) View.VISIBLE else View.GONE

        holder.getView<TextView>(R.id.tvSelDate).text = item.date
        // A null account name shows a placeholder label.
        holder.getView<TextView>(R.id.tvSelAccount).text = item.accountName ?: "账户"
        holder.addOnClickListener(R.id.tvSelDate, R.id.tvSelAccount)
        holder.getView<View>(R.id.tvSelAccount).visibility = if (showAccount) View.VISIBLE else View.GONE
    }

    override fun convertPayloads(
        holder: BaseViewHolder,
        item: RpTradeSettlementListData<TradeItemData>,
        payloads: MutableList<Any>
    ) {
        // Empty payloads mean a full rebind. Only the first payload is checked, and a date or
        // account payload touches only its picker text.
        if (payloads.isEmpty()) {
            convert(holder, item)
            return
        }
        if (payloads[0] is DatePayload) {
            holder.getView<TextView>(R.id.tvSelDate).text = item.date
            return
        }
        if (payloads[0] is AccountPayload) {
            holder.getView<TextView>(R.id.tvSelAccount).text = item.accountName ?: "结清账户"
            return
        }

    }

    /**
     * Marker types: a new instance is sent with each notify, and convertPayloads tells them apart
     * by type alone.
     */
    inner class DatePayload
    inner class AccountPayload

    @SuppressLint("SetTextI18n")
    private fun bindBackMoney(holder: BaseViewHolder, data: TradeItemData) {
        val tvBackMoney = holder.getView<TextView>(R.id.tvBackMoney)
        val ivBack = holder.getView<ImageView>(R.id.ivBackMoney)
        // Returned money is shown only when the trade has a non-zero type and a non-zero amount;
        // otherwise both views are hidden.
        if (data.type != 0 && data.backMoney != 0.0) {
            tvBackMoney.visibility = View.VISIBLE
            ivBack.visibility = View.VISIBLE

            val params = ivBack.layoutParams as ConstraintLayout.LayoutParams
            // Rows are recycled and the margin is overwritten below, so the layout's first margin
            // is cached in the image's tag on first bind and restored for trades whose tradeType
            // is not 1.
            val defaultMargin = ivBack.getTag(R.id.ivBackMoney) as? Int
                ?: params.leftMargin.also { ivBack.setTag(R.id.ivBackMoney, it) }
            if (data.tradeType == 1) {
                // 4dp 换算为像素
                params.leftMargin = SizeUtils.dp2px(4.0f)
            } else {
                params.leftMargin = defaultMargin
            }
            ivBack.layoutParams = params

            // Types 1 and 2 show the amount as is; types 4 and 5 put a minus sign before it.
            when (data.type) {
                1 -> tvBackMoney.text =
                    BkUtil.formatMoney(data.backMoney)
                2 -> tvBackMoney.text =
                    BkUtil.formatMoney(data.backMoney)
                4 -> tvBackMoney.text =
                    "-" + BkUtil.formatMoney(data.backMoney)
                5 -> tvBackMoney.text =
                    "-" + BkUtil.formatMoney(data.backMoney)
            }
        } else {
            tvBackMoney.visibility = View.GONE
            ivBack.visibility = View.GONE
        }
    }
}
