/*
 * Shows loan records on a two-page pager, where page 0 is lending and page 1 is borrowing, with a
 * total for each page, a shared list and a popup that switches a page between unsettled (0) and
 * settled (1). loadLoanData queries the current group's loans with their trades, then hands the
 * map to updateTotals and then to the list adapter. mPage and mLoanStateArr hold the current page
 * and each page's chosen state. Page swipes, popup choices and event-bus events all reload with
 * those two values. Popups are built lazily per page and cached in mPwContainer.
 */
package com.belnerel.bk.page.main

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import android.graphics.drawable.BitmapDrawable
import android.util.SparseIntArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.ThemeChangedFragmentManager
import com.belnerel.bk.adapter.BasePagerAdapter
import com.belnerel.bk.adapter.LoanListAdapter
import com.belnerel.bk.adapter.LoanListItem
import com.belnerel.bk.bean.db.LoanData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.page.loan.LoanActivity
import com.belnerel.bk.page.loan.LoanDetailActivity
import com.belnerel.bk.page.loan.LoanFinishDetailActivity
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.rd.PageIndicatorView
import drawable.PopupBackgroundDrawable
import app.event.LoanEvent
import app.event.SyncDataEvent
import app.event.TradeEvent
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener
import io.reactivex.functions.Consumer
import kotlin.math.abs

/**
 * 借贷
 */
class LoanFragment : LazyFragment(), View.OnClickListener {

    /**
     * Kept so updateTotals can reach the shared state label and add button after setup.
     */
    private var mRootView: View? = null
    /**
     * Assigned only when the pager inflates page 0, so a total computed before that is silently
     * skipped by the safe call.
     */
    private var mLendTotalText: TextView? = null
    private var mBorrowTotalText: TextView? = null
    private var mLoanAdapter: LoanListAdapter? = null
    /**
     * onPageSelected maps every position other than 0 to 1, so this is only ever 0 or 1.
     */
    private var mPage = 0

    @SuppressLint("UseSparseArrays")
    private val mPwContainer: MutableMap<Int, PopupWindow> = HashMap()
    /**
     * Page to state. SparseIntArray returns 0 for a missing key, so a page that has never been
     * switched reads as unsettled.
     */
    private val mLoanStateArr = SparseIntArray()

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadLoanData(page: Int, state: Int) {
        val loanDao = BkDb.getInstance().loanDao()
        val groupId = BkApp.currGroupId()
        // The map step makes one blocking trade query per loan, so the cost grows with the number
        // of loans on the page.
        loanDao.queryLoanData(groupId, page, state)
                .map { list ->
                    val result = LinkedHashMap<LoanData, List<Trade>>(list.size)
                    for (item in list) {
                        val tradeList: List<Trade> = loanDao.queryLoanTrades(groupId, item.loanId).blockingGet()
                        result[item] = tradeList
                    }
                    return@map result
                }
                .applySingleSchedulers()
                .`as`(createScope())
                .subscribe(Consumer { result ->
                    updateTotals(page, result, state)
                    mLoanAdapter?.setItemsFromMap(result)
                }, Consumer { e ->
                    showFragmentToast("读取数据失败")
                    LogUtils.e("loadLoanData failed->", e)
                })
    }

    private fun createStatePopup(page: Int): PopupWindow {
        val popupView = LayoutInflater.from(requireActivity())
                .inflate(R.layout.layout_loan_state_popup, null)
        val w = SizeUtils.dp2px(120f)
        val h = ViewGroup.LayoutParams.WRAP_CONTENT
        // The last argument makes the popup focusable.
        val pw = PopupWindow(popupView, w, h, true)
        val bg = PopupBackgroundDrawable(resources.getColor(R.color.color_dialog_bg),
                SizeUtils.dp2px(15f),
                SizeUtils.dp2px(9f), 0.25f, Gravity.TOP, 3, 8f)
        popupView.background = bg
        bg.setOffset(SizeUtils.dp2px(16f))
        // Reloads with the unsettled state, moves the tick, closes the popup and records the
        // choice for this page. Later reloads from events or page swipes reuse that choice.
        popupView.findViewById<View>(R.id.loan_state_unsettled).setOnClickListener {
            loadLoanData(page, 0)
            popupView.findViewById<View>(R.id.loan_state_selected_unsettled).visibility = View.VISIBLE
            popupView.findViewById<View>(R.id.loan_state_selected_settled).visibility = View.GONE
            pw.dismiss()
            mLoanStateArr.put(page, 0)
        }
        popupView.findViewById<View>(R.id.loan_state_settled).setOnClickListener {
            loadLoanData(page, 1)
            popupView.findViewById<View>(R.id.loan_state_selected_unsettled).visibility = View.GONE
            popupView.findViewById<View>(R.id.loan_state_selected_settled).visibility = View.VISIBLE
            pw.dismiss()
            mLoanStateArr.put(page, 1)
        }
        pw.isTouchable = true
        pw.isOutsideTouchable = true
        // A non-null transparent background, together with outside-touchable, lets a touch outside
        // the popup dismiss it.
        pw.setBackgroundDrawable(BitmapDrawable(null as android.graphics.Bitmap?))
        return pw
    }

    private fun showStatePopup(page: Int, view: View) {
        // Reuses the cached popup for this page, or creates one and stores it on first use.
        val pw = mPwContainer[page] ?: createStatePopup(page).also { mPwContainer[page] = it }
        // Dims the activity to 0.7 while the popup is open. The dismiss listener, replaced on
        // every show, restores full alpha.
        BkUtil.setBackgroundAlpha(requireActivity(), 0.7f)
        pw.showAsDropDown(view, 0, SizeUtils.dp2px(1f))
        pw.setOnDismissListener {
            BkUtil.setBackgroundAlpha(requireActivity(), 1f)
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * Unsettled totals are summed from trades only: types "7" and "13" add and "8" subtracts, and
     * other types are ignored. Example: 7:500, 8:200 and 13:20 give 320. Settled totals add each
     * loan's own money plus its "13" trades.
     */
    private fun updateTotals(page: Int, result: HashMap<LoanData, List<Trade>>, state: Int) {
        var total = 0.0
        if (state == 0) {
            result.values.forEach { tradeList ->
                tradeList.forEach { trade ->
                    when {
                        trade.billTypeId == "7" -> total += trade.money
                        trade.billTypeId == "8" -> total -= trade.money
                        trade.billTypeId == "13" -> total += trade.money
                    }
                }
            }
        } else {
            result.forEach { (data, tradeList) ->
                total += data.money
                tradeList.forEach { trade ->
                    if (trade.billTypeId == "13") {
                        total += trade.money
                    }
                }
            }
        }
        // The absolute value is shown, so a running total of -200 displays as 200.
        if (page == 0) {
            mLendTotalText?.text = BkUtil.formatMoney(abs(total))
            // The state label and add button live in the root view, not in a page, so whichever
            // page loaded last sets their text.
            mRootView?.findViewById<TextView>(R.id.loan_state_desc)?.text = if (state == 1) {
                "已结清"
            } else {
                "未结清"
            }
            mRootView?.findViewById<TextView>(R.id.add_loan)?.text = "借出"
        } else {
            mBorrowTotalText?.text = BkUtil.formatMoney(abs(total))
            mRootView?.findViewById<TextView>(R.id.loan_state_desc)?.text = if (state == 1) {
                "已结清"
            } else {
                "未结清"
            }
            mRootView?.findViewById<TextView>(R.id.add_loan)?.text = "借入"
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_main_loan
    }

    @SuppressLint("AutoDispose", "CheckResult")
    override fun initListeners() {
        super.initListeners()
        // Any loan, trade or sync event reloads the visible page with its stored state.
        BkApp.eventBus.observeEvents()
                .`as`(this.createScope())
                .subscribe(Consumer {
                    when (it) {
                        is LoanEvent -> loadLoanData(mPage, mLoanStateArr[mPage])
                        is TradeEvent -> loadLoanData(mPage, mLoanStateArr[mPage])
                        is SyncDataEvent -> loadLoanData(mPage, mLoanStateArr[mPage])
                    }
                })
    }

    override fun onRootViewCreated(rootView: View) {
        mRootView = rootView

        val loanPager = rootView.findViewById<ViewPager>(R.id.loan_pager)
        // A limit of 2 keeps both pages alive, so the two total TextViews stay valid once
        // inflated.
        loanPager.offscreenPageLimit = 2
        loanPager.addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                rootView.findViewById<PageIndicatorView>(R.id.page_indicator).selection = position
                // Records the page first because loadLoanData and the add button both read mPage.
                mPage = if (position == 0) 0 else 1
                loadLoanData(mPage, mLoanStateArr[mPage])
            }
        })
        // init pager adapter
        val pagerAdapter = object : BasePagerAdapter() {
            // Each page inflates its own layout and publishes its total view to the matching
            // field.
            override fun instantiateItem(container: ViewGroup, position: Int): View {
                val layoutRes = if (position == 0) {
                    R.layout.pager_loan_lend
                } else {
                    R.layout.pager_loan_borrow
                }
                val pageView = LayoutInflater.from(requireActivity()).inflate(layoutRes, null)
                if (position == 0) mLendTotalText = pageView.findViewById(R.id.lend_total)
                if (position == 1) mBorrowTotalText = pageView.findViewById(R.id.borrow_total)
                container.addView(pageView)

                return pageView
            }
        }
        loanPager.adapter = pagerAdapter
        loanPager.currentItem = 0
        pagerAdapter.notifyDataSetChanged()

        // init list
        mLoanAdapter = LoanListAdapter(R.layout.item_loan_list)
        mLoanAdapter?.setEmptyView(R.layout.empty_data_view_content, rootView.findViewById(R.id.loan_list))
        rootView.findViewById<RecyclerView>(R.id.loan_list).adapter = mLoanAdapter
        // Loans in state 1 open the finished-detail screen, and all other states open the regular
        // detail screen.
        mLoanAdapter?.setOnItemClickListener { adapter, v, position ->
            val item = mLoanAdapter?.getItem(position) as LoanListItem?
            item ?: return@setOnItemClickListener
            if (item.loanData.state == 1) {
                startActivity(LoanFinishDetailActivity.createIntent(item.loanData))
            } else {
                startActivity(LoanDetailActivity.createIntent(item.loanData))
            }
        }
        rootView.findViewById<LinearLayout?>(R.id.loan_state_layout)?.setOnClickListener(this)
        rootView.findViewById<TextView?>(R.id.add_loan)?.setOnClickListener(this)

        // When this key is flagged as changed, the data is reloaded right away and the flag is
        // cleared so the next creation skips the reload.
        ThemeChangedFragmentManager.let { manager ->
            if (manager.isFragmentChanged("FundLoanFragment")) {
                loadData()
                manager.markFragmentUnchanged("FundLoanFragment")
            }
        }
    }

    override fun loadData() {
        // Always loads the lend page as unsettled, whatever mPage or mLoanStateArr currently hold.
        loadLoanData(0, 0)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.add_loan -> {
                // When BkApp.currGroupMemberCantBk() is true, the tip is shown and the add screen
                // is not opened.
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(requireActivity())
                    return
                }

                // Passes the current page so the add screen knows whether a lend or a borrow is
                // being added.
                startActivity(LoanActivity.createAddIntent(
                        mPage))
            }
            R.id.loan_state_layout -> showStatePopup(mPage, v)
        }
    }
}
