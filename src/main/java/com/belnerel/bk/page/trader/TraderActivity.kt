/*
 * Lists the current group's traders in five tabs, one per trader type, with keyword search and
 * letter-index scrolling. A chosen trader is either returned to the caller (select mode,
 * "PARAM_SEL_TRADER" true) or opened in TraderDetailActivity. onCreate runs initTraderType,
 * initView, loadTraders and subscribeEvents in that order. traderType is the shared state: it
 * chooses the first tab, changes on every tab switch, and scopes loading, searching, letter
 * scrolling and adding. Typing, Enter or the search button run performSearch, which swaps the
 * letter bar and add button for the search list; clearing the input swaps them back.
 */
package com.belnerel.bk.page.trader

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TraderListAdapter
import com.belnerel.bk.adapter.TraderPagerAdapter
import com.belnerel.bk.bean.db.TraderData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import com.belnerel.bk.view.LetterSlideBar
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.OnTabSelectedListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.belnerel.bk.setGone
import com.belnerel.bk.setVisible
import com.belnerel.bk.showActivityToast
import app.event.TraderEvent

class TraderActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Builds the launch intent whose extras initTraderType reads; selected turns on select
         * mode, and traderType is used only when no trader is given.
         */
        fun createIntent(selected: Boolean, trader: Trader? = null, traderType: Int = 1): Intent {
            val intent = Intent(BkApp.appContext, TraderActivity::class.java)
            intent.putExtra("PARAM_SEL_TRADER", selected)
            intent.putExtra("PARAM_TRADER", trader)
            intent.putExtra("PARAM_SEL_TRADER_TYPE", traderType)
            return intent
        }

    }

    private lateinit var traderAdapter: TraderPagerAdapter
    private lateinit var searchAdapter: TraderListAdapter
    private val traders = ArrayList<Trader>()
    /**
     * Stays 1 unless select mode overrides it; otherwise only tab switches change it.
     */
    private var traderType: Int = 1

    private fun initTraderType() {
        // Only select mode changes the type. A given trader's own type wins over the type extra,
        // e.g. createIntent(true, null, 4) gives traderType 4, which initView maps to the third
        // tab.
        if (intent.getBooleanExtra("PARAM_SEL_TRADER", false)) {
            val trader: Trader? = intent.getParcelableExtra("PARAM_TRADER")
            traderType = trader?.traderType ?: intent.getIntExtra("PARAM_SEL_TRADER_TYPE", 1)
        }
    }

    private fun initView() {
        setTransparentStatusBar(this)
        val searchTitleLayout = findViewById<RelativeLayout>(R.id.search_title_layout)
        // The status bar is made transparent, so the title row is pushed down by the status bar
        // height to stay clear of it.
        searchTitleLayout.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)

        findViewById<ImageView>(R.id.back_arrow).setOnClickListener {
            onBackClick(this, it)
        }
        setToolbarColor(R.color.color_search_title)

        val searchInputEditText = findViewById<ClearEditText>(R.id.search_input)

        searchInputEditText.background =
            DrawableUtils.createSolidRoundDrawable(this, R.color.color_search_input, 18)
        searchInputEditText.setOnClearListener(object : ClearEditText.OnClearListener {
            override fun onClear() {
                // Clearing empties the search results and restores the letter bar and add button
                // that performSearch hid.
                searchAdapter.setNewData(ArrayList())
                findViewById<RecyclerView>(R.id.search_trader_list).setGone()
                findViewById<LetterSlideBar>(R.id.slide_bar).setVisible()
                findViewById<ImageView>(R.id.add_trader).setVisible()
            }

            override fun afterTextChanged(editable: Editable) {
                val length = editable.length
                // Every edit to non-empty text starts a new database search. Text made only of
                // spaces is non-empty here, so performSearch shows its warning toast on each such
                // edit.
                if (length == 0) {
                    onClear()
                    return
                }

                performSearch()
            }
        })

        searchInputEditText.setOnKeyListener { view, keyCode, event ->
            onSearchKey(this, view, keyCode, event)
        }


        val tabTitle = findViewById<QMUITabSegment>(R.id.tab_title)
        // Tab order fixes the indices 0–4 that the two mappings below use.
        tabTitle.addTab(QMUITabSegment.Tab(getString(R.string.common_name)))
        tabTitle.addTab(QMUITabSegment.Tab(getString(R.string.portfolio)))
        tabTitle.addTab(QMUITabSegment.Tab(getString(R.string.daxin)))
        tabTitle.addTab(QMUITabSegment.Tab(getString(R.string.friend_name)))
        tabTitle.addTab(QMUITabSegment.Tab(getString(R.string.retail_name)))

        // Selected and normal tab colours switch on dark mode.
        val selectedColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_text_selected_dark else R.color.tab_text_selected)

        val normalColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_text_normal_dark else R.color.tab_text_normal)

        tabTitle.setDefaultSelectedColor(selectedColor)
        tabTitle.setDefaultNormalColor(normalColor)

        tabTitle.setIndicatorDrawable(tabTitle.context.resources.getDrawable(R.drawable.list_btn_bg_normal))
        tabTitle.setTabTextSize(tabTitle.resources.getDimension(R.dimen.text_size_14).toInt())
        tabTitle.setItemSpaceInScrollMode(100)

        // Called with the tapped trader. In select mode it is returned as the result; otherwise
        // its detail screen opens.
        traderAdapter = TraderPagerAdapter(this) {
            if (intent.getBooleanExtra("PARAM_SEL_TRADER", false)) {
                val selIntent = Intent()
                selIntent.putExtra("PARAM_TRADER", it)
                setResult(Activity.RESULT_OK, selIntent)
                finish()
            } else {
                val intent = TraderDetailActivity.createIntent(it)
                startActivity(intent)
            }
        }
        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = traderAdapter
        val tab = findViewById<QMUITabSegment>(R.id.tab_title)
        tab.setupWithViewPager(findViewById<ViewPager>(R.id.pager), false)

        // the third and fifth tabs map to trader types 4 and 2
        val tabIndex = when (traderType) {
            // Types 2 and any unlisted value fall to the fifth tab. For example, type 7 shows tab
            // 4, and a later return to that tab sets type 2.
            0 -> 0
            1 -> 1
            3 -> 3
            4 -> 2

            else -> 4
        }
        // The tab is selected before the listener is added, so this first selection does not call
        // loadTraders; onCreate loads the initial list itself.
        findViewById<QMUITabSegment>(R.id.tab_title).selectTab(tabIndex)
        findViewById<QMUITabSegment>(R.id.tab_title).addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(index: Int) {
                // Inverse of the mapping above: index 2 gives type 4, and index 4 (or any other)
                // gives type 2. The type is overwritten before reloading, so the query uses the
                // new tab.
                traderType = when (index) {
                    0 -> 0
                    1 -> 1
                    2 -> 4
                    3 -> 3
                    else -> 2
                }
                loadTraders()
            }
        })

        val letterSlideBar = findViewById<LetterSlideBar>(R.id.slide_bar)
        letterSlideBar.setOnTouchLetterListener(object : LetterSlideBar.OnTouchLetterListener {
            override fun onLetterTouched(letter: String) {
                traderAdapter.run {
                    // Pages may not yet exist for the current type; then either lookup is null and
                    // the touch is ignored.
                    val adapter = getAdapter(traderType) ?: return
                    val layoutManager = getLayoutManager(traderType) ?: return
                    val position = adapter.getSectionPosition(letter)
                    layoutManager.scrollToPositionWithOffset(position, 0)
                }
            }
        })

        findViewById<RecyclerView>(R.id.search_trader_list).layoutManager = LinearLayoutManager(this)
        searchAdapter = TraderListAdapter()
        findViewById<RecyclerView>(R.id.search_trader_list).adapter = searchAdapter
        searchAdapter.setEmptyView(R.layout.empty_view, findViewById<RecyclerView>(R.id.search_trader_list))
        searchAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Missing items and rows with itemType 0 are ignored, as in the contact picker.
                val item = searchAdapter.getItem(position) as TraderData? ?: return
                if (item.itemType == 0) {
                    return
                }

                if (intent.getBooleanExtra("PARAM_SEL_TRADER", false)) {
                    val selIntent = Intent()
                    selIntent.putExtra("PARAM_TRADER", item.trader)
                    setResult(Activity.RESULT_OK, selIntent)
                    finish()
                } else {
                    // Asserts the row holds a trader; a null trader here throws.
                    val intent = TraderDetailActivity.createIntent(item.trader!!)
                    startActivity(intent)
                }

            }
        })

        findViewById<View>(R.id.btn_search).setOnClickListener(this)
        findViewById<View>(R.id.add_trader).setOnClickListener(this)
    }

    private fun onBackClick(activity: TraderActivity, view: View) {
        activity.finish()
    }

    /**
     * Enter is consumed on both key down and key up, but only a non-UP event (or a null event)
     * searches. The keyboard hides only when a search actually started.
     */
    private fun onSearchKey(activity: TraderActivity, view: View, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event?.action != KeyEvent.ACTION_UP && activity.performSearch()) {
                KeyboardUtils.hideSoftInput(view)
            }
            return true
        }
        return false
    }

    private fun loadTraders() {
        Log.d("loadData", "mTraderType:$traderType")
        // Queries the current group and traderType; results reach onTradersLoaded, and failures
        // show a toast and are logged.
        BkDb.instance.traderDao().getTradersByType(BkApp.currGroupId(), traderType)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                onTradersLoaded(it)
            }, {
                onLoadTradersError(it)
            })
    }

    private fun onTradersLoaded(traders: List<Trader>) {
        // Clears and refills the activity's single list, then passes it to the pager page for the
        // current type.
        this.traders.clear()
        this.traders.addAll(traders)
        traderAdapter.setTraderData(traderType, this.traders)
    }

    private fun onLoadTradersError(throwable: Throwable?) {
        showActivityToast("读取失败")
        LogUtils.e("getTradersByType failed->", throwable)
    }

    private fun performSearch(): Boolean {
        val text = findViewById<ClearEditText>(R.id.search_input).text
        // trim with `it <= ' '` strips spaces and control characters. `text!!` assumes the input's
        // text is non-null.
        val pattern = text!!.toString().trim { it <= ' ' }
        // Returns false without querying when nothing is left after trimming, so callers keep the
        // keyboard open.
        if (TextUtils.isEmpty(pattern)) {
            showActivityToast("请输入有效的关键字")
            return false
        }

        findViewById<LetterSlideBar>(R.id.slide_bar).setGone()
        findViewById<ImageView>(R.id.add_trader).setGone()
        findViewById<RecyclerView>(R.id.search_trader_list).setVisible()

        // Search is limited to the current group and the current tab's type, so other tabs'
        // traders never appear in the results.
        BkDb.instance.traderDao().searchTraders(BkApp.currGroupId(), pattern, traderType)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                onSearchResult(it)
            }, {
                onSearchError(it)
            })

        return true
    }

    private fun onSearchResult(traders: List<Trader>) {
        searchAdapter.setTraderList(traders)
    }

    private fun onSearchError(throwable: Throwable?) {
        showActivityToast("搜索出错啦")
        LogUtils.e("searchTrader failed->", throwable)
    }

    // ================================================= events subscribe ==========================
    private fun subscribeEvents() {
        // Runs for the activity's lifetime. Only TraderEvent reacts, reloading the current type's
        // list so external trader changes show up.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope())
            .subscribe({
                onEventReceived(it)
            })
    }

    private fun onEventReceived(any: Any?) {
        if (any is TraderEvent) {
            loadTraders()
        }
    }

    // ================================================== click events =============================

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_search -> {
                // The search button behaves like Enter: the keyboard hides only if a search
                // started.
                if (performSearch()) {
                    KeyboardUtils.hideSoftInput(view)
                }
            }
            R.id.add_trader -> {
                // Group members without permission see a tip instead; otherwise the add screen
                // opens for the current tab's type.
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(this)
                    return
                }

                startActivity(TraderAddActivity.createNewIntent(traderType))
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_trader)

        // Must come before initView, which picks the starting tab from traderType. initView must
        // then run before loadTraders, whose callback uses the lateinit traderAdapter.
        initTraderType()
        initView()
        loadTraders()
        subscribeEvents()
    }
}
