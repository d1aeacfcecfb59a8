/*
 * Hosts the data-export screen: a toolbar with the export title and a tab strip with transaction
 * and inventory tabs, bound to a ViewPager whose pages come from DataExportPagerAdapter.
 */
package com.belnerel.bk.page.dataexport

import android.os.Bundle
import com.blankj.utilcode.util.ColorUtils
import android.widget.RelativeLayout
import com.belnerel.bk.R
import com.belnerel.bk.adapter.DataExportPagerAdapter
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.bossbk.tablayout.QMUITabSegment
import kotlinx.android.synthetic.main.activity_data_export.*

class DataExportActivity : BaseActivity() {

    private lateinit var pagerAdapter: DataExportPagerAdapter

    private fun initViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("数据导出")
        tab_title.addTab(QMUITabSegment.Tab("交易导出"))
        tab_title.addTab(QMUITabSegment.Tab("库存导出"))
        // The selected and unselected tab colors come from separate resource pairs in light and
        // dark mode.
        val selectedColor = ColorUtils.getColor(if (!BkUtil.isDarkMode()) R.color.colorPrimary else R.color.colorPrimaryDark)
        val normalColor = ColorUtils.getColor(
            if (!BkUtil.isDarkMode()) R.color.colorTitle else R.color.colorTitleWhite
        )
        tab_title.setDefaultSelectedColor(selectedColor)
        tab_title.setDefaultNormalColor(normalColor)
        val thumb = tab_title.context.resources.getDrawable(R.drawable.tab_thumb)
        tab_title.setIndicatorDrawable(thumb)
        val textSize = tab_title.resources.getDimension(R.dimen.text_size_14).toInt()
        tab_title.setTabTextSize(textSize)

        tab_title.setItemSpaceInScrollMode(100)
        pagerAdapter = DataExportPagerAdapter(supportFragmentManager)
        pager?.adapter = pagerAdapter
        // Called only after the tabs are added and the adapter is assigned to the pager.
        tab_title.setupWithViewPager(pager, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, whose synthetic view references resolve against
        // it.
        setContentView(R.layout.activity_data_export)
        initViews()
    }
}
