/*
 * Shows the account and password settings: the user's nickname, whether a digital PIN exists, and
 * a fingerprint-protection switch. onCreate inflates the layout, refreshSecurityState fills the
 * rows from BkApp.currUser.userExtra, and then a subscription to the app event bus relabels the
 * PIN row on each PwdChangedEvent. Tapping the PIN row goes one of two ways. With no PIN it opens
 * PinLockActivity with op 0. With a PIN it shows a reusable dialog whose buttons open
 * PinLockActivity with op 1 or 2. Fingerprint toggles write openFingerprintPwd into the shared
 * UserExtra and persist it through the DAO.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import app.event.PwdChangedEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BiometricHelper
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers

/**
 * 账号与密码
 */
class AccountPwdActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created lazily on the first showDigitalPwdDialog call, then reused for every later call.
     */
    private var dialog: Dialog? = null
    /**
     * Assigned only in refreshSecurityState when the fingerprint status is not negative.
     * setFingerprintSwitchSilently reattaches it, and that method is reached only from this
     * listener, so the listener is set by then.
     */
    private lateinit var fingerprintSwitchListener: CompoundButton.OnCheckedChangeListener

    private fun observePwdEvents() {
        // The subscription is bound through autoDisposeScope(). Any event type can arrive, so
        // onPwdEvent filters the events.
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe { onPwdEvent(it) }
    }

    private fun onPwdEvent(o: Any) {
        if (o is PwdChangedEvent) {
            val userExtra = BkApp.currUser.userExtra
            // Checks the raw digitalPwd string for emptiness, while refreshSecurityState uses
            // hasDigitalPwd(). Both paths write the same two labels.
            if (TextUtils.isEmpty(userExtra.digitalPwd)) {
                findViewById<TextView>(R.id.digital_pwd).text = "未设置"
            } else {
                findViewById<TextView>(R.id.digital_pwd).text = "已设置"
            }
        }
    }



    private fun startPinLockActivity(opType: Int) {
        val intent = PinLockActivity.createIntent(opType)
        startActivity(intent)
    }

    private fun refreshSecurityState() {
        val weixin = findViewById<TextView>(R.id.weixin)
        weixin.text = BkApp.currUser.nickname


        val userExtra = BkApp.currUser.userExtra
        val digitalPwd = findViewById<TextView>(R.id.digital_pwd)
        digitalPwd.text = if (userExtra.hasDigitalPwd()) "已设置" else "未设置"

        val status = BiometricHelper.getFingerprintStatus(this)

        val fingerprintPwdCell = findViewById<View>(R.id.fingerprint_pwd_cell)

        // A negative status hides the whole fingerprint row and returns before the listener is
        // created.
        if (status < 0) {
            fingerprintPwdCell.visibility = View.GONE
            return
        }

        fingerprintPwdCell.visibility = View.VISIBLE
        // isChecked is set before the listener is attached, so restoring the saved state does not
        // run onFingerprintSwitchChanged.
        findViewById<SwitchCompat>(R.id.fingerprint_pwd_switch)
            .isChecked = userExtra.hasFingerprintPwd()

        fingerprintSwitchListener = CompoundButton.OnCheckedChangeListener { b, v ->
            onFingerprintSwitchChanged(b, v)
        }
        var fingerprintSwitch = findViewById<SwitchCompat>(R.id.fingerprint_pwd_switch)
        fingerprintSwitch.setOnCheckedChangeListener(fingerprintSwitchListener)
    }

    /**
     * z is the new checked state. Non-VIP users get the switch forced back off and a prompt. VIP
     * users either enable or disable it.
     */
    private fun onFingerprintSwitchChanged(button: CompoundButton, z: Boolean) {
        if (BkApp.currUser.isUserVip()) {
            if (z) {
                val status = BiometricHelper.getFingerprintStatus(this)
                // A status above 1 is rejected with the "add and enable fingerprint first" toast
                // and the switch reverts. A status of 0 or 1 enables protection.
                if (status > 1) {
                    showActivityToast("请先添加并开启指纹功能")
                    setFingerprintSwitchSilently(false)
                } else {
                    setFingerprintSwitchSilently(true)
                    setFingerprintEnabled(1)
                }
            } else {
                setFingerprintSwitchSilently(false)
                setFingerprintEnabled(0)
            }
            return
        }

        // Resets the switch before the dialog, so a non-VIP user never sees it stay on.
        setFingerprintSwitchSilently(false)
        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage("开通会员才能开启指纹密码保护哦")
            .setPositiveButton("立即开通") { dialog, which -> onDialogButtonClick(dialog, which) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun onDialogButtonClick(dialog: DialogInterface, which: Int) {

    }

    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("账号与密码")
        findViewById<LinearLayout>(R.id.digital_pwd_layout).setOnClickListener(this)
    }

    /**
     * i goes into openFingerprintPwd unchanged: callers pass 1 to enable and 0 to disable. The
     * toast treats 0 as off and any other value as on.
     */
    private fun setFingerprintEnabled(i: Int) {
        val extra = BkApp.currUser.userExtra
        extra.openFingerprintPwd = i
        saveUserExtra(extra)

        val text = if (i == 0) "已关闭指纹密码保护" else "已开启指纹密码保护"
        showActivityToast(text)
    }

    @SuppressLint("AutoDispose")
    private fun saveUserExtra(extra: UserExtra) {
        // The in-memory UserExtra is already changed before this write. The Single is subscribed
        // with no callbacks, so the screen does not wait for the write.
        BkDb.getInstance().userExtraDao().updateUserExtra(extra).applySingleSchedulers().subscribe()
    }

    /**
     * Detaches the listener while setting isChecked and reattaches it afterwards, so a
     * programmatic change does not call onFingerprintSwitchChanged again.
     */
    private fun setFingerprintSwitchSilently(z: Boolean) {
        var fingerprintSwitch = findViewById<SwitchCompat>(R.id.fingerprint_pwd_switch)
        fingerprintSwitch.setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.fingerprint_pwd_switch).isChecked = z
        fingerprintSwitch = findViewById<SwitchCompat>(R.id.fingerprint_pwd_switch)
        fingerprintSwitch.setOnCheckedChangeListener(fingerprintSwitchListener)
    }

    /**
     * The local copy shadows the field so the smart cast to non-null works. The field is written
     * once, after setup.
     */
    private fun showDigitalPwdDialog() {
        var dialog = dialog
        if (dialog == null) {
            dialog = Dialog(this, R.style.Dialog_Fullscreen)
            dialog.setContentView(R.layout.dialog_setting_digital_pwd)

            val display = windowManager.defaultDisplay

            val window = dialog.window
            if (window != null) {
                val params = window.attributes
                // The dialog is 80% of the display width: a 1080 px display gives 864.
                params.width = (display.width * 0.8).toInt()
                window.attributes = params
            }

            // Both dialog buttons route to this activity's onClick, which tells them apart by view
            // id.
            dialog.findViewById<View>(R.id.reset_digital_pwd).setOnClickListener(this)
            dialog.findViewById<View>(R.id.cancel).setOnClickListener(this)

            this.dialog = dialog
        }

        // Calling show() only when hidden keeps repeated taps from stacking the same dialog.
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.digital_pwd_layout -> {
                if (BkApp.currUser.userExtra.hasDigitalPwd()) {
                    showDigitalPwdDialog()
                } else {
                    // Op codes 0, 1 and 2 are passed unchanged to PinLockActivity.createIntent.
                    startPinLockActivity(0)
                }
            }
            R.id.reset_digital_pwd -> {
                startPinLockActivity(1)
                dialog?.dismiss()
            }
            R.id.cancel -> {
                // The dialog's cancel button also starts PinLockActivity, with op 2, before
                // dismissing.
                startPinLockActivity(2)
                dialog?.dismiss()
            }
        }
    }

    /**
     * The layout must be set before initViews and refreshSecurityState call findViewById.
     * Observing starts only after the initial labels are filled.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_account_pwd)
        initViews()
        refreshSecurityState()
        observePwdEvents()
    }


}
