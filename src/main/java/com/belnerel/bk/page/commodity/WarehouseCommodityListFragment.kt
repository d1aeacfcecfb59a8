/*
 * Lists the commodities of the warehouse shown by the hosting WarehouseDetailActivity, in one of
 * two modes picked by isCommodityTypeMode. In type mode a CommodityAdapter receives one query of
 * up to 10000 rows. Otherwise a WarehouseCommodityListAdapter is filled 20 rows at a time through
 * load-more. Loads start from loadData, from load-more, and again whenever a commodity or
 * inventory event arrives on the bus. Each result gets its first image as cover before
 * dataLoadSuccess hands it to the active adapter. pageNo is shared between loadCommodityList and
 * dataLoadSuccess and only moves forward after a page is added.
 */
package com.belnerel.bk.page.commodity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.CommodityAdapter
import com.belnerel.bk.adapter.WarehouseCommodityListAdapter
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import decoration.SpacingItemDecoration
import app.event.CommodityEvent
import app.event.CommodityTypeEvent
import app.event.InventoryRecordEvent

class WarehouseCommodityListFragment : LazyFragment() {

  private var commodityList: RecyclerView? = null
  private var commodityAdapter: WarehouseCommodityListAdapter? = null
  private var commodityTypeAdapter: CommodityAdapter? = null
  /**
   * The page counter starts at 1 and sets the query offset in paged mode, for example pageNo 3
   * gives offset (3 - 1) * 20 = 40.
   */
  private var pageNo = 1
  private val pageSize = 20
  /**
   * Used as the query limit in type mode, with offset 0, so that mode reads the whole list in one
   * call.
   */
  private val vipPageSize = 10000

  override fun initListeners() {
    // The subscription is tied to the scope from createScope, so event handling stops with that
    // scope.
    BkApp.eventBus.observeEvents().`as`(createScope())
        .subscribe { onBusEvent(it) }
  }

  private fun onBusEvent(event: Any) {
    when(event) {
      is CommodityEvent, is InventoryRecordEvent -> {
        // The mode is read again on every event, and only the adapter created for the current mode
        // is non-null, so calls on the other one do nothing.
        if (isCommodityTypeMode()) {
          commodityTypeAdapter?.reset()
        } else {
          // Clearing the rows and resetting pageNo to 1 makes the reload below start again from
          // the first page instead of appending after stale rows.
          commodityAdapter?.clearData()
          commodityAdapter?.setOnLoadMoreListener({ reloadOnEvent() }, commodityList)
          pageNo = 1
        }
        loadCommodityList()
      }
      is CommodityTypeEvent -> {
        // Type names are only kept in type mode, and an event without a commodityType is ignored.
        if (!isCommodityTypeMode()) return
        val type = event.commodityType ?: return
        commodityTypeAdapter?.updateTypeName(type)
      }
    }
  }

  override fun onRootViewCreated(rootView: View) {
    super.onRootViewCreated(rootView)
    commodityList = rootView.findViewById(R.id.commodity_list)
    // Exactly one of the two adapter fields is set here, and the other stays null for the
    // fragment's lifetime.
    if (isCommodityTypeMode()) {
      val typeAdapter = CommodityAdapter(requireActivity(), getWarehouseId())
      commodityTypeAdapter = typeAdapter
      commodityList?.adapter = typeAdapter
    } else {
      val listAdapter = WarehouseCommodityListAdapter(R.layout.item_commodity)
      commodityAdapter = listAdapter
      listAdapter.setEmptyView(R.layout.empty_view, commodityList)
      commodityAdapter?.setEnableLoadMore(true)
      commodityAdapter?.setOnLoadMoreListener({ onLoadMore() }, commodityList)
      commodityAdapter?.setOnItemClickListener { adapter, view, position -> onItemClick(adapter, view, position) }
      commodityList?.adapter = commodityAdapter
      val decoration = SpacingItemDecoration()
      // Dividers start 70dp from the left edge, and the last one is hidden.
      decoration.setMargin(SizeUtils.dp2px(70f), 0, 0, 0)
      decoration.hideLastDivider()
      commodityList?.addItemDecoration(decoration)
    }
    rootView.findViewById<TextView>(R.id.add_commodity)
        .setOnClickListener { view -> onAddClick(view) }
  }

  private fun reloadOnEvent() {
    loadCommodityList()
  }

  /**
   * The cast fails with ClassCastException if the fragment is hosted by any other activity.
   */
  private fun getWarehouseId() = (activity as WarehouseDetailActivity).mWarehouse.warehouseId

  override fun loadData() {
    loadCommodityList()
  }

  private fun onLoadMore() {
    loadCommodityList()
  }

  private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
    val item = commodityAdapter?.getItem(position) ?: return
    startActivity(CommodityDetailActivity.newIntent(item))
  }

  private fun onAddClick(view: View) {
    if (BkApp.currGroupMemberCantBk()) {
      BkUtil.showMemberCantBkTip(requireActivity())
      return
    }
    startActivity(CommodityAddActivity.getAddIntent(getWarehouseId()))
  }

  private fun loadCommodityList() {
    // Type mode asks for 10000 rows from offset 0, while paged mode asks for 20 rows from the
    // offset given by pageNo.
    val pageSize =
        if (isCommodityTypeMode()) vipPageSize else this.pageSize
    val offset =
        if (isCommodityTypeMode()) 0 else (pageNo - 1) * this.pageSize
    BkDb.instance.commodityDao()
        .getWarehouseCommodityData(BkApp.currGroupId(), getWarehouseId(), pageSize, offset)
        .map { commodityDataList ->
          commodityDataList.forEach { commodityData ->
            val imageList: List<Image> = BkDb.instance.imageDao()
                .getImageByForeignId(commodityData.sameCommodityId).blockingGet()
            // A commodity with no images keeps whatever cover it already had.
            if (imageList.isNotEmpty()) {
              commodityData.cover = imageList[0].imageName
            }
          }
          commodityDataList
        }
        .`as`(createScope())
        .subscribe({ commodityDataList -> dataLoadSuccess(pageSize, commodityDataList) }, { throwable -> onLoadError(throwable) })
  }

  /**
   * pageSize is the limit that was actually requested, so the end-of-list check matches the query.
   */
  private fun dataLoadSuccess(
    pageSize: Int,
    commodityDataList: List<CommodityData>,
  ) {
    if (isCommodityTypeMode()) {
      commodityTypeAdapter?.setData(commodityDataList)
      return
    }
    commodityAdapter?.addData(commodityDataList)
    // pageNo advances even on a short page, but loadMoreEnd then stops further load-more calls.
    pageNo++
    if (commodityDataList.size < pageSize) {
      commodityAdapter?.loadMoreEnd(true)
    } else {
      commodityAdapter?.loadMoreComplete()
    }
  }

  /**
   * pageNo is left unchanged on failure, so the next load asks for the same page again.
   */
  private fun onLoadError(throwable: Throwable) {
    showFragmentToast("读取失败")
    LogUtils.e("loadCommodityListData failed->", throwable)
  }

  private fun isCommodityTypeMode(): Boolean {
    return BkApp.currUser.isUserVip &&
        (BkApp.currUser.userExtra.useCommodityType == 1)
  }

  override fun getLayoutRes(): Int {
    return R.layout.fragment_warehouse_commodity_list
  }

}
