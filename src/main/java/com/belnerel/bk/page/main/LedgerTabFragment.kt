/*
 * Hosts a three-page ledger screen in which a tab strip drives a ViewPager. The tab strip's
 * colours follow dark mode, and the toolbar is padded below the status bar. Each time a page is
 * selected, and once more when the fragment loads its data, the page fragment is told it is
 * visible so that it can load lazily.
 */
package com.belnerel.bk.page.main

import android.view.View
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.belnerel.bk.R
import com.belnerel.bk.adapter.LedgerPagerAdapter
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.utils.BkUtil
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.SimpleOnTabSelectedListener
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener

class LedgerTabFragment : LazyFragment() {
    private lateinit var mAdapter: LedgerPagerAdapter
    override fun getLayoutRes(): Int {
        return R.layout.fragment_main_ledger
    }

    override fun onRootViewCreated(rootView: View) {
        super.onRootViewCreated(rootView)
        // Pushes the toolbar content below the status bar by using the bar's height as top
        // padding.
        rootView.findViewById<FrameLayout>(R.id.toolbar).setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
        val tabSegment: QMUITabSegment = rootView.findViewById(R.id.pager_title)
        val selColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tabSelFontNight else R.color.tabSelFont)
        val normalColor = ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tabFontNight else R.color.tabFont)
        tabSegment.setDefaultSelectedColor(selColor)
        tabSegment.setDefaultNormalColor(normalColor)
        tabSegment.setTabTextSize(tabSegment.resources.getDimension(R.dimen.tabSegmentText).toInt())
        tabSegment.setItemSpaceInScrollMode(60)
        tabSegment.setIndicatorDrawable(tabSegment.context.resources.getDrawable(R.drawable.tab_indicator))
        val tabsSelectedListener = TabSelectListener()
        tabSegment.addOnTabSelectedListener(tabsSelectedListener)
        tabSegment.selectTab(0)
        // The tab strip is bound to the pager before the adapter is set a few lines below, so its
        // tabs are filled only when that adapter is attached.
        tabSegment.setupWithViewPager(rootView.findViewById(R.id.pager), true)
        tabSegment.notifyDataChanged()
        val titles = listOf("账户", "借贷", "库存")
        mAdapter = LedgerPagerAdapter(childFragmentManager, titles)
        rootView.findViewById<ViewPager>(R.id.pager).adapter = mAdapter
        // A limit equal to the page count (3) keeps every page alive, so swiping back never
        // rebuilds a page.
        rootView.findViewById<ViewPager>(R.id.pager).offscreenPageLimit = titles.size
        rootView.findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) {
                selectTab(i)
            }
        })
    }

    override fun loadData() {
        // onPageSelected does not fire for the page shown first, so page 0 is made visible here by
        // hand.
        selectTab(0) //手动选择第1个
    }

    private class TabSelectListener : SimpleOnTabSelectedListener() {
        override fun onTabSelected(index: Int) {
        }
    }

    /**
     * Uses mAdapter, so it must not run before onRootViewCreated. It also requires every pager
     * item to be a LazyFragment, or the cast throws.
     */
    private fun selectTab(index: Int) {
        (mAdapter.getItem(index) as LazyFragment).setUserVisibleHint(true)
    }
}
