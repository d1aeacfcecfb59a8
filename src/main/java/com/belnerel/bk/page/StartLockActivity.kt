/*
 * Guards entry to MainActivity with the user's saved lock: a four-character PIN pad, a fingerprint
 * prompt, or both. onCreate chooses the layout based on whether only a fingerprint lock is set.
 * setupLockScreen then starts the biometric prompt when fingerprint is enabled, and wires up the
 * PIN pad unless the screen is fingerprint-only. Either a matching PIN or a successful fingerprint
 * opens MainActivity and finishes this screen.
 */
package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.utils.BiometricHelper
import kotlinx.android.synthetic.main.activity_lock_pin.*
import com.belnerel.bk.view.pinLockView.PinLockListener

class StartLockActivity : BaseActivity(), View.OnClickListener {
    /**
     * Counts wrong PINs for this activity instance only, and starts again at zero when the
     * activity is recreated.
     */
    private var failedAttempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFingerprintOnly) {
            setContentView(R.layout.activity_lock_fingerprint)
        } else {
            setContentView(R.layout.activity_lock_pin)
        }
        setupLockScreen()
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun hasFingerprintEnabled(): Boolean {
        return BkApp.currUser.userExtra.hasFingerprintPwd()
    }

    private fun setupLockScreen() {
        if (hasFingerprintEnabled()) {
            BiometricHelper().authenticate(this, { onFingerprintSuccess() }) { onFingerprintError() }
        }

        if (!isFingerprintOnly) {
            pin_lock_view!!.attachIndicatorDots(indicator_dots)
            pin_lock_view!!.setPinLockListener(object : PinLockListener {
                override fun onComplete(pin: String) {
                    // TextUtils.equals treats two nulls as equal, and a null compared with a
                    // string as unequal.
                    if (TextUtils.equals(BkApp.currUser.userExtra.digitalPwd, pin)) {
                        openMainActivity()
                    } else {
                        // At most 5 wrong attempts are counted
                        if (failedAttempts >= 5) {
                            onMaxAttemptsReached()
                            return
                        }

                        failedAttempts++
                        pin_lock_view!!.resetPinLockView()
                        error_hint!!.visibility = View.VISIBLE
                        // After the first miss failedAttempts is 1, so the hint reports 4 tries
                        // remaining.
                        error_hint!!.text = String.format("密码输入错误，还剩%s次机会，请重试！", 5 - failedAttempts)
                    }
                }

                override fun onPinChange(pinLength: Int, intermediatePin: String) {
                    // Typing any digit hides the previous error hint.
                    if (pinLength > 0) error_hint!!.visibility = View.INVISIBLE
                }

                override fun onEmpty() {

                }
            })
            pin_lock_view!!.setPinLength(4)
            indicator_dots!!.setIndicatorType(0)

            // The fingerprint hint appears only when a fingerprint lock is also set.
            fingerprint_pwd.visibility = if (hasFingerprintEnabled()) View.VISIBLE else View.INVISIBLE

            forget_pwd.setOnClickListener(this)
        }
    }

    private fun onFingerprintSuccess() {
        openMainActivity()
    }

    private fun onFingerprintError() {
        showActivityToast("指纹解锁失败，请重试！")
    }

    private fun onMaxAttemptsReached() {
    }

    override fun onClick(v: View) {

    }

    /**
     * This is read from the current user on every access, so it reflects the saved lock settings
     * at that moment.
     */
    private val isFingerprintOnly: Boolean
        get() {
            val userExtra = BkApp.currUser.userExtra
            return !userExtra.hasDigitalPwd() && userExtra.hasFingerprintPwd()
        }
}
