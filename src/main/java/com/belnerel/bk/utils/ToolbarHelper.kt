/*
 * Keeps one process-wide toolbar view and changes its title and right-side button by looking up
 * child views by id on each call. setToolbar or bindToolbar must run first. Until then, or when
 * the toolbar or a child is missing, the setters do nothing, and only the most recently bound
 * toolbar is affected.
 */
package com.belnerel.bk.utils

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.page.BaseActivity

/**
 * Lint is silenced because the object keeps a View in a static field.
 */
@SuppressLint("StaticFieldLeak")
object ToolbarHelper {

    private var toolbar: RelativeLayout? = null

    fun setToolbar(toolbar: RelativeLayout?) {
        this.toolbar = toolbar
    }

    fun setTitleText(title: String) {
        toolbar?.findViewById<TextView>(R.id.tv_title)?.text = title
    }

    fun interface ClickListener {
        fun onClick()
    }

    fun setRightActionListener(l: ClickListener) {
        toolbar?.findViewById<TextView>(R.id.btn_right)?.setOnClickListener { l.onClick() }
    }

    fun showRightText(text: String) {
        toolbar?.findViewById<TextView>(R.id.btn_right)?.let {
            it.visibility = View.VISIBLE
            it.text = text
        }
    }

    fun setRightVisible(visible: Boolean) {
        toolbar?.findViewById<TextView>(R.id.btn_right)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun bindToolbar(activity: BaseActivity, toolbar: RelativeLayout) {
        this.toolbar = toolbar
        toolbar.findViewById<ImageView>(R.id.btn_back).setOnClickListener { activity.onBackPressed() }
    }
}
