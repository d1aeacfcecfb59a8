/*
 * Opens the contact picker once the contacts permission is granted, reusing request code 0 that
 * TraderAddActivity.onActivityResult handles; denial only shows a toast.
 */
package com.belnerel.bk.page.trader

import android.content.Intent
import com.blankj.utilcode.util.PermissionUtils
import com.belnerel.bk.showActivityToast

class ContactPermissionCallback(private val activity: TraderAddActivity): PermissionUtils.SimpleCallback {
    override fun onGranted() {
        activity.startActivityForResult(Intent(activity, ContactInfoActivity::class.java), 0)
    }

    override fun onDenied() {
        activity.showActivityToast("请授予读取通讯录权限")
    }


}
