/*
 * Shows the current group's accounts with their balances and a total, and lets the user reorder
 * them by drag, choose through a popup which accounts count, and open the add, transfer or detail
 * screens. Account rows come from the local database; if the group has none, a default set is
 * requested from the server and stored. Every load path ends in refreshAccountMoney, which queries
 * balances for the ids in selectedAccounts and feeds both the total label and the list. Bus events
 * trigger either a balance refresh or a full reload, and ending a drag saves the new order to the
 * server and the database.
 */
package com.belnerel.bk.page.main

import drawable.PopupBackgroundDrawable
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.AccountChangedEvent
import app.event.LoanEvent
import app.event.SyncDataEvent
import app.event.TradeBatchEvent
import app.event.TradeDeleteEvent
import app.event.TradeEditEvent
import app.event.TradeEvent
import app.event.TradeUpdateEvent
import app.event.TransferEvent
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.ThemeChangedFragmentManager
import com.belnerel.bk.adapter.AccountListAdapter
import com.belnerel.bk.adapter.AccountSelListAdapter
import com.belnerel.bk.bean.db.AccountItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.page.account.AccountActivity
import com.belnerel.bk.page.account.AccountDetailActivity
import com.belnerel.bk.page.account.TransferActivity
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import io.reactivex.Single
import io.reactivex.SingleEmitter
import kotlinx.android.synthetic.main.fragment_account_list_2.view.*
import decoration.SpacingItemDecoration

class AccountListFragment : LazyFragment(), View.OnClickListener {

    /**
     * Kept so later callbacks, such as the popup dismiss and balance results, can find the total
     * and description labels; it is null until onRootViewCreated runs.
     */
    private var rootView: View? = null
    private var accountListAdapter: AccountListAdapter? = null
    /**
     * All accounts of the current group, as last read from the database or returned by the
     * default-account call; the selector lists these, and their count decides the selector label.
     */
    private var accounts: List<Account>? = null
    /**
     * Built on the first open and then reused, so its height depends on the account count at that
     * first open.
     */
    private var popupWindow: PopupWindow? = null
    private var accountSelAdapter: AccountSelListAdapter? = null
    /**
     * Accounts whose balances are queried and summed. Empty means no selection exists yet, and
     * loadAccounts then selects every account.
     */
    private val selectedAccounts = ArrayList<Account>()

    /**
     * A false result is only ignored here, because the failing branch of the save already shows
     * the server's message.
     */
    private fun onSaveOrderResult(b: Boolean) {
        if (b) {
            LogUtils.d("saveAccountOrder success")
        }
    }

    private fun onSaveOrderError(e: Throwable) {
        LogUtils.e("saveAccountOrder failed->",e)
    }

    /**
     * The subscription is bound to createScope, so it ends with the fragment's scope; every event
     * goes through onEvent.
     */
    override fun initListeners() {
        BkApp.eventBus.observeEvents().`as`(createScope())
            .subscribe { this.onEvent(it) }
    }

    /**
     * Wires the list: drag to reorder with swipe turned off, an empty view, a footer that opens
     * the add-account screen and item clicks to the detail screen, plus clicks on the selector and
     * transfer buttons.
     */
    override fun onRootViewCreated(rootView: View) {
        super.onRootViewCreated(rootView)
        this.rootView = rootView
        accountListAdapter = AccountListAdapter(R.layout.item_account_list_2)
        rootView.account_list.adapter = accountListAdapter
        rootView.account_list.setHasFixedSize(true)
        // The callback moves items inside the adapter, and enableDragItem needs this same
        // touchHelper for drags to start.
        val callback = ItemDragAndSwipeCallback(accountListAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(rootView.account_list)
        accountListAdapter!!.enableDragItem(touchHelper)
        accountListAdapter!!.disableSwipeItem()
        accountListAdapter!!.setEmptyView(R.layout.item_last_account_empty,rootView.account_list)
        accountListAdapter!!.emptyView?.setOnClickListener { onEmptyViewClick(it) }
        val footView = LayoutInflater.from(this.requireContext()).inflate(
            R.layout.item_last_account_footer2, null
        )
        footView.setOnClickListener { onAddAccountClick(it) }
        accountListAdapter!!.addFooterView(footView)
        // The footer layout exists only after addFooterView. Its inner frame gets 5dp top and
        // bottom margins, and the cast requires the frame's parent to be a LinearLayout.
        val fl = accountListAdapter!!.footerLayout!!.findViewById<FrameLayout>(R.id.fragment_layout)!!
        var params = fl.layoutParams as LinearLayout.LayoutParams
        params.topMargin = SizeUtils.dp2px(5f)
        params.bottomMargin = SizeUtils.dp2px(5f)
        fl.layoutParams = params
        accountListAdapter!!.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>?, view: View, position: Int -> onAccountItemClick(adapter, view, position) }
        accountListAdapter!!.setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {}
            override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {}
            // Only the drop saves, using the adapter data already in its new order, so one drag
            // makes one save however many steps it moved.
            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                val data = accountListAdapter?.data ?: return
                this@AccountListFragment.saveAccountOrder(data)
            }
        })
        rootView.account_layout.setOnClickListener(this)
        rootView.add_transfer.setOnClickListener(this)
        val themeChangedFragmentManager = ThemeChangedFragmentManager
        // When this key is flagged as changed, data is reloaded at once and the flag is cleared,
        // so the next check does not reload again.
        if (themeChangedFragmentManager.isFragmentChanged("FundAccountFragment")) {
            loadData()
            themeChangedFragmentManager.markFragmentUnchanged("FundAccountFragment")
        }
    }

    override fun loadData() {
        this.loadAccounts()
    }

    /**
     * Shows a dropdown of all accounts with the current selection checked; the new selection is
     * read back only when the popup is dismissed.
     */
    private fun showAccountSelector(anchorView: View) {
        if (this.popupWindow == null) {
            val popupView = LayoutInflater.from(requireActivity()).inflate(R.layout.pw_account_selector, null)
            val recyclerView = popupView.findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            accountSelAdapter = AccountSelListAdapter()
            recyclerView.adapter = accountSelAdapter
            val decoration = SpacingItemDecoration()
            decoration.setDefaults()
            decoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
            recyclerView.addItemDecoration(decoration)
            // More than six accounts gives a fixed height of 255dp so the list scrolls; six or
            // fewer wrap their content. For example, 7 accounts give a 180dp by 255dp popup.
            if (this.accounts!!.size > 6) {
                popupWindow = PopupWindow(popupView,SizeUtils.dp2px(180f),SizeUtils.dp2px(255f),true)
            } else {
                popupWindow = PopupWindow(popupView,SizeUtils.dp2px(180f),WRAP_CONTENT,true)
            }
            val shadowDrawable = PopupBackgroundDrawable(
                resources.getColor(R.color.black),
                SizeUtils.dp2px(15f),
                SizeUtils.dp2px(9f),
                0.25f,
                48,
                3,
                8f
            )
            shadowDrawable.setOffset(SizeUtils.dp2px(16f))
            popupView.background = shadowDrawable
            // Touches outside the popup dismiss it; the transparent ColorDrawable is set along
            // with this.
            popupWindow!!.isTouchable = true
            popupWindow!!.isOutsideTouchable = true
            popupWindow!!.setBackgroundDrawable(ColorDrawable(0))
        }
        // The lists are pushed on every open, so accounts loaded after the popup was built still
        // show.
        accountSelAdapter!!.setAccountList(this.accounts)
        accountSelAdapter!!.setSelectedAccounts(this.selectedAccounts)
        // Dims the activity to 0.7 alpha while the popup is shown; onAccountSelectorDismiss
        // restores it to 1.0.
        BkUtil.setBackgroundAlpha(requireActivity(), 0.7f)
        popupWindow!!.showAsDropDown(anchorView, 0, SizeUtils.dp2px(1f))
        popupWindow!!.setOnDismissListener { onAccountSelectorDismiss() }
    }

    /**
     * Applies the popup's selection. An empty selection is rejected with a toast, and the previous
     * selectedAccounts stays in force.
     */
    private fun onAccountSelectorDismiss() {
        BkUtil.setBackgroundAlpha(requireActivity(), 1.0f)
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val selected = accountSelAdapter?.getSelectedAccounts()
        if (selected == null || selected.isEmpty()) {
            showFragmentToast("请至少选择一个账户")
            return
        }
        this.selectedAccounts.clear()
        this.selectedAccounts.addAll(selected)
        // When every account is selected, the label shows the all-accounts text; otherwise it
        // shows the count plus a suffix, so 3 of 5 shows the number 3.
        val flag = selectedAccounts.size == accounts!!.size
        rootView?.findViewById<TextView>(R.id.account_desc)?.text = if (flag) "全部账户" else selectedAccounts.size.toString() + "个账户"
        this.refreshAccountMoney()
    }

    /**
     * There are three paths. With no selection, it reads all accounts of the group and selects
     * them all, or fetches defaults if there are none. With a selection and an existing selector,
     * it rereads the selector's choice. With a selection but no selector yet, it does nothing.
     */
    private fun loadAccounts() {
        if (this.selectedAccounts.isEmpty()) {
            accounts = BkDb.getInstance().accountDao()
                .getAllAccount(BkApp.currGroupId())
            // An empty result means the group has no accounts yet, so defaults are requested
            // instead of querying balances.
            if (accounts.isNullOrEmpty()) {
                this.requireDefaultAccount()
            } else {
                this.selectedAccounts.clear()
                this.selectedAccounts.addAll(accounts!!)
                this.refreshAccountMoney()
            }
        } else if (accountSelAdapter != null) {
            this.selectedAccounts.clear()
            this.selectedAccounts.addAll(accountSelAdapter!!.getSelectedAccounts())
            refreshAccountMoney()
        }
    }

    /**
     * Queries balances only for the selected ids. The result is delivered through the scope from
     * createScope.
     */
    private fun refreshAccountMoney() {
        BkDb.getInstance().accountDao().getAccountListMoney(BkApp.currGroupId(), selectedAccounts.map { it.accountId}).applySingleSchedulers()
            .`as`(this.createScope())
            .subscribe({ it ->
                this.onMoneyLoaded(it)
            }, {
                    error -> this.onMoneyLoadError(error)
            })
    }

    /**
     * The same list drives both the total and the rows, so the list shows only the selected
     * accounts.
     */
    private fun onMoneyLoaded(list :List<AccountItem>) {
        this.updateTotalMoney(list)
        accountListAdapter?.setItems(list)
    }

    private fun onMoneyLoadError(e: Throwable) {
        showFragmentToast("读取失败")
        LogUtils.e("loadAccountData failed->",e)
    }

    /**
     * When offline, it shows a toast and skips the request; nothing here retries it later.
     */
    private fun requireDefaultAccount() {
        if (!NetworkUtils.isConnected()) {
            showFragmentToast("请检查网络连接")
            return
        }
        // onDefaultAccountGenerated stores the accounts and fills selectedAccounts before
        // onDefaultAccountResult runs, so the following balance query already uses the new ids.
        BkApp.apiService.generateDefAccount(BkApp.currGroupId(), BkApp.currUserId())
            .map(this::onDefaultAccountGenerated).applySingleSchedulers()
            .`as`(this.createScope())
            .subscribe({ it ->
                this.onDefaultAccountResult(it)
            }, { error -> this.onDefaultAccountError(error)})
    }

    /**
     * Returns empty when the server reports failure or sends no data. Otherwise it inserts the
     * accounts, makes them both the full list and the selection, and wraps them.
     */
    private fun onDefaultAccountGenerated(result: ApiResult<List<Account>>): OptionalValue<List<Account>> {
        var u = OptionalValue.empty<List<Account>>()
        if (result.isResultOk) {
            val list = result.data ?: return u
            BkDb.getInstance().accountDao().insert(list)
            accounts = list
            selectedAccounts.clear()
            selectedAccounts.addAll(list)
            u = OptionalValue.of(list)
        }
        return u
    }

    /**
     * Only a present value leads to a balance query; an empty one leaves the screen unchanged,
     * with no message.
     */
    private fun onDefaultAccountResult(u: OptionalValue<List<Account>>) {
        if (u.isPresent()) {
            this.refreshAccountMoney()
        }
    }

    private fun onDefaultAccountError(e: Throwable) {
        showFragmentToast("读取失败")
        LogUtils.e("requireDefAccount failed->",e)
    }

    /**
     * Sums accountMoney as a Double over the rows, so 10.5 and 20.25 give 30.75, which
     * BkUtil.formatMoney renders. An empty list gives 0.0.
     */
    private fun updateTotalMoney(list: List<AccountItem>) {
        var money = 0.0
        list.forEach {
            money += it.accountMoney
        }
        rootView?.findViewById<TextView>(R.id.total_left_money)?.text = BkUtil.formatMoney(money)
    }

    /**
     * Wraps the blocking save in a Single, so it runs on the schedulers from applySingleSchedulers
     * and is tied to the fragment's scope.
     */
    private fun saveAccountOrder(list: List<AccountItem>) {
        val m = Single.create<Boolean> {
            this.saveOrderInBackground(
                list,
                it
            )
        }
        m.applySingleSchedulers()
            .`as`(this.createScope())
            .subscribe({ this.onSaveOrderResult(it) }, { this.onSaveOrderError(it) })
    }

    /**
     * Sets orderNum by list position, starting at 0: rows shown as B, A, C get B=0, A=1 and C=2.
     * Each account is reread from the database so the full record is sent. If an id is missing,
     * the exception thrown inside Single.create reaches onSaveOrderError.
     */
    private fun saveOrderInBackground(accountItems: List<AccountItem>, emitter: SingleEmitter<Boolean>) {
        val db = BkDb.getInstance()
        val dao = db.accountDao()
        var index = 0
        val accounts = ArrayList<Account>()
        accountItems.forEach {
            val dbAccount = dao.getAccountById(BkApp.currGroupId(), it.accountId)!!
            dbAccount.orderNum = index++
            accounts.add(dbAccount)
        }
        // blockingGet waits for the server on the current thread; any error it throws also ends in
        // onSaveOrderError.
        val result =
            BkApp.apiService.saveAccountOrder(accounts).blockingGet() as ApiResult<List<Account>>
        if (result.isResultOk) {
            val accountList = result.data
            if (accountList != null) {
                // The database is updated from the accounts the server returns, not the locally
                // numbered ones, so the stored order changes only after the server accepts it.
                dao.update(accountList)
            }
            emitter.onSuccess(true)
        } else {
            // A server refusal still emits false rather than an error, so onSaveOrderError sees
            // only thrown exceptions.
            showFragmentToast(result.desc)
            emitter.onSuccess(false)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.account_layout -> this.showAccountSelector(v)
            R.id.add_transfer -> {
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(requireActivity())
                } else {
                    val intent = TransferActivity.newAddIntent()
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Events that can change amounts only refresh balances. An account change, or a sync with
     * state 1, clears the selection first, so loadAccounts rereads every account and selects them
     * all. Other sync states and unknown events are ignored.
     */
    private fun onEvent(event: Any?) {
        if (event is TradeEvent) {
            this.refreshAccountMoney()
        } else if (event is AccountChangedEvent) {
            selectedAccounts.clear()
            loadAccounts()
        } else if (event is TransferEvent) {
            this.refreshAccountMoney()
        } else if (event is SyncDataEvent) {
            if (event.syncState == 1) {
                selectedAccounts.clear()
                loadAccounts()
            }
        } else if (event is LoanEvent) {
            this.refreshAccountMoney()
        } else if (event is TradeEditEvent) {
            this.refreshAccountMoney()
        } else if (event is TradeUpdateEvent) {
            this.refreshAccountMoney()
        } else if (event is TradeDeleteEvent) {
            this.refreshAccountMoney()
        } else if (event is TradeBatchEvent) {
            this.refreshAccountMoney()
        }
    }

    // Empty listener: the empty view only consumes clicks
    private fun onEmptyViewClick(view: View) {
    }

    /**
     * Same permission check as the transfer button: members who fail it get a tip instead of the
     * add-account screen.
     */
    private fun onAddAccountClick(view: View) {
        if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(requireActivity())
        } else {
            val addAccount = AccountActivity.createIntent()
            startActivity(addAccount)
        }
    }

    /**
     * If the adapter has no item at this position, it returns without navigating.
     */
    private fun onAccountItemClick(adapter: BaseQuickAdapter<*, *>?, view: View, i: Int) {
        val data = accountListAdapter?.getItem(i) as AccountItem? ?: return
        val intent = AccountDetailActivity.createIntent(data.accountId)
        startActivity(intent)
    }

    /**
     * The synthetic account_list, account_layout and add_transfer views used above come from this
     * layout.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_account_list_2
    }
}
