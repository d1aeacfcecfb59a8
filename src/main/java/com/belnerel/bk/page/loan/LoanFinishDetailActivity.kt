/*
 * Shows one loan's detail screen: it reads a LoanData from the launch intent, lists the loan's
 * trades under a header of totals, and lets the user delete the loan. onCreate must read the
 * intent before loadTradeList runs, because that method and bindHeaderData dereference loanData
 * with !!. Trades load from the local database through an Rx chain and fill the header and the
 * adapter together. Any TradeEvent on the app event bus reloads them. Deletion passes through a
 * confirm dialog, a network check, the remote API and then the local database; on success it posts
 * a LoanEvent and closes the screen.
 */
package com.belnerel.bk.page.loan

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.LoanTradeListAdapter
import com.belnerel.bk.bean.db.LoanData
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import app.dialog.VerifyCodeDialog
import app.event.LoanEvent
import app.event.TradeEvent
import java.util.ArrayList
import io.reactivex.Flowable

class LoanFinishDetailActivity : BaseActivity() {

  companion object {
    /**
     * The loan travels as a Parcelable extra under "PARAM_LOAN_DATA", the same key
     * loadLoanFromIntent reads, so the two keys must stay equal.
     */
    fun createIntent(loanData: LoanData): Intent {
      val intent = Intent(BkApp.appContext, LoanFinishDetailActivity::class.java)
      intent.putExtra("PARAM_LOAN_DATA", loanData)
      return intent
    }
  }

  private var loanData: LoanData? = null
  private var tradeListAdapter: LoanTradeListAdapter? = null
  /**
   * Holds the most recently loaded list; each reload replaces it as a whole.
   */
  private var tradeItems: List<TradeItemData> = ArrayList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_loan_finish_detail)
    loadLoanFromIntent(intent)
    initViews()
    loadTradeList()
    subscribeRefreshEvents()
  }

  private fun loadLoanFromIntent(intent: Intent) {
    // If the extra is missing this stays null, and the later !! dereferences throw.
    loanData = intent.getParcelableExtra("PARAM_LOAN_DATA")
  }

  private fun initViews() {
    val rootView = findViewById<RelativeLayout>(R.id.toolbar)
    setupToolbar(rootView)
    setToolbarColor(R.color.c_loan)

    ToolbarHelper.apply {
      setTitleText("详情")
      showRightText("删除")
      // Visitors get a login prompt and members who can't keep books get a tip; only other users
      // reach the delete dialog.
      setRightActionListener(object : ToolbarHelper.ClickListener {
        override fun onClick() {
          when {
            BkApp.currUser.userIsVisitor() -> BkUtil.showVisitorLoginDialog(this@LoanFinishDetailActivity)
            BkApp.currGroupMemberCantBk() -> BkUtil.showMemberCantBkTip(this@LoanFinishDetailActivity)
            else -> onDeleteClicked()
          }
        }
      })
    }

    tradeListAdapter = LoanTradeListAdapter()
    val headView = LayoutInflater.from(this).inflate(R.layout.head_loan_list, null)
    // The header is added empty here; bindHeaderData fills it through headerLayout after each
    // load.
    tradeListAdapter?.addHeaderView(headView)

    findViewById<RecyclerView>(R.id.trade_list).run {
      adapter = tradeListAdapter
    }
    tradeListAdapter?.setOnItemClickListener { _, _, position ->
      onTradeItemClicked(position)
    }
  }

  /**
   * Type 0 means money lent out; any other type, or a null loanData, gets the borrowed-money
   * labels.
   */
  private fun isLoanOut(): Boolean = loanData != null && loanData?.type == 0

  @SuppressLint("SetTextI18n")
  private fun bindHeaderData(tradeItems: List<TradeItemData>) {
    val headerView = tradeListAdapter?.headerLayout ?: return
    headerView.run {
      findViewById<TextView>(R.id.loan_money_desc).text = if (isLoanOut()) "借出款" else "借入款"
      findViewById<TextView>(R.id.loan_interest_desc).text = if (isLoanOut()) "利息收入" else "利息支出"

      // Any rateType other than 0, 1 or 2, null included, throws IllegalArgumentException.
      findViewById<TextView>(R.id.rate_desc).text = when (loanData?.rateType) {
        0 -> "日利率"
        1 -> "月利率"
        2 -> "年利率"
        else -> throw IllegalArgumentException("unKnown rateType")
      }
      findViewById<TextView>(R.id.start_time_desc).text = if (isLoanOut()) "借出时间" else "借入时间"
      findViewById<TextView>(R.id.end_time_desc).text = "结清时间"

      // bill "9" counts toward the interest, "7" and "13" toward the loan amount
      var interest = 0.0
      var loanMoney = 0.0
      // Example: bills "7" at 1000, "13" at 200, "9" at 50 and "8" at 1200 give loanMoney 1200 and
      // interest 50; "8" and unlisted bills add to neither total.
      tradeItems.forEach {
        when (it.billId) {
          "8" -> {
          }
          "9" -> interest += it.money
          "7", "13" -> loanMoney += it.money
        }
      }
      findViewById<TextView>(R.id.loan_money).text = BkUtil.formatMoney(loanMoney)
      findViewById<TextView>(R.id.loan_interest).text = BkUtil.formatMoney(interest)

      findViewById<TextView>(R.id.person).text = loanData!!.traderName
      // An empty or null rate hides both the interest row and the rate row; otherwise a rate such
      // as "3.5" shows as "3.5%".
      if (TextUtils.isEmpty(loanData?.rate)) {
        findViewById<LinearLayout>(R.id.loan_interest_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.rate_layout).visibility = View.GONE
      } else {
        findViewById<LinearLayout>(R.id.loan_interest_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.rate_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.rate).text = "${loanData!!.rate}%"
      }
      findViewById<TextView>(R.id.start_time).text = loanData!!.startTime
      findViewById<TextView>(R.id.end_time).text = loanData!!.endTime
      // A null time hides the term row; otherwise timeType picks the unit, so time 30 with
      // timeType 0 reads "30天", and any other timeType throws.
      if (loanData?.time == null) {
        findViewById<LinearLayout>(R.id.time_layout).visibility = View.GONE
      } else {
        findViewById<LinearLayout>(R.id.time_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.time).text = when (loanData?.timeType) {
          0 -> "${loanData!!.time}天"
          1 -> "${loanData!!.time}月"
          2 -> "${loanData!!.time}年"
          else -> throw IllegalArgumentException("unKnown rateType")
        }
      }
      if (TextUtils.isEmpty(loanData?.memo)) {
        findViewById<LinearLayout>(R.id.memo_layout).visibility = View.GONE
      } else {
        findViewById<LinearLayout>(R.id.memo_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.memo).text = loanData?.memo
      }
      // The settled stamp shows only when state is 1.
      findViewById<ImageView>(R.id.ic_jieqing).visibility = if (loanData?.state == 1) View.VISIBLE else View.GONE
    }
  }

  private fun loadTradeList() {
    // Queries this loan's trades in the current group with the constant 8, then attaches each
    // item's images with a blockingGet inside map, so that lookup runs on whatever scheduler
    // applySingleSchedulers sets for the chain.
    BkDb.instance.loanDao().queryLoanTradeTradeItemDatas(
        BkApp.currGroupId(),
        8,
        loanData!!.loanId
    )
        .toFlowable()
        .flatMap { tradeItemDataList -> Flowable.fromIterable(tradeItemDataList) }
        .map { tid ->
          tid.imageList = BkDb.instance.imageDao().getImageByForeignId(tid.tradeId).blockingGet()
          tid
        }
        .toList()
        .applySingleSchedulers()
        .`as`(autoDisposeScope())
        .subscribe({ tradeItems ->
          this.tradeItems = tradeItems
          // The header and the adapter receive the same list, so the totals match the rows shown.
          bindHeaderData(tradeItems)
          tradeListAdapter?.setTradeItems(tradeItems)
        }, { err ->
          showActivityToast("读取失败")
          LogUtils.e("loadTradeList failed->", err)
        })
  }

  private fun onTradeItemClicked(position: Int) {
    // Only items with itemType 2 open a trade detail, which receives the item's data and the
    // loan's state; other item types do nothing.
    val loanTradeData = tradeListAdapter?.getItem(position) ?: return
    when (loanTradeData.itemType) {
      2 -> {
        startActivity(TradeOneTimeDetailActivity.createLoanIntent(loanTradeData.data!!, loanData!!.state))
      }
    }
  }

  private fun onDeleteClicked() {
    showDeleteConfirmDialog()
  }

  private fun showDeleteConfirmDialog() {
    // deleteLoan runs only when the dialog invokes its delete action.
    VerifyCodeDialog(this).apply {
      setDeleteAction { deleteLoan() }
    }.show()
  }

  private fun subscribeRefreshEvents() {
    // Any TradeEvent, such as a change made in a trade detail opened from this list, reloads the
    // list and header; other events are ignored.
    BkApp.eventBus.observeEvents()
        .`as`(autoDisposeScope())
        .subscribe { event ->
          when (event) {
            is TradeEvent -> {
              loadTradeList()
            }
          }
        }
  }

  private fun deleteLoan() {
    // When offline, returns before any request is made.
    if (!NetworkUtils.isConnected()) {
      showActivityToast("请检查网络连接")
      return
    }

    // The server deletes first; local rows are removed only when the response is ok and carries
    // data. A failed result shows the server's desc and yields empty, so the screen stays open. A
    // null loan or loanTrades throws through !! and reaches the error handler.
    BkApp.apiService.deleteLoan(Loan.CREATOR.copyFromLoanData(loanData!!))
        .map { response ->
          if (response.isResultOk) {
            response.data?.let { loanDeleteData ->
              BkDb.instance.loanDao().deleteLoan(loanDeleteData.loan!!, loanDeleteData.loanTrades!!.toMutableList())
              OptionalValue.of(loanDeleteData.loan)
            } ?: OptionalValue.empty()
          } else {
            showActivityToast(response.desc)
            OptionalValue.empty()
          }
        }
        .applySingleSchedulers().`as`(autoDisposeScope())
        .subscribe({ optionalValue ->
          if (optionalValue.isPresent()) {
            showActivityToast("删除成功")
            // Other screens receive the deleted loan with code 2 before this screen finishes.
            BkApp.eventBus.post(LoanEvent(optionalValue.get(), 2))
            finish()
          }
        }, { err ->
          showActivityToast("删除失败")
          LogUtils.e("deleteLoan failed->", err)
        })
  }
}
