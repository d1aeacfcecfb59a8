/*
 * Shows the current group's inventory records as a paged, date-sorted list, with a drop-down popup
 * that filters them by record kind. Each page is read from the local database with the date of the
 * oldest shown entry as its cursor. Covers are attached, records are grouped into
 * InventoryRecordListData entries by sameGroupId, and the entries are filtered by the selected
 * type before being appended to the adapter. A page the filter empties starts another query from
 * pageEndDate, so loading goes on until a query returns no rows. Picking another type, or
 * receiving an InventoryRecordEvent, cancels the running load, empties the list and starts again
 * from the newest records.
 */
package com.belnerel.bk.page.commodity

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.InventoryRecordListAdapter
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.db.InventoryRecordListData
import com.belnerel.bk.bean.db.InventoryRecordTypeItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.disposables.Disposable
import decoration.SpacingItemDecoration
import drawable.PopupBackgroundDrawable
import app.event.InventoryRecordEvent
import kotlinx.android.synthetic.main.a_inventory_record_list.*
import java.util.Calendar

class InventoryRecordListActivity : BaseActivity() {

    /**
     * Created in setupViews, and loadData dereferences it with !!, so setupViews must run before
     * the first load.
     */
    private var adapter: InventoryRecordListAdapter? = null
    private var popupWindow: PopupWindow? = null
    /**
     * The page query in flight. It is disposed before each reset so that a stale page is not
     * appended to the emptied list.
     */
    private var loadDisposable: Disposable? = null
    /** The oldest date among the records of the last page queried, before the type filter. */
    private var pageEndDate: String? = null
    /**
     * Filter choices shown in the popup. groupRecords matches the Int: 0 keeps everything, 2 and 1
     * select by the entry's type, and any other value (here 3) keeps entries whose typeId is "2".
     */
    private val inventoryRecordTypeList: ArrayList<InventoryRecordTypeItem> = arrayListOf(
            InventoryRecordTypeItem(0, "全部记录"),
            InventoryRecordTypeItem(2, "出库记录"),
            InventoryRecordTypeItem(1, "入库记录"),
            InventoryRecordTypeItem(3, "调拨记录")
    )
    private val inventoryRecordTypeListAdapter = InventoryRecordTypeListAdapter(inventoryRecordTypeList)

    companion object

    /**
     * Starts on the first choice, typeId 0, which applies no filter.
     */
    private var selectedTypeItem = inventoryRecordTypeList[0]

    private fun setupViews() {
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("全部记录")
        adapter = InventoryRecordListAdapter(R.layout.list_item_inventory_record)
        inventory_record_list.adapter = adapter
        adapter?.setEmptyView(R.layout.empty_inventory_record_list, inventory_record_list)
        adapter?.setOnItemClickListener { adapter, view, position -> onInventoryItemClick(adapter, view, position) }
        adapter?.setEnableLoadMore(true)
        // Each load-more request loads the next page, taking its cursor from the adapter's last
        // item.
        adapter?.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { onLoadMoreRequested() }, inventory_record_list)
        title_layout.setOnClickListener { onTitleClick(it) }
    }

    private fun onInventoryItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val data = this.adapter?.getItem(position) ?: return
        startActivity(InventoryRecordDetailActivity.newIntent(data))
    }

    private fun onLoadMoreRequested() {
        loadData()
    }

    private fun onTitleClick(view: View) {
        showTypePopup(view)
    }

    /**
     * Pages by date. The cursor is before, else the date of the last item already in the adapter.
     * With no data it is the start of tomorrow, so today's records fall in the first page. Seven
     * is passed as the page size.
     */
    private fun loadData(before: String? = null) {
        val data = adapter!!.data
        // Each page is sorted newest first before it is appended, so the last adapter item closes
        // the most recent page.
        var lastInventoryDate = before ?: if (data.isNotEmpty()) {
            data[data.size - 1].date
        } else {
            null
        }
        if (lastInventoryDate == null) {
            // Example: with an empty list the cursor is today's midnight plus one day, formatted
            // by DateUtils.formatDate.
            lastInventoryDate = DateUtils.getZeroTimeCalendar()
                    .also { it.add(Calendar.DATE, 1) }
                    .time
                    .let { DateUtils.formatDate(it) }
        }
        // The query takes the group id, a page size of 7 and the cursor. pageEndDate is taken from
        // the raw rows, before grouping and filtering, so it is null only when the query returned
        // nothing.
        loadDisposable = BkDb.instance.inventoryRecordDao()
                .queryAllInventoryRecord(BkApp.currGroupId(), 7, lastInventoryDate)
                .doOnSuccess { pageEndDate = it.minOfOrNull { record -> record.date } }
                .map { inventoryRecordData -> attachCovers(inventoryRecordData) }
                .map { inventoryRecordDataList -> groupRecords(inventoryRecordDataList) }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ inventoryRecordListData -> onDataLoaded(inventoryRecordListData) }, { e -> onLoadError(e) })
    }

    private fun groupRecords(inventoryRecordDataList: List<InventoryRecordData>): ArrayList<InventoryRecordListData> {
        val inventoryData = ArrayList<InventoryRecordListData>()
        // 根据重复调拨id分组记录
        val singleRecords = inventoryRecordDataList.groupBy { r -> r.sameGroupId }
        val inventoryRecordDao = BkDb.instance.inventoryRecordDao()
        for ((_, records) in singleRecords) {
            // This is a mutable copy, because the pairing step below adds records to it and
            // removes records from it.
            val list = ArrayList(records)
            val inventoryRecordListData = InventoryRecordListData()
            // Taken before any change to list, so the entry's type, typeId, date and memo come
            // from this record even if it is later removed.
            val firstRecord = list[0]
            // The loop runs over a map built before it starts, so the add and remove calls on list
            // do not disturb the iteration.
            if (firstRecord.typeId == "2") {
                // 根据商品id分组，同id商品记录数量小于2时查找另一端的记录补全，找不到则移除该记录
                list.groupBy { r -> r.sameCommodityId }
                        .forEach { (_, groups) ->
                            if (groups.size < 2) {
                                val record = groups[0]
                                // 其他仓库调拨记录
                                val otherWarehouseRecord = inventoryRecordDao.queryInventoryRecordDeletedByWarehouseBeDeleted(BkApp.currGroupId(), record.commodityId, record.sameCommodityId
                                        ?: "", record.sameGroupId ?: "")
                                if (otherWarehouseRecord != null) {
                                    // 去拿图片
                                    if (otherWarehouseRecord.sameCommodityId != null) {
                                        // This is the same cover lookup as attachCovers. It is
                                        // done here because the counterpart was not in the page's
                                        // query result.
                                        val imagePathList: List<Image> = BkDb.instance.imageDao()
                                                .getImageByForeignId(otherWarehouseRecord.sameCommodityId!!)
                                                .blockingGet()
                                        if (imagePathList.isNotEmpty()) {
                                            otherWarehouseRecord.cover = imagePathList[0].imageName
                                        }
                                    }
                                    list.add(otherWarehouseRecord)
                                } else {
                                    list.remove(record)
                                }
                            }
                        }
            }
            inventoryRecordListData.type = firstRecord.type
            inventoryRecordListData.typeId = firstRecord.typeId ?: ""
            inventoryRecordListData.date = firstRecord.date
            inventoryRecordListData.memo = firstRecord.memo
            inventoryRecordListData.inventoryRecordDatas = list
            inventoryData.add(inventoryRecordListData)
        }
        // Newest first; see compareByDateDesc.
        inventoryData.sortWith(Comparator { o1, o2 -> compareByDateDesc(o1, o2) })
        val dataList = ArrayList<InventoryRecordListData>()
        when (selectedTypeItem.typeId) {
            0 -> {
                dataList.addAll(inventoryData)
            }
            2 -> {
                inventoryData.forEach { data ->
                    if (data.type == 0 && TextUtils.isEmpty(data.typeId)) {
                        dataList.add(data)
                    }
                }
            }
            1 -> {
                inventoryData.forEach { data ->
                    if (data.type == 1) {
                        dataList.add(data)
                    }
                }
            }
            else -> {
                inventoryData.forEach { data ->
                    if (data.typeId == "2") {
                        dataList.add(data)
                    }
                }
            }
        }
        return dataList
    }

    private fun compareByDateDesc(o1: InventoryRecordListData, o2: InventoryRecordListData): Int {
        // The arguments are swapped against String's natural order, so later date strings sort
        // first.
        return o2.date.compareTo(o1.date)
    }

    /**
     * An empty list ends load-more for good. A page the type filter emptied loads the next one,
     * from the oldest date it held.
     */
    private fun onDataLoaded(inventoryRecordListData: ArrayList<InventoryRecordListData>) {
        // Appending an empty list changes nothing on screen; the checks below decide whether to
        // query again.
        adapter?.addData(inventoryRecordListData)
        val nextDate = pageEndDate
        // Example: a page of seven records that are all filtered out gives an empty list with
        // pageEndDate set to their oldest date, so the next query starts there. loadData
        // overwrites pageEndDate, so a query with no rows ends the chain.
        if (inventoryRecordListData.isEmpty() && nextDate != null) return loadData(nextDate)
        if (inventoryRecordListData.isEmpty()) {
            adapter?.loadMoreEnd(true)
        } else {
            adapter?.loadMoreComplete()
        }
    }

    private fun onLoadError(e: Throwable) {
        showActivityToast("读取失败")
        LogUtils.e("queryAllInventoryRecord failed->", e)
    }

    /**
     * Sets each record's cover to the first image stored under its sameCommodityId and leaves
     * records without one unchanged. It changes and returns the same list.
     */
    private fun attachCovers(commodityDataList: List<InventoryRecordData>): List<InventoryRecordData> {
        for (inventoryRecordData in commodityDataList) {
            if (inventoryRecordData.sameCommodityId != null) {
                val imagePathList: List<Image> = BkDb.instance.imageDao()
                        .getImageByForeignId(inventoryRecordData.sameCommodityId!!)
                        .blockingGet()
                if (imagePathList.isNotEmpty()) {
                    inventoryRecordData.cover = imagePathList[0].imageName
                }
            }
        }
        return commodityDataList
    }

    private fun showTypePopup(anchor: View) {
        // The popup and its list are built once and reused on later taps.
        if (popupWindow == null) {
            val popupView = LayoutInflater.from(this)
                    .inflate(R.layout.list_type, null)
            val typeList: RecyclerView = popupView.findViewById(R.id.type_list)
            typeList.layoutManager = LinearLayoutManager(this)
            typeList.adapter = inventoryRecordTypeListAdapter
            val spacingItemDecoration = SpacingItemDecoration()
            spacingItemDecoration.hideLastDivider()
            typeList.addItemDecoration(spacingItemDecoration)
            popupWindow = PopupWindow(popupView, SizeUtils.dp2px(160f),
                    ViewGroup.LayoutParams.WRAP_CONTENT, true)
            // Marks the current type before the first show. Later changes go through
            // onTypeItemClick.
            inventoryRecordTypeListAdapter.setSelectedItem(selectedTypeItem)
            popupView.background = PopupBackgroundDrawable(
                    resources.getColor(R.color.white),
                    SizeUtils.dp2px(15f),
                    SizeUtils.dp2px(9f),
                    0.25f,
                    Gravity.TOP,
                    Gravity.CENTER,
                    8f)
            inventoryRecordTypeListAdapter.setOnItemClickListener { adapter, view, position ->
                onTypeItemClick(adapter, view, position)
            }

            popupWindow?.isTouchable = true
            popupWindow?.isOutsideTouchable = true
            // An empty drawable gives the popup a non-null background, which PopupWindow needs so
            // that touches outside dismiss it.
            popupWindow?.setBackgroundDrawable(BitmapDrawable(null as Bitmap?))
        }
        // Dims the activity while the popup is open; onPopupDismiss restores full opacity.
        BkUtil.setBackgroundAlpha(this, 0.7f)
        // Shown 50 px left of the anchor and 1 dp below it.
        popupWindow?.showAsDropDown(anchor, -50, SizeUtils.dp2px(1f))
        popupWindow?.setOnDismissListener { onPopupDismiss() }
    }

    private fun onTypeItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = inventoryRecordTypeListAdapter.getItem(position) ?: return
        // Choosing the type already selected only closes the popup and keeps the loaded pages.
        if (item.typeId == selectedTypeItem.typeId) {
            popupWindow?.dismiss()
            return
        }
        selectedTypeItem = item
        inventoryRecordTypeListAdapter.setSelectedItem(item)
        ToolbarHelper.setTitleText(item.typeName)
        popupWindow?.dismiss()
        // Cancelled first so that a page still loading for the old type is not appended after the
        // clear. With the adapter empty, loadData starts again from tomorrow's cursor.
        loadDisposable?.dispose()
        this.adapter?.setNewData(ArrayList())
        loadData()
    }

    private fun onPopupDismiss() {
        BkUtil.setBackgroundAlpha(this, 1.0f)
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupViews binds the views, and setupViews must run before
        // loadData.
        setContentView(R.layout.a_inventory_record_list)
        setupViews()
        loadData()

        subscribeEvents()
    }

    private fun subscribeEvents() {
        BkApp.eventBus.observeEvents()
                .`as`(autoDisposeScope())
                .subscribe { obj -> onEvent(obj) }
    }

    private fun onEvent(obj: Any?) {
        when (obj) {
            is InventoryRecordEvent -> {
                // Any InventoryRecordEvent resets the list as a type change does: it cancels,
                // clears, and reloads from the cursor that loadData derives from what the adapter
                // then holds.
                loadDisposable?.dispose()
                adapter?.clearData()
                // The load-more listener is replaced with onReloadRequested, which also just calls
                // loadData.
                adapter?.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { onReloadRequested() }, inventory_record_list)
                loadData()
            }
        }
    }

    private fun onReloadRequested() {
        loadData()
    }
}
