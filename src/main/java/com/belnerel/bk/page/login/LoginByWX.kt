package com.belnerel.bk.page.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.GenerateDefUserData
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPStaticUtils

/**
 * Sign-in screen: WeChat sign-in, or try the app as a visitor whose data stays on this device.
 * Launch type 0 is a normal sign-in, 1 a forced one (the user was removed from the group).
 */
class LoginByWX : BaseActivity(), View.OnClickListener {

    companion object {
        private const val PARAM_LAUNCH_TYPE = "PARAM_LAUNCH_TYPE"

        fun createIntent(launchType: Int, context: Context = BkApp.appContext): Intent {
            return Intent(context, LoginByWX::class.java)
                .putExtra(PARAM_LAUNCH_TYPE, launchType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_wx)
        findViewById<View>(R.id.login_wx).setOnClickListener(this)
        findViewById<View>(R.id.login_visitor).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.login_visitor -> loginAsVisitor()
        }
    }

    private fun loginAsVisitor() {
        SPStaticUtils.put("userProtocol", true)
        showDialog()
        GenerateDefUserData.generateDefUserData()
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                dismissLoadingDialog()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, {
                dismissLoadingDialog()
                LogUtils.e("loginAsVisitor failed->", it)
                showToast("创建游客数据失败")
            })
    }
}
