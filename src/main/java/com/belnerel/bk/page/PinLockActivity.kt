/*
 * A four-digit PIN screen that sets, changes or removes the digital password kept on
 * BkApp.currUser.userExtra, chosen by the opType read from the intent. onComplete works as a small
 * state machine driven by verified and firstPin. Set mode asks for the PIN twice. Change mode
 * first checks the current password and then asks for the new one twice. Delete mode checks the
 * current password once and saves an empty string. savePin updates the in-memory record, persists
 * it through the DAO and puts the old value back on failure; on success it posts PwdChangedEvent
 * and finishes.
 */
package com.belnerel.bk.page

import com.jaeger.library.StatusBarUtil
import androidx.core.content.ContextCompat
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.pinLockView.IndicatorDots
import com.belnerel.bk.view.pinLockView.PinLockView
import app.event.PwdChangedEvent
import com.belnerel.bk.view.pinLockView.PinLockListener

class PinLockActivity : BaseActivity() {
    companion object{
        /**
         * opType selects the mode the new screen runs in; see the note on the field below.
         */
        fun createIntent(opType: Int):Intent{
            return Intent(BkApp.appContext,PinLockActivity::class.java).apply {
                putExtra("PARAM_OP_TYPE",opType)
            }
        }
    }

    // 0: set a new password, 1: change the password, otherwise: delete the password
    private var opType = 0
    /**
     * Used only in change mode. It turns true once the current password matches and stays true for
     * the rest of the screen.
     */
    private var verified = false
    /**
     * An empty value means the first entry of a new PIN has not been taken yet. The branch in
     * onComplete depends on this.
     */
    private var firstPin = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_lock)

        val intent = getIntent()
        this.readOpType(intent)

        initView()
    }

    private fun readOpType(intent: Intent){
        // A missing extra defaults to 0, so the screen runs in set mode.
        this.opType = intent.getIntExtra("PARAM_OP_TYPE",0)
    }

    private fun initView(){
        StatusBarUtil.setColor(this, ContextCompat.getColor(this,R.color.color_33801b), 0)
        StatusBarUtil.setDarkMode(this)

        findViewById<PinLockView>(R.id.pin_lock_view).attachIndicatorDots(findViewById<IndicatorDots>(R.id.indicator_dots))
        findViewById<PinLockView>(R.id.pin_lock_view).setPinLockListener(object : PinLockListener{
            override fun onComplete(pin: String) {
                // Trace for change mode: entry 1 is checked against the stored password, entry 2
                // goes into firstPin, and entry 3 reaches the comparison branch below, where a
                // match saves it.
                if (TextUtils.isEmpty(firstPin)){
                    if (opType == 0){
                        firstPin = pin
                        findViewById<TextView>(R.id.title_hint).text = "再次输入密码"
                        findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                    }else if (opType == 1){
                        if (!verified){
                            if (TextUtils.equals(pin, BkApp.currUser.userExtra.digitalPwd)){
                                verified = true
                                findViewById<TextView>(R.id.title_hint).text = "输入新密码"
                                findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                            }else{
                                findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                                findViewById<TextView>(R.id.error_hint).text = "密码错误，请重试"
                                findViewById<TextView>(R.id.error_hint).visibility = View.VISIBLE
                            }
                        }else{
                            firstPin = pin
                            findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                            findViewById<TextView>(R.id.title_hint).text = "再次输入新密码"
                        }
                    }else {
                        // Delete needs only one matching entry and saves an empty string, with no
                        // confirming second entry.
                        if (TextUtils.equals(pin,BkApp.currUser.userExtra.digitalPwd)){
                            savePin("")
                        }else{
                            findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                            findViewById<TextView>(R.id.error_hint).text = "密码错误，请重试"
                            findViewById<TextView>(R.id.error_hint).visibility = View.VISIBLE
                        }
                    }
                }else{
                    // A mismatch clears firstPin so the next entry starts over as the first entry.
                    // In change mode verified stays true, so the current password is not asked for
                    // again.
                    if (TextUtils.equals(firstPin,pin))
                        savePin(pin)
                    else{
                        findViewById<TextView>(R.id.title_hint).text = "输入密码"
                        findViewById<TextView>(R.id.error_hint).text = "两次输入不一致，请重试"
                        findViewById<TextView>(R.id.error_hint).visibility = View.VISIBLE
                        findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                        firstPin = ""
                    }
                }
            }

            override fun onPinChange(pinLength: Int, intermediatePin: String) {
                // Hides the error text as soon as the user starts a new entry.
                if (pinLength > 0){
                    findViewById<TextView>(R.id.error_hint).visibility = View.INVISIBLE
                }
            }

            override fun onEmpty() {

            }
        })
        findViewById<PinLockView>(R.id.pin_lock_view).setPinLength(4)

        findViewById<IndicatorDots>(R.id.indicator_dots).setIndicatorType(0)
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun savePin(pin : String){
        // Changes the shared in-memory object before the write, so no further update is needed on
        // success. The old value is kept so memory can be restored to match the stored record if
        // the save fails.
        val userExtra = BkApp.currUser.userExtra
        val oldPwd = userExtra.digitalPwd
        userExtra.digitalPwd = pin
        // The Boolean result reports whether the update succeeded. Both a false result and an
        // error restore oldPwd and go to onSaveFailure.
        BkDb.getInstance().userExtraDao().updateUserExtra(userExtra).applySingleSchedulers().subscribe({
            if (it) {
                onSaveSuccess(it)
            } else {
                userExtra.digitalPwd = oldPwd
                onSaveFailure(IllegalStateException("updateUserExtra failed"))
            }
        }, {
            userExtra.digitalPwd = oldPwd
            onSaveFailure(it)
        })
    }

    private fun onSaveSuccess(result : Boolean){
        showActivityToast(when(opType){
            0 -> "密码设置成功"
            1 -> "密码修改成功"
            else -> "密码删除成功"
        })
        // Posts the change so other subscribers on the bus can react, then closes the screen.
        BkApp.eventBus.post(PwdChangedEvent())

        finish()
    }

    /**
     * The screen stays open after a failed save, showing a toast and logging the error.
     */
    private fun onSaveFailure(e :Throwable){
        showActivityToast(when(opType){
            0 -> "密码设置失败"
            1 -> "密码修改失败"
            else -> "密码删除失败"
        })
        LogUtils.e("savePinLockPwd failed->",e)
    }
}
