/*
 * Lists the current group's suppliers with keyword search and letter-based jumping, and either
 * hands a tapped supplier back to the caller or opens its detail page. onCreate builds the views
 * first, then loads every supplier into mSuppliers and the adapter, then listens on the app event
 * bus so that any TraderEvent reloads the list. Search results go only to the adapter, so
 * mSuppliers keeps the full list and clearing the search box can restore it.
 */
package com.belnerel.bk.page.tradersupplier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TraderListAdapter
import app.event.TraderEvent
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.showToast
import com.belnerel.bk.page.trader.TraderAddActivity
import com.belnerel.bk.view.ClearEditText
import com.belnerel.bk.view.LetterSlideBar
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_supplier.*

class SupplierActivity : BaseActivity(), View.OnClickListener {

    // Holds the last full load; searchSupplier never writes here, so this is what the clear
    // listener shows again.
    private val mSuppliers = ArrayList<Trader>()
    // Set in initView, so the callbacks, loadData and searchSupplier all depend on initView having
    // run first.
    private lateinit var mAdapter: TraderListAdapter

    private fun initView() {
        setTransparentStatusBar(this)

        // The status bar is made transparent above, so the title bar is padded down by its height
        // to stay below it.
        search_title_layout.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
        back_arrow.setOnClickListener { finish() }

        search_input.background = DrawableUtils.createSolidRoundDrawable(this,
            R.color.gree_33000000, 4)
        search_input.setOnClearListener(object : ClearEditText.OnClearListener {
            override fun onClear() {
                mAdapter.setTraderList(mSuppliers)
            }
        })

        val supplierList = findViewById<RecyclerView>(R.id.supplier_list)
        val layoutManager = LinearLayoutManager(this)
        supplierList.layoutManager = layoutManager
        supplierList.setHasFixedSize(true)

        mAdapter = TraderListAdapter(null)
        supplierList.adapter = mAdapter
        mAdapter.setEmptyView(R.layout.empty_list, supplierList)
        mAdapter.setOnItemClickListener { _, _, i ->
            val entity = mAdapter.getItem(i) ?: return@setOnItemClickListener
            // Items of type 0 do nothing when tapped; only other item types select or open a
            // supplier.
            if (entity.itemType == 0) return@setOnItemClickListener

            // The flag set by createIntent picks the mode: true returns the trader under
            // PARAM_SUPPLIER with RESULT_OK and closes, while false opens the detail page, but
            // only when the trader is non-null.
            if (intent.getBooleanExtra("PARAM_SEL_SUPPLIER", false)) {
                // 跳转过来选择供应商的
                val intent = Intent()
                intent.putExtra("PARAM_SUPPLIER", entity.trader)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // 下钻到详情
                entity.trader?.also {
                    startActivity(SupplierDetailActivity.createIntent(it))
                }
            }
        }

        // 按字母定位到对应位置
        findViewById<LetterSlideBar>(R.id.letter_slide_bar).setOnTouchLetterListener(object : LetterSlideBar.OnTouchLetterListener {
            override fun onLetterTouched(s: String) {
                // Puts the adapter's section position for the touched letter at the very top of
                // the list, with zero offset.
                layoutManager.scrollToPositionWithOffset(mAdapter.getSectionPosition(s), 0)
            }
        })

        search.setOnClickListener(this)
        add_supplier.setOnClickListener(this)

    }

    private fun addEBus() {
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe(Consumer<Any> {
                // Any TraderEvent reloads the full list, which also replaces shown search
                // results. Other events are ignored.
                if (it is TraderEvent) {
                    loadData()
                }
            })
    }

    private fun loadData() {
        BkDb.instance.traderDao().getAllSuppliers(BkApp.currGroupId()).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // Clearing before addAll keeps repeated reloads from TraderEvents from duplicating
                // entries.
                mSuppliers.clear()
                mSuppliers.addAll(it)
                mAdapter.setTraderList(mSuppliers)
            }, {
                showToast("读取失败")
                LogUtils.e("getAllSuppliers failed->", it)
            })
    }

    private fun searchSupplier() {
        // Trimming makes whitespace-only input count as empty, so it is rejected with a toast
        // instead of being searched.
        val keyword = search_input!!.text!!.toString().trim()
        if (TextUtils.isEmpty(keyword)) {
            showToast("请输入有效的关键字")
            return
        }
        BkDb.instance.traderDao().searchTraders(BkApp.currGroupId(),
            keyword, 1).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ customers ->
                mAdapter.setTraderList(customers)
            }, {
                showToast("搜索出错啦")
                LogUtils.e("searchSupplier failed->", it)
            })
    }

    companion object {
        /**
         * Uses the application context, so it can be built from anywhere; with true, the caller
         * must start it for a result to receive PARAM_SUPPLIER.
         */
        fun createIntent(selectSupplier: Boolean): Intent {
            val intent = Intent(BkApp.appContext, SupplierActivity::class.java)
            intent.putExtra("PARAM_SEL_SUPPLIER", selectSupplier)
            return intent
        }
    }

    // The adapter exists before loadData's result arrives, and event reloads are subscribed only
    // after the first load has started.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supplier)

        initView()

        loadData()

        addEBus()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.search -> { // 搜索供应商
                searchSupplier()
            }
            R.id.add_supplier -> { // 新增供应商
                startActivity(TraderAddActivity.createNewIntent(1))
            }
        }
    }
}
