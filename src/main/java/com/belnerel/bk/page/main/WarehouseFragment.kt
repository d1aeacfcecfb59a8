/*
 * Shows the stock value held in each warehouse of the current group, together with their combined
 * total, and lets the user narrow the view to chosen warehouses through a popup. The list of
 * warehouses and the current selection are kept as fields. The selection drives
 * loadWarehouseMoney, which sums quantity times purchase price on a background thread and then
 * fills the total and the list. An empty selection means nothing has been chosen yet, and
 * loadWarehouses then selects every warehouse, or asks the server for a default one if none exist.
 * Dragging a row saves the new order to the server and to the local database. Bus events either
 * reset the selection or only recompute the amounts.
 */
package com.belnerel.bk.page.main

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.CommodityEvent
import app.event.InventoryRecordEvent
import app.event.SyncDataEvent
import app.event.WarehouseEvent
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.ThemeChangedFragmentManager
import com.belnerel.bk.adapter.WarehouseListAdapter
import com.belnerel.bk.adapter.WarehouseSelListAdapter
import com.belnerel.bk.bean.db.WarehouseItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.page.commodity.InventoryRecordAddActivity
import com.belnerel.bk.page.commodity.InventoryRecordListActivity
import com.belnerel.bk.page.commodity.WarehouseActivity
import com.belnerel.bk.page.commodity.WarehouseDetailActivity
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import io.reactivex.Single
import io.reactivex.SingleEmitter
import decoration.SpacingItemDecoration
import drawable.PopupBackgroundDrawable

class WarehouseFragment : LazyFragment(), View.OnClickListener {
    private var rootView: View? = null
    /**
     * Holds every warehouse of the group. It is filled by loadWarehouses or
     * generateDefaultWarehouse and must be set before the popup opens, which dereferences it with
     * !!.
     */
    private var warehouses: List<Warehouse>? = null
    private var popupWindow: PopupWindow? = null
    private var selListAdapter: WarehouseSelListAdapter? = null
    private var listAdapter: WarehouseListAdapter? = null

    //所选仓库
    private val selectedWarehouses = ArrayList<Warehouse>()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_warehouse
    }

    @SuppressLint("AutoDispose", "CheckResult")
    override fun initListeners() {
        // WarehouseEvent and SyncDataEvent empty the selection so that loadWarehouses re-reads the
        // database and selects all warehouses. Commodity and inventory-record events keep the
        // selection and only recompute the amounts.
        BkApp.eventBus.observeEvents()
            .`as`(createScope())
            .subscribe { o ->
                if (o is WarehouseEvent) {
                    selectedWarehouses.clear()
                    loadData()
                } else if (o is CommodityEvent || o is InventoryRecordEvent) {
                    loadWarehouseMoney()//更新列表
                } else if (o is SyncDataEvent) {
                    selectedWarehouses.clear()
                    loadData()
                }
            }
    }

    override fun onRootViewCreated(rootView: View) {
        super.onRootViewCreated(rootView)
        this.rootView = rootView
        listAdapter = WarehouseListAdapter(R.layout.item_warehouse_list)
        rootView.findViewById<RecyclerView>(R.id.warehouse_list).adapter = listAdapter
        rootView.findViewById<RecyclerView>(R.id.warehouse_list).setHasFixedSize(true)
        // Rows can be reordered by dragging, and swiping is turned off, so rows cannot be removed
        // by a gesture.
        val dragAndSwipeCallback = ItemDragAndSwipeCallback(listAdapter)
        val itemTouchHelper = ItemTouchHelper(dragAndSwipeCallback)
        itemTouchHelper.attachToRecyclerView(rootView.findViewById(R.id.warehouse_list))
        listAdapter?.enableDragItem(itemTouchHelper)
        listAdapter?.disableSwipeItem()
        listAdapter?.setEmptyView(
            R.layout.empty_view,
            rootView.findViewById<RecyclerView>(R.id.warehouse_list)
        )
        listAdapter?.emptyView?.setOnClickListener { }
        // The add-warehouse row is inflated from a footer layout and attached as the list's footer
        // further down.
        val header =
            LayoutInflater.from(requireContext()).inflate(R.layout.item_warehouse_list_footer, null)
        header.setOnClickListener {
            // Checks are applied in order: visitors get a login prompt, members who may not keep
            // books get a tip, and VIPs may always add. Other users may add only while the list is
            // empty or unloaded; with one warehouse, for example, they see the VIP prompt.
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(requireActivity())
                return@setOnClickListener
            }
            if (BkApp.currGroupMemberCantBk()) {
                BkUtil.showMemberCantBkTip(requireActivity())
                return@setOnClickListener
            }
            if (BkApp.currUser.isUserVip()) {
                startActivity(WarehouseActivity.createAddIntent())
            } else {
                if ((warehouses?.size ?: 0) > 0) {//普通用户最多可添加1个仓库
                    BkUtil.showOpenVipTip(requireActivity(), "普通用户最多可添加1个仓库，开通VIP可以添加任意多个仓库")
                } else {
                    startActivity(WarehouseActivity.createAddIntent())
                }
            }

        }
        listAdapter?.addFooterView(header)

        listAdapter?.setOnItemClickListener { adapter, view, position ->
            val item = listAdapter?.getItem(position) ?: return@setOnItemClickListener
            startActivity(WarehouseDetailActivity.createIntent(item.warehouseId))
        }
        listAdapter?.setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                // Saves the adapter's current order, which already reflects the drop.
                val items = listAdapter?.data ?: return
                saveOrder(items)
            }

            override fun onItemDragMoving(
                source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int
            ) {
            }

            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
            }
        })
        rootView.findViewById<LinearLayout>(R.id.warehouse_layout).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.commodity_manage).setOnClickListener(this)
        rootView.findViewById<View>(R.id.add_item_fab_1).setOnClickListener(this)

        // If a theme change has marked this key as changed, the data is reloaded and the mark is
        // cleared, so the reload happens once.
        val tcs = ThemeChangedFragmentManager
        if (tcs.isFragmentChanged("FundCommodityFragment")) {
            loadData()
            tcs.markFragmentUnchanged("FundCommodityFragment")
        }
    }

    /**
     * loadWarehouses already calls loadWarehouseMoney on its non-network paths, so the amounts are
     * computed again here. With an empty selection this call shows a total of zero and an empty
     * list.
     */
    override fun loadData() {
        loadWarehouses()
        loadWarehouseMoney()
    }

    override fun onClick(v: View) {
        val id = v.id
        // Adding an inventory record is gated only by the member check; there is no visitor check
        // here.
        if (id == R.id.add_item_fab_1) {
            if (BkApp.currGroupMemberCantBk()) {
                BkUtil.showMemberCantBkTip(requireActivity())
                return
            }
            startActivity(InventoryRecordAddActivity.createIntent())
        } else if (id == R.id.warehouse_layout) {
            showSelectPopup(v)
        } else if (id == R.id.commodity_manage) {
            startActivity(Intent(requireContext(), InventoryRecordListActivity::class.java))
        }
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun saveOrder(list: List<WarehouseItem>) {
        // Runs on the schedulers set by applySingleSchedulers, so the blocking database and
        // network calls stay off the caller. If a warehouse id has no local row, the !! throws and
        // the error handler only logs it.
        Single.create { e: SingleEmitter<Boolean> ->
            val db = BkDb.getInstance()
                .warehouseDao()
            val list1: MutableList<Warehouse> = ArrayList()
            var index = 0
            for (item in list) {
                val warehouse = db.queryForId(item.warehouseId)!!
                // Order numbers follow the adapter's order starting at 0. Rows [B, A], for
                // example, give B 0 and A 1.
                warehouse.orderNum = index++
                list1.add(warehouse)
            }
            val it = BkApp.apiService.saveWarehouseOrder(list1)
                .blockingGet()
            if (it.isResultOk) {
                if (it.data != null) {
                    // Rows returned by the server overwrite the local ones. A result that is not
                    // OK shows the server's description and emits false, which is then ignored.
                    db.update(it.data!!.toMutableList())
                }
                e.onSuccess(true)
            } else {
                showFragmentToast(it.desc)
                e.onSuccess(false)
            }
        }
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ b ->
                if (b) {
                    LogUtils.d("saveWarehouseOrder success")
                }
            }, { throwable ->
                LogUtils.e("saveWarehouseOrder failed->", throwable)
            })
    }

    private fun showSelectPopup(popupAnchorView: View) {
        //若popupwindow未初始化，则进行初始化
        if (popupWindow == null) {
            val contentView = LayoutInflater.from(requireActivity())
                .inflate(R.layout.layout_popup_warehouse_select, null)
            val rv = contentView.findViewById<RecyclerView>(R.id.wsl_rv)
            rv.layoutManager = LinearLayoutManager(requireContext())
            selListAdapter = WarehouseSelListAdapter()
            rv.adapter = selListAdapter
            val decoration = SpacingItemDecoration()
            decoration.setDefaults()
            decoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
            rv.addItemDecoration(decoration)

            // The popup is built only once, so its height is chosen from the count at first
            // opening: a fixed 255dp when there are more than 6 warehouses, or wrap-content
            // otherwise. Later changes in the count do not resize it.
            if (warehouses!!.size > 6) {
                popupWindow = PopupWindow(
                    contentView,
                    SizeUtils.dp2px(180f),
                    SizeUtils.dp2px(255f),
                    true
                )
            } else {
                popupWindow = PopupWindow(
                    contentView,
                    SizeUtils.dp2px(180f),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
                )
            }
            val shadow = PopupBackgroundDrawable(
                resources.getColor(R.color.transGray),
                SizeUtils.dp2px(15f),
                SizeUtils.dp2px(9f),
                0.25f,
                Gravity.TOP,
                3,
                8f
            )
            shadow.setOffset(SizeUtils.dp2px(16f))
            contentView.background = shadow
            popupWindow?.isTouchable = true
            popupWindow?.isOutsideTouchable = true
            //设置外部背景透明
            popupWindow?.setBackgroundDrawable(ColorDrawable(0x00000000))
        }

        //设置数据源
        selListAdapter?.setWarehouses(warehouses)
        //设置已选中的
        selListAdapter?.setSelectedWarehouses(selectedWarehouses)

        //背景阴影效果
        BkUtil.setBackgroundAlpha(requireActivity(), 0.7f)
        //设置显示效果
        popupWindow?.showAsDropDown(popupAnchorView, 0, SizeUtils.dp2px(1f))
        //设置消失监听
        popupWindow?.setOnDismissListener {
            // The listener is set again on each show and replaces the previous one.
            BkUtil.setBackgroundAlpha(requireActivity(), 1f)
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val ws = selListAdapter?.getSelectedWarehouses()
            // An empty choice keeps the previous selection, label and amounts unchanged.
            if (ws.isNullOrEmpty()) {
                showFragmentToast("请至少选择一个仓库")
                return@setOnDismissListener
            }
            //保存所选中的
            selectedWarehouses.clear()
            selectedWarehouses.addAll(ws)
            // With 5 warehouses and 2 ticked, for example, the label shows a count of 2. Ticking
            // all 5 shows the all-warehouses text instead.
            val isAll = selectedWarehouses.size == warehouses!!.size

            rootView?.findViewById<TextView>(R.id.warehouse_desc)?.text =
                if (isAll) "全部仓库" else "${selectedWarehouses.size}个仓库"

            //加载总金额及各个商品种类的金额
            loadWarehouseMoney()
        }
    }


    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadWarehouseMoney() {
        // Ids and names are copied on the calling thread before the background work starts, so
        // later changes to selectedWarehouses do not affect this run. The two lists are indexed in
        // step.
        val selWarehouseIds = ArrayList<String>(selectedWarehouses.size)
        val selWarehouseNames = ArrayList<String>(selectedWarehouses.size)
        for (item in selectedWarehouses) {
            selWarehouseIds.add(item.warehouseId)
            selWarehouseNames.add(item.name)
        }
        Single.create { e: SingleEmitter<Pair<Double, List<WarehouseItem>>> ->
            val warehouseList: MutableList<WarehouseItem> = ArrayList()
            val warehouseDao = BkDb.getInstance().warehouseDao()
            var index = 0
            var money = 0.0
            for (warehouseId in selWarehouseIds) {
                //计算当前所选仓库的总额
                var warehouseMoney = 0.0
                val wms = warehouseDao.getWarehouseMoney(
                    BkApp.currGroupId(), warehouseId
                )
                    .blockingGet()
                for (datum in wms) {
                    // For example, 3 units at 10.0 plus 2 units at 5.5 give 41.0 for that
                    // warehouse.
                    warehouseMoney += datum.amount * datum.priceIn //数量 * 进货价
                }
                // The total is the sum over the selected warehouses only.
                money += warehouseMoney
                //计算各仓库种类和金额
                val warehouseName = selWarehouseNames[index]
                val wi = WarehouseItem(warehouseId, warehouseName, warehouseMoney)
                warehouseList.add(wi)
                index++
            }
            e.onSuccess(Pair(money, warehouseList))
        }
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ pair ->
                val money = pair.first
                // The list rows keep the order of the selection, not the saved order numbers.
                val wis = pair.second
                //合计存货
                rootView?.findViewById<TextView>(R.id.total_left_money)?.text =
                    BkUtil.formatMoney(money)
                //列表数据
                listAdapter?.setNewData(wis)
            }, { throwable ->
                showFragmentToast(
                    "读取数据失败"
                )
                LogUtils.e("loadWarehouseListMoney failed->", throwable)
            })
    }

    private fun loadWarehouses() {
        // An empty selection means nothing has been chosen, so the warehouses are read from the
        // database. When there is a selection, the stored list is kept, and the selection is
        // rebuilt from the popup adapter once it exists, or otherwise from that list.
        if (selectedWarehouses.isEmpty()) {
            val warehouseDao = BkDb.getInstance().warehouseDao()
            warehouses =
                warehouseDao.getAllWarehousesIgnoreDelete(BkApp.currGroupId())
            // When this query finds no rows, a default warehouse is requested from the server.
            // Otherwise the list is read again with getAllWarehouses and all of it is selected.
            if (warehouses == null || warehouses!!.isEmpty()) {
                //生成默认仓库
                generateDefaultWarehouse()
            } else {
                val list = BkDb.getInstance()
                    .warehouseDao()
                    .getAllWarehouses(BkApp.currGroupId())
                warehouses = list
                selectedWarehouses.clear()
                selectedWarehouses.addAll(warehouses!!) //所选全部仓库
                loadWarehouseMoney()
            }
        } else {
            selectedWarehouses.clear()
            if (selListAdapter == null) {
                selectedWarehouses.addAll(if (warehouses != null) warehouses!!.toList() else ArrayList())
            } else {
                // Takes the popup's current ticks as the selection.
                selectedWarehouses.addAll(selListAdapter?.getSelectedWarehouses()!!)
            }
            loadWarehouseMoney()
        }
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun generateDefaultWarehouse() {
        // Without a connection nothing is requested, and the selection stays empty until a later
        // load.
        if (!NetworkUtils.isConnected()) {
            showFragmentToast("请检查网络连接")
            return
        }
        // Set inside map on the background thread and read in the subscriber, which also requires
        // the Optional to be present before showing it.
        var created: Warehouse? = null
        val observable = BkApp.apiService.generateDefWarehouse(
            BkApp.currGroupId(), BkApp.currUserId()
        )
            .map { t: ApiResult<Warehouse?> ->
                if (t.isResultOk) {
                    // The local insert happens while the response is being mapped, and the
                    // selection is updated on delivery. An OK result with no data maps to empty
                    // and causes no reload.
                    val w = t.data
                    if (w != null) {
                        //保存到本地
                        BkDb.getInstance().warehouseDao().insert(w)
                        created = w
                        OptionalValue.of(w)
                    } else {
                        OptionalValue.empty()
                    }
                } else {
                    OptionalValue.empty()
                }
            }
        observable.applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ t: OptionalValue<Warehouse?> ->
                val w = created
                if (t.isPresent && w != null) {
                    //显示
                    warehouses = listOf(w)
                    selectedWarehouses.clear()
                    selectedWarehouses.add(w)
                    loadWarehouseMoney()
                }
            }, { throwable ->
                showFragmentToast(
                    "读取失败"
                )
                // A failed request or local insert shows a read-failure toast and leaves the
                // selection empty.
                LogUtils.e("requireDefAccount failed->", throwable)
            })
    }


}
