/*
 * Builds one RecyclerView page with a CommoditySelectListAdapter for each warehouse id, in list
 * order. Page position i belongs to warehouseIds[i], and adapters are also stored under their id.
 * updateData replaces an adapter's selection and appends rows, while clearData empties the rows.
 * An unknown id does nothing in either call.
 */
package com.belnerel.bk.adapter

import android.content.Context
import com.blankj.utilcode.util.SizeUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.CommodityData
import decoration.SpacingItemDecoration

class WarehousePagerAdapter(private val context: Context,
                            private val warehouseIds: List<String>
) : PagerAdapter() {

    private val viewList = arrayListOf<RecyclerView>()

    private val adapters = hashMapOf<String, CommoditySelectListAdapter>()

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Removes the cached page at this position, which is the same view instantiateItem
        // returned for it.
        container.removeView(viewList[position])
    }

    override fun getCount(): Int {
        return warehouseIds.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = viewList[position]
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    fun clearData(warehouseId: String) {
        val adapter = adapters[warehouseId] ?: return
        // Empties the rows by handing the adapter a new empty list.
        adapter.setNewData(arrayListOf())
    }

    fun getAdapter(warehouseId: String): CommoditySelectListAdapter? {
        return adapters[warehouseId]
    }

    fun getView(index: Int): RecyclerView {
        return viewList[index]
    }

    /**
     * This init must stay below the viewList and adapters declarations; Kotlin runs initializers
     * in source order, so they would not exist yet if it moved above them.
     */
    init {
        warehouseIds.forEach {
            val context = context
            val pieView = RecyclerView(context)
            val linearLayoutManager = LinearLayoutManager(context)
            pieView.layoutManager = linearLayoutManager
            pieView.overScrollMode = View.OVER_SCROLL_NEVER
            val adapter = CommoditySelectListAdapter(R.layout.item_commodity_select_view)
            adapter.setEmptyView(R.layout.view_empty, pieView)
            adapter.emptyView.findViewById<TextView>(R.id.empty_host).text = "仓库是空的，快去添加产品吧"
            pieView.adapter = adapter
            val divider = SpacingItemDecoration()
            divider.setDefaults()
            divider.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
            pieView.addItemDecoration(divider)
            viewList.add(pieView)

            // With a duplicate id, both pages are built but the map keeps only the later adapter.
            adapters[it] = adapter
        }
    }

    fun updateData(warehouseId: String, datas: List<CommodityData>, selectDatas: List<CommodityData>) {
        val adapter = adapters[warehouseId] ?: return
        // The selection is replaced each call, while addData appends, so calling this twice for
        // one id shows the rows twice.
        adapter.selectedItems.clear()
        adapter.selectedItems.addAll(selectDatas)
        adapter.addData(datas)
    }

}
