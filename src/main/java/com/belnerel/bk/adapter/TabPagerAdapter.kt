package com.belnerel.bk.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.belnerel.bk.page.main.AnalysisFragment
import com.belnerel.bk.page.main.FilterFragment

/**
 * The statistics tab's page: one AnalysisFragment, whose own pager holds the overview, income and
 * expense charts under the host's tab strip.
 */
class TabPagerAdapter(fm: FragmentManager, host: FilterFragment) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = listOf<Fragment>(AnalysisFragment())

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
