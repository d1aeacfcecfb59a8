/*
 * Routes app start. Without a stored access token, it opens the main flow only if a local visitor
 * user exists, and otherwise opens the WeChat login screen. With a token, it opens the main flow
 * and starts three background checks. The splash finishes itself on every path.
 */
package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.blankj.utilcode.util.SPStaticUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.BkService
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.page.main.MainActivity

class SplashActivity : BaseActivity() {
    private var finishAfterSplash: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val token = SPStaticUtils.getString("SP_KEY_ACCESS_TOKEN", "")
        if (TextUtils.isEmpty(token)) {
            val user = BkDb.getInstance().userDao().getVisitorUser()
            if (user != null) {
                openMainScreen()
            } else {
                openLoginScreen()
            }
        } else {
            openMainScreen()

            // These services start only on the token path, after the next screen has been
            // launched.
            BkService.startCheckDefAccount(this)
            BkService.startCheckDefAccountAgain(this)
            BkService.startCheckGroupMemberNew(this)
        }
    }

    private fun openLoginScreen() {
        val intent = Intent(this, LoginByWX::class.java)
        startActivity(intent)
        finish()
    }

    fun openMainScreen() {
        if (finishAfterSplash) {
            finish()
        } else {
            // Users who have set a PIN or a fingerprint lock pass through StartLockActivity before
            // reaching MainActivity.
            val intent = Intent(this, if (BkApp.currUser.userExtra.run { hasDigitalPwd() || hasFingerprintPwd() }) StartLockActivity::class.java else MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
