/*
 * Serves two pages in a fixed order, trade export at position 0 and warehouse export at position
 * 1. The fragment instances are created once in init and reused for the lifetime of the adapter.
 */
package com.belnerel.bk.adapter

import androidx.fragment.app.FragmentPagerAdapter
import com.belnerel.bk.page.dataexport.TradeDataExportFragment
import com.belnerel.bk.page.dataexport.WarehouseExportFragment

class DataExportPagerAdapter(fm: androidx.fragment.app.FragmentManager) :FragmentPagerAdapter(fm) {
    private val fragments = arrayListOf<androidx.fragment.app.Fragment>()

    init {
        fragments.add(TradeDataExportFragment())
        fragments.add(WarehouseExportFragment())
    }

    override fun getItem(position: Int): androidx.fragment.app.Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
