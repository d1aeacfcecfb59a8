/*
 * The settings screen registers click handling on three rows. onClick chooses by view id, opening
 * AboutUsActivity or AccountPwdActivity.
 */
package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.belnerel.bk.R
import com.belnerel.bk.utils.ToolbarHelper

/**
 * 设置
 */
class SetupActivity : BaseActivity(), View.OnClickListener{
    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("设置")
        findViewById<LinearLayout>(R.id.account_pwd_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.remind_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.about_us_layout).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.about_us_layout -> startActivity(Intent(this, AboutUsActivity::class.java))
            R.id.account_pwd_layout -> startActivity(Intent(this, AccountPwdActivity::class.java))
        }
    }

    /**
     * setContentView must come first, because initViews looks up the toolbar and rows by id.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_setup)
        initViews()
    }

}
