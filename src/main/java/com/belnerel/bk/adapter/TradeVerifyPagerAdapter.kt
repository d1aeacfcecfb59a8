/*
 * Builds three list pages up front and hands them to a ViewPager by position, each page being a
 * SmartRefreshLayout that wraps a RecyclerView backed by a TradeListAdapter. Pages are created in
 * the order 1, 3, 2, so the refreshLayouts and recyclerViews lists hold pages 1, 3 and 2 at
 * indexes 0, 1 and 2, while adapters is keyed by page number. setPageData fills one page's adapter
 * and swaps in a fresh spacing decoration for it. Tapping a row with data passes that data to the
 * constructor callback, and pulling to refresh ends the refresh with the result of
 * VipRepository.fetchVipStatus without reloading the list.
 */
package com.belnerel.bk.adapter

import android.content.Context
import com.blankj.utilcode.util.SizeUtils
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TradeItemData
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.sync.VipRepository

class TradeVerifyPagerAdapter(
  private val context: Context,
  adapterClickCallback: (TradeItemData) -> Unit
) : PagerAdapter() {
  private val itemClickCallback = adapterClickCallback
  private val refreshLayouts = mutableListOf<SmartRefreshLayout>()
  private val recyclerViews = mutableListOf<RecyclerView>()
  /**
   * Keyed by page number (1, 2, 3), unlike the two lists above, which are indexed by creation
   * order.
   */
  private val adapters = mutableMapOf<Int, TradeListAdapter>()

  /**
   * The decoration now attached to each page, kept so setPageData can remove it before adding a
   * new one and offsets do not pile up; first is page 1, second is page 3, third is page 2.
   */
  private var firstItemDecoration: RecyclerView.ItemDecoration? = null
  private var secondItemDecoration: RecyclerView.ItemDecoration? = null
  private var thirdItemDecoration: RecyclerView.ItemDecoration? = null

  private fun setupPage(page: Int) {
    // Inflated with no parent; the view is attached to the pager only in instantiateItem.
    val view = LayoutInflater.from(context).inflate(R.layout.fragment_common_trade_list, null)
    val refreshLayout = view.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
    val recyclerView = view.findViewById<RecyclerView>(R.id.rvTradeList)
    // Only page 1 starts a refresh as soon as it is built.
    if (page == 1) {
      refreshLayout.autoRefresh()
    }
    refreshLayout.setOnRefreshListener {
      VipRepository.fetchVipStatus(
        onResult = {
          refreshLayout.finishRefresh(it)
        }
      )
    }
    refreshLayouts.add(refreshLayout)

    recyclerView.layoutManager = LinearLayoutManager(context)
    recyclerView.setHasFixedSize(true)
    recyclerView.setPadding(SizeUtils.dp2px(16f), SizeUtils.dp2px(20f), SizeUtils.dp2px(16f), SizeUtils.dp2px(20f))
    recyclerView.clipToPadding = false
    val adapter = TradeListAdapter()
    recyclerView.adapter = adapter
    // This empty view is what shows when setPageData is given an empty list.
    adapter.setEmptyView(R.layout.view_common_empty, recyclerView)
    recyclerViews.add(recyclerView)
    adapters[page] = adapter

    adapter.setOnItemClickListener { _, _, position ->
      val item = adapter.getItem(position) ?: return@setOnItemClickListener
      // Rows whose item has no data are ignored, so the callback only ever gets a non-null
      // TradeItemData.
      val data = item.data ?: return@setOnItemClickListener
      itemClickCallback.invoke(data)
    }
  }

  init {
    // The call order fixes the list indexes used by setPageData and instantiateItem.
    setupPage(1)
    setupPage(3)
    setupPage(2)
  }

  fun setPageData(page: Int, tradeList: List<TradeItemData>) {
    // A page number with no adapter is ignored.
    val adapter = adapters[page] ?: return
    adapter.clearAll()
    if (tradeList.isEmpty()) {
      // Returns before the decoration is touched, so any earlier decoration stays attached.
      adapter.setNewData(arrayListOf())
      return
    }
    adapter.setGroupedData(tradeList)
    // pages were created in the order 1, 3, 2
    when (page) {
      1 -> {
        firstItemDecoration?.let { this.recyclerViews[0].removeItemDecoration(it) }
        firstItemDecoration = createDecoration(adapter)
        this.recyclerViews[0].addItemDecoration(firstItemDecoration!!)
      }
      // Page 3 was built second, so it lives at index 1.
      3 -> {
        secondItemDecoration?.let { this.recyclerViews[1].removeItemDecoration(it) }
        secondItemDecoration = createDecoration(adapter)
        this.recyclerViews[1].addItemDecoration(secondItemDecoration!!)
      }
      else -> {
        thirdItemDecoration?.let { this.recyclerViews[2].removeItemDecoration(it) }
        thirdItemDecoration = createDecoration(adapter)
        this.recyclerViews[2].addItemDecoration(thirdItemDecoration!!)
      }
    }
  }

  /**
   * The decoration holds the adapter's data list itself and reads it whenever layout asks for
   * offsets. A row gets a 12dp top gap when the row before it has itemType 2, and the first row
   * never does; with types [1, 2, 1], only the row at index 2 gets the gap.
   */
  private fun createDecoration(adapter: TradeListAdapter): RecyclerView.ItemDecoration {
    return object : RecyclerView.ItemDecoration() {
      private val divider = ColorDrawable(Color.TRANSPARENT)
      private val dividerHeight = SizeUtils.dp2px(12f)
      private val items = adapter.data

      override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
      ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Subtracting the header count turns the adapter position into an index into items.
        val position = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition -
            adapter.headerLayoutCount
        // Header rows, and views with no adapter position, fall below zero and keep the offsets
        // from super.
        if (position <= -1) {
          return
        }
        if (position == 0) {
          outRect.set(0, 0, 0, 0)
        } else if (items[position - 1].itemType == 2) {
          outRect.set(0, dividerHeight, 0, 0)
        } else {
          outRect.set(0, 0, 0, 0)
        }
      }

      /**
       * Treats data index i as the child index and fills the 12dp band under each itemType 2 child
       * with a transparent drawable, so the gap shows whatever lies behind the list.
       */
      override fun onDraw(
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
      ) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        var i = 0
        val l = items.size - 1
        while (i <= l) {
          if (items[i].itemType == 2) {
            // Stops drawing at the first index with no child view.
            val child = parent.getChildAt(i) ?: return
            val tmp = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + tmp.bottomMargin
            val bottom = top + dividerHeight
            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
          }
          i++
        }
      }
    }
  }

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    container.removeView(obj as View)
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    // Pager position 0 shows page 1, position 1 shows page 3, and position 2 shows page 2.
    val view = refreshLayouts[position]
    (view.parent as? ViewGroup)?.removeView(view)
    // The same view is added again each time the page is instantiated, which is why it is first
    // removed from any old parent; a view that still has a parent cannot be added.
    container.addView(view)
    return view
  }

  override fun isViewFromObject(view: View, obj: Any): Boolean {
    return view == obj
  }

  override fun getCount(): Int {
    // Matches the three setupPage calls in init.
    return 3
  }
}
