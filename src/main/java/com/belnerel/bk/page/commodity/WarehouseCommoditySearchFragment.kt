/*
 * Searches the hosting warehouse's commodities by a typed keyword and shows the matches in a
 * CommodityListAdapter. A search starts from the Enter key or the search button. searchCommodities
 * checks the input, queries the database, sets each match's first image as cover and replaces the
 * list. Its Boolean result tells the caller whether a query was started, and the keyboard is
 * hidden only then. The cancel button asks WarehouseDetailActivity to close this fragment, and
 * clearing the input empties the results.
 */
package com.belnerel.bk.page.commodity

import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.CommodityListAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.page.BaseFragment
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import com.chad.library.adapter.base.BaseQuickAdapter
import decoration.SpacingItemDecoration

class WarehouseCommoditySearchFragment : BaseFragment(), View.OnClickListener {

  private var searchRootView: View? = null
  private var searchAdapter: CommodityListAdapter? = null

  override fun onRootViewCreated(rootView: View) {
    super.onRootViewCreated(rootView)
    // The root is kept so that onClick and searchCommodities can find the input field later.
    searchRootView = rootView
    val titleLayout = rootView.findViewById<RelativeLayout>(R.id.search_title_layout)
    // Top padding equal to the status bar height keeps the title clear of the status bar.
    titleLayout.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
    val searchInputEt = rootView.findViewById<ClearEditText>(R.id.search_input)
    searchInputEt.background =
        DrawableUtils.createSolidRoundDrawable(
            requireActivity(), R.color.colorBackground, 18
        )
    val searchList = rootView.findViewById<RecyclerView>(R.id.search_list)
    searchAdapter = CommodityListAdapter(R.layout.item_settlement_record_child)
    searchList.adapter = searchAdapter
    searchAdapter?.setEmptyView(R.layout.empty_view, searchList)
    searchAdapter?.setOnItemClickListener { adapter, view, position -> onItemClick(adapter, view, position) }
    val decoration = SpacingItemDecoration()
    decoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
    decoration.hideLastDivider()
    searchList.addItemDecoration(decoration)
    rootView.findViewById<TextView>(R.id.cancel).setOnClickListener(this)
    rootView.findViewById<TextView>(R.id.search).setOnClickListener(this)
    // afterTextChanged is empty, so typing alone never searches, while clearing the field drops
    // the shown results.
    searchInputEt.setOnClearListener(object : ClearEditText.OnClearListener {

      override fun afterTextChanged(s: Editable) {
      }

      override fun onClear() {
        searchAdapter?.data?.clear()
        searchAdapter?.notifyDataSetChanged()
      }
    })
    // The keyboard opens 200ms after view creation, looking the input up again by id.
    BkApp.mainHandler.postDelayed({
      KeyboardUtils.showSoftInput(rootView.findViewById<ClearEditText>(R.id.search_input))
    }, 200L)
    // Both Enter down and up events are consumed so the field gets no default Enter handling. The
    // search runs only on ACTION_UP, so one press searches once.
    val listener = View.OnKeyListener { v, keyCode, event ->
      var result = false
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        result = true
        if (event.action == KeyEvent.ACTION_UP && searchCommodities()) {
          KeyboardUtils.hideSoftInput(v)
        }
      }
      result
    }
    searchInputEt.setOnKeyListener(listener)
  }

  override fun getLayoutRes(): Int {
    return R.layout.fragment_warehouse_commodity_search
  }

  override fun onClick(v: View) {
    // The clicked view is matched by comparing it with views found by id. If the fragment has no
    // view, neither branch matches.
    when (v) {
      view?.findViewById<View>(R.id.cancel) -> {
        (activity as WarehouseDetailActivity).closeSearchFragment()
        // searchRootView is set in onRootViewCreated, so it is non-null once clicks can arrive.
        KeyboardUtils.hideSoftInput(searchRootView!!.findViewById<ClearEditText>(R.id.search_input))
      }
      view?.findViewById<View>(R.id.search) -> {
        if (searchCommodities()) {
          KeyboardUtils.hideSoftInput(searchRootView!!.findViewById<ClearEditText>(R.id.search_input))
        }
      }
      else -> {
      }
    }
  }

  private fun searchCommodities(): Boolean {
    var name = searchRootView?.findViewById<ClearEditText>(R.id.search_input)?.text.toString().trim()
    // An empty or whitespace-only keyword shows a toast and returns false, so the keyboard stays
    // open.
    if (name.isEmpty()) {
      showFragmentToast("请输入关键字")
      return false
    }
    // The keyword is wrapped in percent signs, for example "tea" becomes "%tea%" before it is
    // passed to searchWarehouseCommodityData.
    name = "%$name%"
    val warehouseId = (activity as WarehouseDetailActivity).mWarehouse.warehouseId
    val db = BkDb.instance
    db.commodityDao()
        .searchWarehouseCommodityData(BkApp.currGroupId(), warehouseId, name)
        .map { commodityDataList ->
          commodityDataList.forEach { commodityData ->
            val imageList: List<Image> = db.imageDao()
                .getImageByForeignId(commodityData.sameCommodityId).blockingGet()
            if (imageList.isNotEmpty()) {
              commodityData.cover = imageList[0].imageName
            }
          }
          commodityDataList
        }
        .applySingleSchedulers()
        .`as`(createScope())
        .subscribe({ commodityDataList ->
          searchAdapter?.setNewData(commodityDataList)
        }) { throwable ->
          showFragmentToast("搜索出错")
          LogUtils.e("searchWarehouseCommodityData failed->", throwable)
        }
    // True only means a query was started. Failures arrive later through the error callback.
    return true
  }

  private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
    // A position with no item is ignored instead of opening a detail page.
    val item = searchAdapter?.getItem(position) ?: return
    startActivity(CommodityDetailActivity.newIntent(item))
  }
}
