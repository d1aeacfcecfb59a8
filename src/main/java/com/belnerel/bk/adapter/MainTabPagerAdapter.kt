/*
 * Supplies the four main tabs in a fixed order: main page, ledger, filter and mine. The fragments
 * are created once in init, and the same instances are returned for each position.
 */
package com.belnerel.bk.adapter

import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.Fragment
import com.belnerel.bk.page.main.FilterFragment
import com.belnerel.bk.page.main.LedgerTabFragment
import com.belnerel.bk.page.main.MainPageFragment
import com.belnerel.bk.page.main.MineFragment

// behavior 1: only the current fragment is resumed
class MainTabPagerAdapter(fm: androidx.fragment.app.FragmentManager) : FragmentPagerAdapter(fm, 1) {

    private val fragments = ArrayList<Fragment>()

    init {
        fragments.add(MainPageFragment())
        fragments.add(LedgerTabFragment())
        fragments.add(FilterFragment())
        fragments.add(MineFragment())
    }


    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
