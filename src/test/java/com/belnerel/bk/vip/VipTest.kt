package com.belnerel.bk.vip

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.belnerel.bk.*
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.dataexport.DataExportActivity
import com.belnerel.bk.page.dataexport.TradeDataExportFragment
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.utils.DateUtils
import com.belnerel.server.WeChatApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Buying VIP from the Mine tab with WeChat Pay (WeChatApp plays WeChat). */
@RunWith(RobolectricTestRunner::class)
class VipTest {

    @After
    fun unpaid() {
        WeChatApp.paid = false
    }

    /** WeChat is on the phone: signed with WeChat's certificate (the SDK checks it before it sends a payment), naming its pay screen. */
    private fun installWeChat() {
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
                .apply { isAccessible = true }.get(null) as String
        shadowOf(BkApp.appContext.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(certificate))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        })
    }

    /** The VIP screen's open button, a month's plan, WeChat's pay screen left, and WeChat's answer back in the app. */
    private fun buyAMonth(main: MainActivity): VipActivity {
        installWeChat()
        val vip = openFromMine(main, R.id.vip_layout) as VipActivity
        vip.findViewById<View>(R.id.open_vip).performClick()
        var plans: View? = null
        settle { plans = (vip.supportFragmentManager.findFragmentByTag("BuyVipTypeSelDialog") as DialogFragment?)?.view; plans != null }
        plans!!.findViewById<View>(R.id.tvBill).performClick()
        plans!!.findViewById<View>(R.id.tvCancel).performClick()
        WeChatApp.pay(vip, nextStarted(vip))
        open<Activity>(nextStarted(vip))
        settle { !ShadowDialog.getLatestDialog().isShowing } // the payment's loading dialog closes on the answer
        return vip
    }

    @Test
    fun anUnpaidOrderGivesNoVipAndExportStaysRefused() {
        val main = startMainSignedIn()
        val vip = buyAMonth(main)
        assertEquals("会员暂未开通", vip.findViewById<TextView>(R.id.vip_end_date).text.toString())
        assertFalse(BkApp.currUser.isUserVip)
        val export = openFromMine(main, R.id.data_export_layout) as DataExportActivity
        export.supportFragmentManager.fragments.first { it is TradeDataExportFragment }.requireView().findViewById<View>(R.id.export).performClick()
        val tip = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("开通会员才能导出数据哦", tip.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aPaidOrderMakesTheUserVip() {
        val main = startMainSignedIn()
        WeChatApp.paid = true
        val screen = buyAMonth(main)
        // the server's order check said paid, and the sync brought the month's VIP into the local database
        val vip = BkDb.instance.userVipDao().getUserVip(BkApp.currUserId())!!
        assertEquals(1, vip.vipType)
        assertTrue(vip.endTime > DateUtils.formatCurrentTime())
        settle { BkApp.currUser.isUserVip && screen.findViewById<TextView>(R.id.vip_end_date).text.contains("会员截止日期") }
    }
}
