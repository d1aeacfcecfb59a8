/*
 * Shows a checkable account list. setAccountList builds one header row followed by one row per
 * account, and selectedAccounts holds the chosen ones. Each bind reads the current selection to
 * pick the icon and captures that state in a click listener. A click changes the selection and
 * calls notifyDataSetChanged, so every row rebinds with fresh state.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.ImageView
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Account
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 用来显示用户选择账户
 */
class AccountSelListAdapter :
        BaseMultiItemQuickAdapter<AccountSelItem, BaseViewHolder>(null) {

    private val allAccounts: ArrayList<Account> = ArrayList()
    private val selectedAccounts: ArrayList<Account> = ArrayList()

    /**
     * Returns the live list, not a copy, so a caller that changes it alters the adapter's state
     * without a redraw.
     */
    fun getSelectedAccounts(): ArrayList<Account> {
        return selectedAccounts
    }

    fun setSelectedAccounts(accountList: List<Account>) {
        selectedAccounts.clear();
        selectedAccounts.addAll(accountList);
        notifyDataSetChanged()
    }

    /**
     * A null list is ignored and the previous rows stay; an empty list still yields the header row
     * alone.
     */
    fun setAccountList(accounts: List<Account>?) {
        if (accounts == null) {
            return
        }
        allAccounts.clear()
        allAccounts.addAll(accounts)

        val items: ArrayList<AccountSelItem> = ArrayList(accounts.size + 1);
        // header item first, then one item per account
        items.add(AccountSelItem(null, ItemType.ITEM_HEAD))
        for (a: Account in accounts) {
            items.add(AccountSelItem(a, ItemType.ITEM_DATA))
        }
        setNewData(items)
    }

    init {
        addItemType(ItemType.ITEM_HEAD.itemType, R.layout.item_account_sel_header)
        addItemType(ItemType.ITEM_DATA.itemType, R.layout.item_account_sel_data)
    }

    override fun convert(holder: BaseViewHolder, item: AccountSelItem) {
        when (item.type) {
            ItemType.ITEM_HEAD -> {
                updateHeaderItem(holder)
            }
            ItemType.ITEM_DATA -> {
                updateDataItem(holder, item)
            }
            else -> {
            }
        }
    }

    private fun updateHeaderItem(holder: BaseViewHolder) {
        // Compares counts only: with 3 accounts and 3 selected the header shows all selected, and
        // with 0 accounts and 0 selected it does too.
        val allSelected = selectedAccounts.size == allAccounts.size;
        holder.getView<ImageView>(R.id.select).setImageResource(if (allSelected) R.drawable.ic_all_selected else R.drawable.ic_all_unselected)
        holder.itemView.setOnClickListener({ v: View? -> toggleAllSelection(allSelected, v) })
    }

    /**
     * Uses the state captured at bind time: if all were selected it clears, otherwise it selects
     * every account and replaces any partial selection.
     */
    private fun toggleAllSelection(allSelected: Boolean, v: View?) {
        if (allSelected) {
            selectedAccounts.clear()
            notifyDataSetChanged()
        } else {
            selectedAccounts.clear()
            selectedAccounts.addAll(allAccounts)
            notifyDataSetChanged()
        }
    }

    private fun updateDataItem(holder: BaseViewHolder, item: AccountSelItem) {
        val account = item.account
        holder.setText(R.id.name, account?.name)
        // contains compares with equals, so matching depends on how Account defines equality.
        val selected = selectedAccounts.contains(account)
        holder.getView<ImageView>(R.id.select).setImageResource(if (selected) R.drawable.ic_all_selected else R.drawable.ic_all_unselected)
        holder.itemView.setOnClickListener({ v: View? -> toggleItemSelection(selected, item, v) })
    }

    private fun toggleItemSelection(selected: Boolean, item: AccountSelItem, v: View?) {
        if (selected) {
            selectedAccounts.remove(item.account);
            notifyDataSetChanged()
        } else {
            selectedAccounts.add(item.account!!)
            notifyDataSetChanged()
        }
    }
}
