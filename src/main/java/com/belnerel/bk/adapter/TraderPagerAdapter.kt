/*
 * Builds one RecyclerView, TraderListAdapter and LinearLayoutManager per tab. They are keyed by an
 * integer tab key, while pages are kept in the order they were added. Because the keys are added
 * as 0, 1, 4, 3, 2, page position 2 shows key 4 and position 4 shows key 2. setTraderData,
 * getAdapter and getLayoutManager take the key, not the page position. Taps on rows of type 0 are
 * ignored; other rows pass their trader to the constructor callback.
 */
package com.belnerel.bk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Trader

class TraderPagerAdapter(private val context: Context, private val adapterClickCallback : (Trader) -> Unit) : androidx.viewpager.widget.PagerAdapter() {
    private val recyclerViews = ArrayList<RecyclerView>()

    private val adapters = hashMapOf<Int, TraderListAdapter>()

    private val layoutManagers = hashMapOf<Int, LinearLayoutManager>()

    /**
     * The call order sets the page order and is separate from the keys, so reordering these calls
     * moves pages without changing the keys.
     */
    init {
        addTab(0)
        addTab(1)
        addTab(4)
        addTab(3)
        addTab(2)
    }

    private fun addTab(tabEnum : Int) {
        val recyclerView = RecyclerView(context)
        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        val adapter = TraderListAdapter()
        recyclerView.adapter = adapter
        adapter.setEmptyView(R.layout.view_empty, recyclerView)
        recyclerViews.add(recyclerView)
        adapters[tabEnum] = adapter
        layoutManagers[tabEnum] = linearLayoutManager
        adapter.setOnItemClickListener { _, _, position ->
            val data = adapter.getItem(position) ?: return@setOnItemClickListener
            if(data.itemType == 0) {
                return@setOnItemClickListener
            }
            // Rows of any type other than 0 must carry a non-null trader, or this throws.
            adapterClickCallback(data.trader!!)
        }
    }

    fun setTraderData(tabIndex: Int, data: List<Trader>) {
        // An unknown key is ignored.
        val adapter = adapters[tabIndex] ?: return
        adapter.setTraderList(data)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        // The page count comes from the tabs added in init, which is five.
        return recyclerViews.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(recyclerViews[position])
        return recyclerViews[position]
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    fun getAdapter(index: Int): TraderListAdapter? {
        return adapters[index]
    }

    fun getLayoutManager(index: Int): LinearLayoutManager? {
        return layoutManagers[index]
    }
}
