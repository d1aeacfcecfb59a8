/*
 * Builds three pager pages once, in the constructor, and never recreates them. Each page is a
 * RecyclerView tagged "total_0", "total_1" or "total_2". For each tag it also builds a pie, a
 * curve, a trade and a bar adapter plus a header view, each stored in a map under that tag. No
 * adapter is attached here: callers get the maps through the getters, look up a page's tag and set
 * whichever adapter that page should show. The pager itself only adds and removes the prebuilt
 * views.
 */
package com.belnerel.bk.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.belnerel.bk.R

class ChartPagerAdapter(private val context: Context) : PagerAdapter() {
    private val recyclerViews = arrayListOf<RecyclerView>()
    private val pieAdapters = hashMapOf<String, PieViewDataListAdapter>()
    private val curveAdapters = hashMapOf<String, CurveViewDataListAdapter>()
    private val tradeAdapters = hashMapOf<String, RPTradeListAdapter>()
    private val headerViews = hashMapOf<String, View>()
    private val barAdapters = hashMapOf<String, BarViewListAdapter>()

    init {
        // The range 0..2 must match the fixed count of 3 in getCount, or instantiateItem will
        // index past the list.
        for (i in 0..2) {
            val context = context
            val pieView = RecyclerView(context)
            // This tag is the key for all five maps, so a caller can go from a page's view to its
            // adapters through the tag.
            pieView.tag = "total_$i"
            val linearLayoutManager = LinearLayoutManager(context)
            pieView.layoutManager = linearLayoutManager
            pieView.setHasFixedSize(true)
            pieView.overScrollMode = View.OVER_SCROLL_NEVER
            pieView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            recyclerViews.add(pieView)

            val pieAdapter = PieViewDataListAdapter(R.layout.item_pie_view_data)
            // The page is passed only as the parent for inflating the empty view; each adapter
            // inflates its own copy, so the four empty views are separate.
            pieAdapter.setEmptyView(R.layout.view_empty, pieView)
            pieAdapter.emptyView.findViewById<TextView>(R.id.empty_host).text = "暂无记录"
            pieAdapters[(pieView.tag as String)] = pieAdapter

            val curveAdapter = CurveViewDataListAdapter(R.layout.item_curve_view_data)
            curveAdapter.setEmptyView(R.layout.view_empty, pieView)
            curveAdapter.emptyView.findViewById<TextView>(R.id.empty_host).text = "暂无记录"
            curveAdapters[pieView.tag as String] = curveAdapter

            val tradeAdapter = RPTradeListAdapter(R.layout.item_rp_trade_view)
            tradeAdapter.setEmptyView(R.layout.view_empty, pieView)
            tradeAdapter.emptyView.findViewById<TextView>(R.id.empty_host).text = "暂无记录"
            tradeAdapters[pieView.tag as String] = tradeAdapter

            val barAdapter = BarViewListAdapter()
            barAdapter.setEmptyView(R.layout.view_empty, pieView)
            barAdapter.emptyView.findViewById<TextView>(R.id.empty_host).text = "暂无记录"
            barAdapters[pieView.tag as String] = barAdapter

            // Inflated with no parent, so the root gets no layout params until a caller adds it,
            // for example as an adapter header.
            val headerView = LayoutInflater.from(context).inflate(R.layout.item_curve_view_title, null)
            headerViews[pieView.tag as String] = headerView
        }
    }

    fun getTradeAdapters(): HashMap<String, RPTradeListAdapter> {
        return tradeAdapters
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return 3
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The same cached view is added on every call; destroyItem removes it from the container
        // first, so it has no parent when it is added again.
        container.addView(recyclerViews[position])
        return recyclerViews[position]
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Pages are their own keys, because instantiateItem returns the view itself.
        return view == obj
    }

    fun getBarAdapters(): HashMap<String, BarViewListAdapter> {
        return barAdapters
    }

    fun getCurveAdapters(): HashMap<String, CurveViewDataListAdapter> {
        return curveAdapters
    }

    fun getHeaderViews(): HashMap<String, View> {
        return headerViews
    }

    fun getPieAdapters(): HashMap<String, PieViewDataListAdapter> {
        return pieAdapters
    }

    fun getRecyclerViews(): ArrayList<RecyclerView> {
        return recyclerViews
    }
}
