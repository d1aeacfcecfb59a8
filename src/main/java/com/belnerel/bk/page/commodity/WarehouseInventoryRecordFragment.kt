/*
 * Lists the current warehouse's inventory records page by page inside WarehouseDetailActivity,
 * from which it takes the warehouse id. Each load queries the local database starting at the date
 * of the last row shown, or from the zero-time calendar plus one day when the list is empty. It
 * then fills each record's cover from its commodity's first image and hands the batch to the
 * adapter; an empty batch ends load-more. An InventoryRecordEvent clears the list and loads again
 * from the start.
 */
package com.belnerel.bk.page.commodity

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.WarehouseInventoryRecordListAdapter
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.db.InventoryRecordListItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseQuickAdapter
import app.event.InventoryRecordEvent
import java.util.Calendar
import io.reactivex.functions.Consumer

class WarehouseInventoryRecordFragment : LazyFragment() {

    private var inventoryAdapter: WarehouseInventoryRecordListAdapter? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_inventory_record
    }

    @SuppressLint("AutoDispose", "CheckResult")
    override fun initListeners() {
        // Only InventoryRecordEvent triggers a refresh; other bus events are ignored.
        val scope = createScope<Any>()
        BkApp.eventBus.observeEvents()
            .`as`(scope)
            .subscribe { o ->
                if (o is InventoryRecordEvent) {
                    onRefreshEvent()
                }
            }
    }

    override fun onRootViewCreated(rootView: View) {
        super.onRootViewCreated(rootView)
        val recordList = rootView.findViewById<RecyclerView>(R.id.inventory_record_list)
        inventoryAdapter =
            WarehouseInventoryRecordListAdapter()
        recordList.setAdapter(inventoryAdapter)
        // The empty layout is shown whenever the adapter holds no rows.
        inventoryAdapter!!.setEmptyView(R.layout.v_empty_inventory_record, recordList)
        inventoryAdapter!!.setOnItemClickListener { adapter, view1, position ->
            val item = inventoryAdapter?.getItem(position)
            if (item == null) {
                return@setOnItemClickListener
            }
            // Only items of type 1 open the detail screen, which receives the item's data; other
            // types ignore taps.
            if (item.type == 1) {
                startActivity(
                    CommodityInventoryRecordDetailActivity.createIntent(
                        item.data!!
                    )
                )
            }
        }
        inventoryAdapter!!.setEnableLoadMore(true)
        // Each load-more request calls loadInventoryRecords, which pages on from the last row
        // shown.
        inventoryAdapter!!.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { onLoadMoreAction() },
            recordList)
        rootView.findViewById<View>(R.id.add_inventory_record)
            .setOnClickListener { view ->
                if (BkApp.currGroupMemberCantBk()) {
                    // Members who cannot keep books get a tip instead of the add screen.
                    BkUtil.showMemberCantBkTip(requireActivity())
                    return@setOnClickListener
                }
                startActivity(
                    InventoryRecordAddActivity.createWarehouseIntent(
                        warehouseId
                    )
                )
            }
    }

    override fun loadData() {
        loadInventoryRecords()
    }

    private fun onRefreshEvent() {
        if (inventoryAdapter != null) {
            // Clearing the rows makes the next load start from the zero-time calendar plus one day
            // rather than from an old last row.
            inventoryAdapter!!.clearData()
        }
        if (inventoryAdapter != null) {
            // The load-more listener is attached again before reloading the cleared list.
            inventoryAdapter!!.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { onLoadMoreAction() },
                view?.findViewById<RecyclerView>(R.id.inventory_record_list))
        }
        loadInventoryRecords()
    }

    //加载更多。
    private fun onLoadMoreAction() {
        loadInventoryRecords()
    }

    //加载库存记录。
    private fun loadInventoryRecords() {
        val currGroupId = BkApp.currGroupId()
        val warehouseId = warehouseId
        val oldRecords: MutableList<InventoryRecordListItem> =
            inventoryAdapter!!.data
        var startTimeInclude: String? = null
        if (oldRecords.isNotEmpty()) {
            // The last row's date becomes the start of the next query, so paging follows row
            // order.
            val lastItem = oldRecords[oldRecords.size - 1]
            if (lastItem.data != null) {
                startTimeInclude = lastItem.data!!.date
            }
        }
        if (startTimeInclude == null) {
            // On an empty list, or when the last row has no data, the start is the zero-time
            // calendar plus one day, formatted by DateUtils.
            val cal = DateUtils.getZeroTimeCalendar()
            cal.add(Calendar.DAY_OF_MONTH, 1)
            startTimeInclude =
                DateUtils.formatDate(cal.time)
        }
        val scope = createScope<List<InventoryRecordData>>()
        BkDb.instance.inventoryRecordDao()
                .queryWarehouseInventoryRecord(
                    currGroupId,
                    warehouseId,
                    7,
                    startTimeInclude
                )
                .map { inventoryRecordDataList ->
                    //获取商品图片。
                    getCommodityImages(inventoryRecordDataList)
                }.applySingleSchedulers()
            .`as`(scope)
            .subscribe(
                Consumer { inventoryRecordList ->
                    if (inventoryAdapter != null) {
                        // Each batch goes to setRecordList, including an empty one.
                        inventoryAdapter!!.setRecordList(inventoryRecordList)
                    }
                    // An empty batch calls loadMoreEnd(true), stopping further paging; any other
                    // batch calls loadMoreComplete so paging can continue.
                    if (inventoryRecordList.isEmpty()) {
                        if (inventoryAdapter != null) {
                            inventoryAdapter!!.loadMoreEnd(true)
                        }
                    } else {
                        if (inventoryAdapter != null) {
                            inventoryAdapter!!.loadMoreComplete()
                        }
                    }
                },
                Consumer { t -> onLoadInventoryError(t) })
    }

    //读取库存记录失败。
    private fun onLoadInventoryError(t: Throwable) {
        showFragmentToast("读取失败")
        LogUtils.e("loadInventoryRecord failed->", t)
    }

    //获取商品图片。
    private fun getCommodityImages(dataList: List<InventoryRecordData>): List<InventoryRecordData> {
        // Runs inside map with one blockingGet per record. Records without sameCommodityId are
        // skipped, and a commodity with no images leaves that record's cover unchanged.
        for (i in dataList.indices) {
            val currItem: InventoryRecordData = dataList.get(i)
            if (currItem.sameCommodityId == null) {
                continue
            }
            val coverImages: List<Image> =
                BkDb.instance.imageDao()
                    .getImageByForeignId(currItem.sameCommodityId)
                    .blockingGet()
            if (coverImages.isNotEmpty()) {
                // Only the first image's name becomes the cover.
                dataList[i].cover = coverImages[0].imageName
            }
        }
        return dataList
    }

    /**
     * The host must be WarehouseDetailActivity with mWarehouse set; a missing or different host
     * makes this cast throw.
     */
    private val warehouseId: String
        get() = (activity as WarehouseDetailActivity).mWarehouse.warehouseId
}
