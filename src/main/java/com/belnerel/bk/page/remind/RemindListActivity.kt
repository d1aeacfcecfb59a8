package com.belnerel.bk.page.remind

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.utils.ToolbarHelper

/**
 * 记账提醒. The app keeps no reminders yet (the bk_remind table has no entity or DAO), so the
 * list is shown empty.
 */
class RemindListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remind_list)
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("记账提醒")
        ToolbarHelper.setRightVisible(false)
        findViewById<TextView>(R.id.tv_message).text = "暂无提醒"
    }
}
