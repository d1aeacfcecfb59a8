/*
 * Supplies a view pager with three fixed pages: account list, loans and warehouses. Each page is
 * paired with a caller-supplied title at the same position.
 */
package com.belnerel.bk.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.belnerel.bk.page.main.AccountListFragment
import com.belnerel.bk.page.main.LoanFragment
import com.belnerel.bk.page.main.WarehouseFragment

class LedgerPagerAdapter(
    fm: FragmentManager,
    private val titles: List<String>
) : FragmentPagerAdapter(fm) {

    private val fragments = arrayListOf<Fragment>()

    /**
     * The pages are built once per adapter in this order, so positions 0, 1 and 2 always map to
     * these three fragments.
     */
    init {
        fragments.add(AccountListFragment())
        fragments.add(LoanFragment())
        fragments.add(WarehouseFragment())
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The page count comes from the fragment list, so titles must hold at least three entries
        // or this index throws.
        return titles[position]
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }
}
