/*
 * Shows the current group's traders as a lettered list, with keyword search, an add button and a
 * letter bar that jumps to sections. onCreate builds the views, loads every trader for the group,
 * then listens on the app event bus so that any TraderEvent reloads the list. mTraders holds the
 * last full load, so clearing the search box can restore it without a new query. Tapping a
 * selectable row either hands the trader back to the caller or opens its detail page, depending on
 * how the screen was launched.
 */
package com.belnerel.bk.page.traderother

import android.app.Activity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TraderListAdapter
import app.event.TraderEvent
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.showToast
import com.belnerel.bk.page.trader.TraderAddActivity
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ClearEditText
import com.belnerel.bk.view.LetterSlideBar
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.functions.Consumer

class TraderActivity : BaseActivity(), View.OnClickListener {
  /**
   * Full, unfiltered list from the latest load; it is refilled in place, so the clear listener
   * always sees current data.
   */
  private val mTraders = ArrayList<Trader>()
  private lateinit var mAdapter: TraderListAdapter

  companion object {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_trader)
    // initView must come first, because it assigns mAdapter, which the loadData callback uses.
    initView()
    loadData()
    addEBus()
  }

  private fun addEBus() {
    BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe(object : Consumer<Any> {
      override fun accept(data: Any) {
        // Events of any other type are ignored.
        if (data is TraderEvent) {
          // Any TraderEvent reloads the full list, which also replaces search results on
          // screen.
          loadData()
        }
      }
    })
  }

  private fun initView() {
    setTransparentStatusBar(this)
    val toolbar = findViewById<RelativeLayout>(R.id.search_title_layout)
    // Top padding equal to the status bar height keeps the toolbar's content below the transparent
    // status bar.
    toolbar.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
    findViewById<BkImageView>(R.id.back_arrow).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        finish()
      }
    })
    val searchInput = findViewById<ClearEditText>(R.id.search_input)
    searchInput.background = DrawableUtils.createSolidRoundDrawable(this, R.color.white, 4)
    findViewById<ClearEditText>(R.id.search_input).setOnClearListener(object : ClearEditText.OnClearListener {
      override fun onClear() {
        // Restores the full list from memory; no database query runs.
        mAdapter.setTraderList(mTraders)
      }
    })

    val recyclerView: RecyclerView = findViewById(R.id.rv)
    val mLayoutManager = LinearLayoutManager(this)
    recyclerView.layoutManager = mLayoutManager
    recyclerView.setHasFixedSize(true)
    // The adapter starts with no data; rows arrive later through setTraderList.
    mAdapter = TraderListAdapter(null)
    recyclerView.adapter = mAdapter
    mAdapter.setEmptyView(R.layout.empty_no_msg_new, recyclerView)
    mAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
      override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = mAdapter.getItem(position)
        if (item == null) return
        // items of type 0 are not selectable
        if (item.itemType == 0) return
        // Picker mode: with PARAM_SEL_TRADER set, the trader is returned as PARAM_TRADER with
        // RESULT_OK. The local intent declared below shadows the launching intent only after this
        // check.
        if (intent.getBooleanExtra("PARAM_SEL_TRADER", false)) {
          var intent = Intent()
          intent.putExtra("PARAM_TRADER", item.trader)
          setResult(Activity.RESULT_OK, intent)
          finish()
        } else {
          val trader = item.trader
          // In browse mode, a row whose trader is null does nothing.
          if (trader != null) startActivity(TraderDetailActivity.createIntent(trader))
        }
      }
    })

    findViewById<LetterSlideBar>(R.id.letter_bar).setOnTouchLetterListener(object : LetterSlideBar.OnTouchLetterListener {
      override fun onLetterTouched(letter: String) {
        // An offset of 0 puts the section's first row at the top of the list.
        mLayoutManager.scrollToPositionWithOffset(mAdapter.getSectionPosition(letter), 0)
      }
    })

    findViewById<View>(R.id.btnSearch).setOnClickListener(this)
    findViewById<View>(R.id.btnAdd).setOnClickListener(this)
  }

  private fun loadData() {
    // Loads traders for the current group id and overwrites whatever is on screen, search results
    // included.
    BkDb.getInstance().traderDao().getAllSuppliers(BkApp.currGroupId()).applySingleSchedulers()
        .`as`(autoDisposeScope())
        .subscribe(object : Consumer<List<Trader>> {
          override fun accept(data: List<Trader>?) {
            mTraders.clear()
            mTraders.addAll(data!!)
            mAdapter.setTraderList(mTraders)
          }
        }, object : Consumer<Throwable> {
          override fun accept(error: Throwable?) {
            showToast("读取失败");
            LogUtils.e("getAllSuppliers failed->", error)
          }
        })
  }

  private fun searchSupplier() {
    val input = findViewById<ClearEditText>(R.id.search_input)
    // Trims characters up to and including space, so input of "  " becomes "" and gets the toast
    // without any query.
    val keyword = input.text!!.toString().trim { it <= ' ' }
    if (TextUtils.isEmpty(keyword)) {
      showToast("请输入有效的关键字");
      return
    }
    // The third argument is the same value 2 that the add button passes to
    // TraderAddActivity.createNewIntent.
    BkDb.getInstance().traderDao().searchTraders(
        BkApp.currGroupId(),
        keyword,
        2).applySingleSchedulers().`as`(autoDisposeScope()).subscribe(object : Consumer<List<Trader>> {
      override fun accept(list: List<Trader>?) {
        // Results go only to the adapter, so mTraders keeps the full list for clear and reload.
        mAdapter.setTraderList(list!!)
      }
    }, object : Consumer<Throwable> {
      override fun accept(error: Throwable?) {
        showToast("搜索出错啦");
        LogUtils.e("searchSupplier failed->", error)
      }
    })
  }

  override fun onClick(v: View) {
    when (v.id){
      R.id.btnSearch -> searchSupplier()
      R.id.btnAdd -> startActivity(TraderAddActivity.createNewIntent(2))
    }
  }
}
