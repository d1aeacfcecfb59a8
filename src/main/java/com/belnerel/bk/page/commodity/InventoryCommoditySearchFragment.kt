/*
 * Lets the user pick up to nine commodities for an inventory record, either by browsing them per
 * warehouse in a paged ViewPager or by a keyword search. onRootViewCreated first works out which
 * warehouses apply, and that sets showType: 1 hides the tab strip and uses only the first
 * warehouse id, 0 shows one tab per warehouse. Each warehouse page loads 20 rows at a time from
 * the local database, fills covers from the image table and advances its own counter in
 * pageIndexMap. Taps on the pages and on the search list both feed selectedCommodities. That set
 * is pushed back to the warehouse adapters when the search box empties and is handed to the host
 * activity on completion.
 */
package com.belnerel.bk.page.commodity

import androidx.core.content.ContextCompat
import android.annotation.SuppressLint
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.BarUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.CommoditySelectListAdapter
import com.belnerel.bk.adapter.WarehousePagerAdapter
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.BaseFragment
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.SimpleOnTabSelectedListener
import decoration.SpacingItemDecoration
import app.event.CommodityEvent
import io.reactivex.disposables.Disposable
import watcher.SimpleTextWatcher

class InventoryCommoditySearchFragment : BaseFragment(), View.OnClickListener {

    companion object {
    }

    private lateinit var rootView: View
    /**
     * Assigned in initWarehouses, which runs at the start of onRootViewCreated, so it must be set
     * before toggleSelection or submitSelection can use it.
     */
    private lateinit var hostActivity: InventoryRecordAddActivity
    private var pagerAdapter: WarehousePagerAdapter? = null
    private var searchAdapter: CommoditySelectListAdapter? = null
    /**
     * 1 means a single warehouse with no tab strip, and searches and adds go to
     * warehouseIdList[0]; 0 means one tab per warehouse, chosen by the selected tab or the current
     * pager item.
     */
    private var showType: Int = 0

    private var disposable: Disposable? = null

    private val warehouseIdList = ArrayList<String>()
    private val warehouseNameList = ArrayList<String>()
    /**
     * Insertion-ordered set shared by every warehouse page and the search list; duplicates are
     * judged by CommodityData equality, and its size is what the nine-item cap checks.
     */
    private val selectedCommodities = LinkedHashSet<CommodityData>()

    /**
     * Used both as the query limit and, multiplied by page minus one, as the row offset.
     */
    private val pageSize = 20

    // next page to load, per warehouse id
    private val pageIndexMap = HashMap<String, Int>()

    @SuppressLint("AutoDispose", "CheckResult")
    override fun initListeners() {
        // Kept so onDestroy can dispose it; unlike the database queries it is not tied to
        // createScope.
        disposable = BkApp.eventBus
            .observeEvents()
            .subscribe { event ->
            if (event is CommodityEvent){
                // Events with no commodity or no warehouseId are ignored.
                val warehouseId = event.commodity?.warehouseId ?: return@subscribe
                // The counter is reset and the page cleared before loading, because
                // loadWarehouseCommodities reads the counter and this reload must replace the list
                // from the first row.
                pageIndexMap[warehouseId] = 1
                pagerAdapter?.clearData(warehouseId)
                loadWarehouseCommodities(warehouseId)
            }
        }
    }

    /**
     * Other warehouses load when their tab is selected or when their list asks for more.
     */
    override fun initViews() {
        // Loads the first warehouse, if there is one.
        warehouseIdList.firstOrNull()?.let { loadWarehouseCommodities(it) }
    }

    override fun onRootViewCreated(v: View) {
        super.onRootViewCreated(v)
        this.rootView = v
        // The warehouses decide the tabs and pages built below, so they are read first.
        initWarehouses()
        // Pads the title bar down by the status bar height so it sits below the system bar.
        v.findViewById<RelativeLayout>(R.id.search_title_layout).setPadding(
            0,
            BarUtils.getStatusBarHeight(),
            0,
            0
        )
        v.findViewById<TextView>(R.id.cancel).setOnClickListener {
            (activity as InventoryRecordAddActivity).dismissCommodityDialog()
        }
        v.findViewById<ClearEditText>(R.id.search_input).apply {
            background = DrawableUtils.createSolidRoundDrawable(
                requireActivity(),
                R.color.search_input_bg,
                18
            )
            setOnClearListener(SearchClearListener(v, this@InventoryCommoditySearchFragment))
            addTextChangedListener(SearchTextWatcher(v, this@InventoryCommoditySearchFragment))
            // Enter is consumed on both key down and key up, but the search runs only on
            // ACTION_DOWN, so one press starts one query; the keyboard hides only when a query was
            // started.
            setOnKeyListener { v, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_DOWN && performSearch()) {
                        KeyboardUtils.hideSoftInput(v);
                    }
                    true
                } else {
                    false
                }
            }
        }
        if (showType == 1) {
            v.findViewById<FrameLayout>(R.id.tab_title_layout).setVisibility(View.GONE)
        } else {
            v.findViewById<FrameLayout>(R.id.tab_title_layout).setVisibility(View.VISIBLE)
            v.findViewById<QMUITabSegment>(R.id.tab_title).apply {
                for (name in warehouseNameList) {
                    addTab(QMUITabSegment.Tab(name))
                }
                val selectColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_selected_alt else R.color.tab_selected)

                val normalColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_normal_alt else R.color.tab_normal)
                setDefaultSelectedColor(selectColor)
                setDefaultNormalColor(normalColor)
                setTabTextSize(resources.getDimension(R.dimen.sub_title_text_size).toInt())
                setItemSpaceInScrollMode(50)
                setIndicatorDrawable(context.resources.getDrawable(R.drawable.tab_indicator_line))
                // The pager has no adapter yet at this point; it is set a few lines below.
                setupWithViewPager(v.findViewById<ViewPager>(R.id.pager), false)
                selectTab(0)
                // The listener is added after selectTab(0), so that initial selection triggers no
                // load; initViews loads the first warehouse instead.
                addOnTabSelectedListener(object : SimpleOnTabSelectedListener() {
                    override fun onTabSelected(index: Int) {
                        // Tab index maps to a warehouse id because tabs were added in
                        // warehouseNameList order, which initWarehouses fills in step with
                        // warehouseIdList.
                        loadWarehouseCommodities(warehouseIdList[index])
                    }
                })
            }
        }
        pagerAdapter = WarehousePagerAdapter(requireActivity(), warehouseIdList)
        v.findViewById<ViewPager>(R.id.pager).adapter = pagerAdapter
        // Keeps as many off-screen pages as there are warehouses, so every page's list stays alive
        // while the user switches tabs.
        v.findViewById<ViewPager>(R.id.pager).offscreenPageLimit = warehouseIdList.size
        // Tracks the page position so each warehouse id is paired with the RecyclerView at the
        // same index.
        var i: Int = 0
        for (warehouseId in warehouseIdList) {
            val adapter = pagerAdapter!!.getAdapter(warehouseId)
            val recyclerView = pagerAdapter!!.getView(i)
            adapter?.setEnableLoadMore(true)
            // Each load-more call fetches the next page recorded for this warehouse in
            // pageIndexMap.
            adapter?.setOnLoadMoreListener({
                loadWarehouseCommodities(warehouseId)
            }, recyclerView)
            adapter?.setOnItemClickListener { _, _, position ->
                val data = adapter.getItem(position) ?: return@setOnItemClickListener
                toggleSelection(adapter, data)
            }
            i++
        }

        searchAdapter = CommoditySelectListAdapter(R.layout.item_commodity_select)
        v.findViewById<RecyclerView>(R.id.commodity_search_list).adapter = searchAdapter
        val spacingItemDecoration = SpacingItemDecoration().apply {
            setDefaults()
            setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
        }
        v.findViewById<RecyclerView>(R.id.commodity_search_list)
            .addItemDecoration(spacingItemDecoration)
        searchAdapter?.setOnItemClickListener { _, _, position ->
            val data = searchAdapter!!.getItem(position) ?: return@setOnItemClickListener
            toggleSelection(searchAdapter!!, data)
        }
        // Starts in the same empty-cart state that toggleSelection restores when the selection
        // becomes empty.
        v.findViewById<ImageView>(R.id.icon_shop_car).setImageResource(R.drawable.icon_shop_car_empty)
        v.findViewById<TextView>(R.id.sel_amount).setVisibility(View.GONE)
        v.findViewById<TextView>(R.id.select_complete).apply {
            setEnabled(false)
            setBackgroundColor(ColorUtils.getColor(R.color.select_complete_disabled))
        }
        v.findViewById<TextView>(R.id.search).setOnClickListener(this)
        v.findViewById<TextView>(R.id.select_complete).setOnClickListener(this)
        v.findViewById<ImageView>(R.id.add_commodity).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.add_commodity -> {
                if (showType == 0) {
                    val selectedIndex = rootView.findViewById<QMUITabSegment>(R.id.tab_title).selectedIndex
                    // Guards against a tab index outside the id list, for example -1 when no tab
                    // is selected; that case only shows a toast.
                    if (selectedIndex >= 0 && selectedIndex < warehouseIdList.size) {
                        startActivity(CommodityAddActivity.getAddIntent(warehouseIdList[selectedIndex]))
                    } else {
                        showFragmentToast("数据异常,请联系管理员")
                    }
                } else {
                    // With showType 1 the commodity is added to the single warehouse in use.
                    if (warehouseIdList.isNotEmpty()) {
                        startActivity(CommodityAddActivity.getAddIntent(warehouseIdList[0]))
                    } else {
                        showFragmentToast("数据异常,请联系管理员")
                    }
                }
            }

            R.id.search -> {

                if (performSearch()) {
                    KeyboardUtils.hideSoftInput(rootView.findViewById<ClearEditText>(R.id.search_input));
                }
            }

            R.id.select_complete -> submitSelection()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_inventory_commodity_search
    }

    /**
     * Toggles one commodity in both the tapped adapter and the shared set, then redraws the cart
     * footer; items already in the host activity's list are rejected with a toast.
     */
    private fun toggleSelection(adapter: CommoditySelectListAdapter, data: CommodityData) {
        val selectedList = getSelectedCommodities()
        if (selectedList?.contains(data) == true) {
            showFragmentToast("该产品已经选择过了")
            return
        }
        val selectedItems = adapter.selectedItems
        // Whether the item is already selected is decided by commodityId, while the removals below
        // go by object equality.
        val isSelect = selectedItems.any { it.commodityId == data.commodityId }
        val position = adapter.data.indexOf(data)
        if (isSelect) {
            selectedItems.remove(data)
            selectedCommodities.remove(data)
            adapter.notifyItemChanged(position)

        } else {
            // The cap applies only to adding: with 9 selected, a tenth tap only shows a toast, but
            // an already selected item can still be removed.
            if (selectedCommodities.size >= 9) {
                showFragmentToast("一条记录最多只能添加9种产品哦")
                return
            }
            selectedItems.add(data)
            selectedCommodities.add(data)
            adapter.notifyItemChanged(position)
        }
        // Empty selection disables the complete button and hides the count; otherwise the count
        // shows the set's size, e.g. "3" after three picks.
        if (selectedCommodities.isEmpty()) {
            rootView.findViewById<ImageView>(R.id.icon_shop_car)
                .setImageResource(R.drawable.icon_shop_car_empty)
            rootView.findViewById<TextView>(R.id.sel_amount).setVisibility(View.GONE)
            rootView.findViewById<TextView>(R.id.select_complete).apply {
                setEnabled(false)
                setBackgroundColor(ColorUtils.getColor(R.color.select_complete_disabled))
            }
        } else {
            rootView.findViewById<ImageView>(R.id.icon_shop_car)
                .setImageResource(R.drawable.icon_shop_car_full)
            rootView.findViewById<TextView>(R.id.sel_amount).setVisibility(View.VISIBLE)
            rootView.findViewById<TextView>(R.id.sel_amount).setText("${selectedCommodities.size}")
            rootView.findViewById<TextView>(R.id.select_complete).apply {
                setEnabled(true)
                setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.chart_tab_text_selected))
            }
        }
    }

    /**
     * Rebuilds each warehouse adapter's selected items from the shared set, filtered by
     * warehouseId, so picks made in the search list show on the pages; every id must have an
     * adapter or the !! throws.
     */
    private fun syncSelectionsToAdapters() {
        for (warehouseId in warehouseIdList) {
            val adapter = pagerAdapter!!.getAdapter(warehouseId)!!
            adapter.selectedItems.clear()
            for (item in selectedCommodities) {
                if (item.warehouseId == warehouseId) {
                    adapter.selectedItems.add(item)
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Hands the whole set to the host activity, then closes the dialog.
     */
    private fun submitSelection() {
        hostActivity.addSelectedCommodities(selectedCommodities)
        hostActivity.dismissCommodityDialog()
    }

    private fun getSelectedCommodities(): ArrayList<CommodityData>? {
        return hostActivity.getSelectedCommodityList()
    }

    /**
     * Page defaults to 1 when the warehouse has no entry, which covers the preset and
     * outgoing-warehouse paths; page 3 gives offset 40, i.e. rows 41 to 60.
     */
    private fun loadWarehouseCommodities(warehouseId: String) {
        val page = pageIndexMap[warehouseId] ?: 1
        BkDb.instance
            .commodityDao()
            .getWarehouseCommodityDataOpen(
                BkApp.currGroupId(),
                warehouseId,
                pageSize,
                pageSize * (page - 1),
            ).map {
                // For each commodity, the image table is queried with a blocking call by
                // sameCommodityId, and the first image found becomes the cover.
                it.forEach { commodity ->
                    val images = BkDb.instance.imageDao().getImageByForeignId(commodity.sameCommodityId).blockingGet()
                    if (images.isNotEmpty()){
                        commodity.cover = images[0].imageName
                    }
                }
                it

            }
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ list ->
                val selList = ArrayList<CommodityData>()
                // Only this warehouse's selected items are passed, so updateData can mark them
                // among the loaded rows.
                for (item in selectedCommodities) {
                    if (item.warehouseId == warehouseId) {
                        selList.add(item)
                    }
                }
                pagerAdapter?.updateData(warehouseId, list, selList)
                val adapter = pagerAdapter?.getAdapter(warehouseId)
                // Fewer than 20 rows means the end was reached; exactly 20 leaves load-more on,
                // because another page may exist.
                if (list.size < pageSize) {
                    adapter?.loadMoreEnd(true)
                } else {
                    adapter?.loadMoreComplete()
                }
                // The counter advances only when rows arrived, so an empty result leaves the same
                // offset for the next try.
                if (list.isNotEmpty()) {
                    pageIndexMap[warehouseId] = page + 1
                }
            }, {
                showFragmentToast("读取失败")
                LogUtils.e("getWarehouseCommodityData failed->", it)
            })
    }

    /**
     * Warehouse sources are checked in order: a preset warehouse, then the outgoing warehouse when
     * the record type is 2, then every warehouse in the current group. Only the last path fills
     * names and page counters.
     */
    private fun initWarehouses() {
        hostActivity = activity as InventoryRecordAddActivity
        val isPreset = hostActivity.isWarehousePreset()
        if (isPreset) {
            val warehouseId = hostActivity.getPresetWarehouseId()
            warehouseIdList.add(warehouseId!!)
            showType = 1
            return
        }
        if (hostActivity.getRecordType() == 2) {
            val warehouseOut = hostActivity.getOutWarehouse()
            warehouseIdList.add(warehouseOut!!.warehouseId)
            showType = 1
            return
        }
        val warehouses = BkDb.instance
            .warehouseDao()
            .getAllWarehouses(BkApp.currGroupId())
        // With no warehouses, a toast is shown and the dialog is closed, leaving warehouseIdList
        // empty.
        if (warehouses.isNullOrEmpty()) {
            showFragmentToast("数据异常")
            (activity as InventoryRecordAddActivity).dismissCommodityDialog()
            return
        }
        for (warehouse in warehouses) {
            warehouseIdList.add(warehouse.warehouseId)
            warehouseNameList.add(warehouse.name)
            pageIndexMap[warehouse.warehouseId] = 1
        }
        // A single warehouse also gets the tab-less layout.
        showType = if (warehouses.size == 1) 1 else 0
    }

    /**
     * Returns true once a query has been started, not when it succeeds; false only for a blank
     * keyword.
     */
    private fun performSearch(): Boolean {
        val keyword = rootView.findViewById<ClearEditText>(R.id.search_input).text.toString().trim()
        if (keyword.length == 0) {
            showFragmentToast("请输入搜索关键字")
            return false
        }
        // With tabs, the warehouse comes from the pager's current item; otherwise from the only id
        // in use.
        val warehouseId = if (showType == 0) {
            val index = view?.findViewById<ViewPager>(R.id.pager)?.currentItem!!
            warehouseIdList[index]
        } else {
            warehouseIdList[0]
        }
        BkDb.instance
            .commodityDao()
            .searchWarehouseCommodityData(BkApp.currGroupId(), warehouseId, "%$keyword%")
            .map {
                it.forEach { commodity ->
                    val images = BkDb.instance.imageDao().getImageByForeignId(commodity.sameCommodityId).blockingGet()
                    if (images.isNotEmpty()){
                        commodity.cover = images[0].imageName
                    }
                }
                it

            }
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ list ->
                rootView.findViewById<LinearLayout>(R.id.commodity_list_layout)
                    .setVisibility(View.GONE)
                rootView.findViewById<RecyclerView>(R.id.commodity_search_list)
                    .setVisibility(View.VISIBLE)
                // The search list is marked with the whole selection, across every warehouse, not
                // only the one searched.
                searchAdapter?.selectedItems?.clear()
                searchAdapter?.selectedItems?.addAll(selectedCommodities)
                searchAdapter?.setNewData(list)
            }, {
                showFragmentToast("搜索出错")
                LogUtils.e("searchCommodityData failed->", it)
            })
        return true
    }

    /**
     * Runs when the clear control empties the input: it switches back to the warehouse pages and
     * resyncs their selection marks.
     */
    class SearchClearListener(
        private val rootView: View,
        private val fragment: InventoryCommoditySearchFragment,
    ) : ClearEditText.OnClearListener {

        override fun onClear() {
            rootView.findViewById<LinearLayout>(R.id.commodity_list_layout).setVisibility(View.VISIBLE)
            rootView.findViewById<RecyclerView>(R.id.commodity_search_list).setVisibility(View.GONE)
            fragment.syncSelectionsToAdapters()
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Does the same switch back whenever the text becomes empty, for example when the user deletes
     * it by hand.
     */
    class SearchTextWatcher(
        private val rootView: View,
        private val fragment: InventoryCommoditySearchFragment,
    ) : SimpleTextWatcher() {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.length == 0) {
                rootView.findViewById<LinearLayout>(R.id.commodity_list_layout).setVisibility(View.VISIBLE)
                rootView.findViewById<RecyclerView>(R.id.commodity_search_list).setVisibility(View.GONE)
                fragment.syncSelectionsToAdapters()
            }
        }
    }
}
