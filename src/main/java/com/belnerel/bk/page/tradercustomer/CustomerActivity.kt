/*
 * Lists the current group's customers in letter sections with a search box. It either browses them
 * or, when started with PARAM_SEL_CUSTOMER true, hands one back to the caller. onCreate builds the
 * views, loads every customer into the customers cache and listens for TraderEvent to reload it. A
 * search replaces what the adapter shows until the clear button restores the cache.
 */
package com.belnerel.bk.page.tradercustomer

import android.content.Intent
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TraderListAdapter
import com.belnerel.bk.bean.db.TraderData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.showToast
import com.belnerel.bk.page.trader.TraderAddActivity
import app.event.TraderEvent
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ClearEditText
import com.belnerel.bk.view.LetterSlideBar
import io.reactivex.functions.Consumer

class CustomerActivity constructor() : BaseActivity(), View.OnClickListener
{
  // Created in initView before loadData or any listener uses it.
  private lateinit var adapter: TraderListAdapter
  private fun addEBus() {
    BkApp.eventBus
        .observeEvents().`as`(autoDisposeScope())
        .subscribe(object : Consumer<Any>
        {
            @Throws(Exception::class)
            override fun accept(o: Any?)
            {
              // Any TraderEvent reloads the whole customer list, whatever changed.
              if ((o is TraderEvent))
              {
                loadData()
              }
            }
        })

  }

  private fun initView() {
    // The search bar gets top padding equal to the status bar height, so it sits below the
    // transparent status bar.
    setTransparentStatusBar(this)
    val setLayout = findViewById<RelativeLayout>(R.id.search_title_layout)
    setLayout.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
    findViewById<BkImageView>(R.id.back).setOnClickListener({ view: View ->
        finish()
    })

    val searchContentView = findViewById<ClearEditText>(R.id.search_input)
      searchContentView.background = DrawableUtils.createSolidRoundDrawable(this, R.color.white, 4)
    findViewById<ClearEditText>(R.id.search_input).setOnClearListener(object : ClearEditText.OnClearListener {
        override fun onClear() {
            // Restores the full cached list after a search; before loadData delivers, that cache
            // is empty.
            adapter.setTraderList(customers)
        }
    })

    val linearLayoutManager = LinearLayoutManager(this)
    val recyclerView = findViewById<RecyclerView>(R.id.customer_list)
      recyclerView.layoutManager = linearLayoutManager
    findViewById<RecyclerView>(R.id.customer_list).setHasFixedSize(true)

      // Starts without data. The empty view shows until loadData or a search fills the list.
      adapter = TraderListAdapter(null)
      recyclerView.adapter = adapter
      adapter.setEmptyView(R.layout.default_empty_data_view, findViewById<RecyclerView>(R.id.customer_list))

      adapter.setOnItemClickListener({ _, _, position: Int ->
        val trader: TraderData? = adapter.getItem(position)
        if (trader != null) {
          // letter header rows are not selectable
          if (trader.getItemType() == 0) {
            return@setOnItemClickListener
          }
          // PARAM_SEL_CUSTOMER, set by newIntent, decides between returning the Trader under
          // PARAM_CUSTOMER with RESULT_OK and opening its detail page.
          if (getIntent().getBooleanExtra("PARAM_SEL_CUSTOMER", false)) {
              val intent = Intent()
              intent.putExtra("PARAM_CUSTOMER", trader.trader)
              setResult(RESULT_OK, intent)
              finish()
          } else {
            val traderItem = trader.trader
            if (traderItem != null) {
              startActivity(
                  CustomerDetailActivity
                      .createIntent(traderItem))
            }
          }
        }
      })
      findViewById<LetterSlideBar>(R.id.letter_slide_bar).setOnTouchLetterListener(object : LetterSlideBar.OnTouchLetterListener {
          override fun onLetterTouched(letter: String) {
              // Jumps so that the section for the touched letter sits at the top of the list.
              linearLayoutManager.scrollToPositionWithOffset(adapter.getSectionPosition(letter), 0)
          }
      })
      findViewById<TextView>(R.id.search).setOnClickListener(this)

      findViewById<ImageView>(R.id.add_customer).setOnClickListener(this)
  }

  // Refills the customers cache in place and hands it to the adapter, so the clear listener always
  // restores the latest load.
  private fun loadData() {
    val groupId = BkApp.currGroupId()

    BkDb.getInstance().traderDao().getAllCustomers(groupId).applySingleSchedulers()
        .`as`(autoDisposeScope())
        .subscribe(object : Consumer<List<Trader>>
        {
            override fun accept(value: List<Trader>) {
                    customers.clear()
                    customers.addAll(value)
                    adapter.setTraderList(customers)
            }
        },
            object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(throwable: Throwable) {
                    showToast("读取失败")
                    LogUtils.e("getAllCustomers failed->", throwable)
                }
            }
        )
  }

  private fun searchCustomer()
  {
    var searchInputView = findViewById<ClearEditText>(R.id.search_input)
    var inputText = searchInputView.text
    var inputString = inputText.toString()

    // For example, ' ab ' ends with startTrim 1 and endTrim 2, giving 'ab'. All-blank input pushes
    // startTrim past endTrim and gives an empty key, which is refused below.
    var startTrim = 0
    var endTrim = inputString.length - 1
    // Determine partial whitespace to trim...
    var startTrimDone = false
    while (startTrim <= endTrim)
    {
        var charChar = if (startTrimDone) inputString[endTrim] else inputString[startTrim]
        if (startTrimDone)
        {
            var tailFlag = charChar <= ' '
            if (!tailFlag)
                break
            endTrim--
        }
        else
        {
            var tailFlag = charChar > ' '
            if (tailFlag)
                startTrimDone = true
            else
                startTrim++
        }
    }

    var searchKey = inputString.subSequence(startTrim, endTrim + 1).toString()
    if (TextUtils.isEmpty(searchKey))
    {
        showToast("请输入有效的关键字")
        return
    }

    val groupId = BkApp.currGroupId()
    BkDb.getInstance().traderDao().searchTraders(groupId, searchKey, 0).applySingleSchedulers()
        .`as`(autoDisposeScope())
        .subscribe(object : Consumer<List<Trader>>
        {
            override fun accept(value: List<Trader>)
            {
                // The results replace what the list shows but leave the customers cache untouched.
                adapter.setTraderList(value)
                LogUtils.e("searchCustomer--->" + value.size)
            }
        }, object : Consumer<Throwable>
        {
            override fun accept(throwable: Throwable?)
            {
              showToast("搜索出错啦")
              LogUtils.e("searchCustomer failed->", throwable)
            }
        })
  }

  override fun onClick(v: View)
  {
      when(v.id)
      {
          // Saving a new trader is expected to post the TraderEvent that reloads this list.
          R.id.add_customer -> startActivity(TraderAddActivity.createNewIntent(0))
          R.id.search ->
          {
              searchCustomer()
          }
      }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_customer)
      initView()
      loadData()
      addEBus()
  }

  // Initialised during construction, like every property initialiser, so it exists before onCreate
  // runs even though it is declared last.
  private val customers = ArrayList<Trader>()

  companion object {
      // Pass true to open selection mode; the picked trader comes back under PARAM_CUSTOMER.
      fun newIntent(intent: Boolean): Intent {
          val param = Intent(BkApp.appContext, CustomerActivity::class.java)
          param.putExtra("PARAM_SEL_CUSTOMER", intent)
          return param
      }
  }
}
