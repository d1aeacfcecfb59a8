/*
 * Shows the current user's membership status and a list of privileges, and starts a membership
 * purchase through the WeChat pay SDK. The open or renew button shows a TypeDialog. Its callbacks
 * set vipType and start buyVip, which sends the user id and type to the API. A successful response
 * is copied into a PayReq and sent through wxApi, and the order id is saved to SPStaticUtils. The
 * loading dialog shown before the request closes in several cases: on a request error, on a non-OK
 * response, on a BuyVipEvent with FAIL or CANCEL, or on a SyncDataEvent, which also rebuilds the
 * view.
 */
package com.belnerel.bk.page.vip

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SpanUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bus.BuyVipResultType
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.PrivacyProtocolActivity
import com.belnerel.bk.showActivityToast
import android.graphics.Color
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import de.hdodenhof.circleimageview.CircleImageView
import app.dialog.TypeDialog
import app.event.BuyVipEvent
import app.event.SyncDataEvent

class VipActivity : BaseActivity() {
    private var wxApi: IWXAPI? = null
    /**
     * Purchase type. It is passed to the dialog as "TYPE", updated by the dialog's selection, and
     * sent by buyVip. It defaults to 2.
     */
    private var vipType = 2
    /**
     * Created on first use and reused for later opens.
     */
    private var vipSelectDialog: TypeDialog? = null
    private var privilegeAdapter: PrivilegeAdapter? = null

    /**
     * Status bar padding is turned off here because initVipView pads vipLayout by the status bar
     * height itself.
     */
    override fun needsStatusBarPadding(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)
        initVipView()
        // wxApi stays null until this call, so onBuyVipResponse uses a safe call to send the
        // request.
        registerWxApp()
        registerEventBus()
    }

    private fun registerWxApp() {
        wxApi = WXAPIFactory.createWXAPI(applicationContext, "YOUR_WECHAT_APP_ID")
        wxApi?.registerApp("YOUR_WECHAT_APP_ID")
    }

    private fun initVipView() {
        val vipLayout = findViewById<RelativeLayout>(R.id.vipLayout)
        setToolbarColor(R.color.popup_shadow)
        setTransparentStatusBar(this)
        ToolbarHelper.bindToolbar(this, vipLayout)
        // The status bar is transparent, so this top padding keeps the content below it.
        vipLayout.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)

        val user = BkApp.currUser
        Glide.with(this).load(user.icon).into(findViewById<CircleImageView>(R.id.member_icon))
        findViewById<TextView>(R.id.user_name).text =
            if (TextUtils.isEmpty(user.nickname)) {
                "呱呱小王子"
            } else {
                user.nickname
            }
        val vip = user.userVip
        val vipEndDate = findViewById<TextView>(R.id.vip_end_date)
        val openVip = findViewById<TextView>(R.id.open_vip)
        // This reads the user's membership level, not the activity's vipType field. Level 0 means
        // no membership and shows the open button. Level 5 means permanent membership and hides
        // the button. Any other level shows the end date and a renew button.
        if (vip.vipType == 0) {
            vipEndDate.text = "会员暂未开通"
            openVip.text = "立即开通"
            openVip.visibility = View.VISIBLE
        } else if (vip.vipType == 5) {
            SpanUtils.with(vipEndDate)
                .append("您已开通永久会员")
                .setForegroundColor(Color.parseColor("#d6b27b"))
                .create()
            openVip.visibility = View.GONE
        } else {
            SpanUtils.with(vipEndDate)
                .append("会员截止日期：")
                .append(vip.endTime)
                .setForegroundColor(Color.parseColor("#d6b27b"))
                .create()
            openVip.text = "立即续费"
            openVip.visibility = View.VISIBLE
        }

        val vipPrivilegeList = findViewById<RecyclerView>(R.id.vip_privilege_list)
        vipPrivilegeList.layoutManager = LinearLayoutManager(this)
        vipPrivilegeList.setHasFixedSize(true)
        // initVipView runs again on SyncDataEvent, so each sync builds a new adapter and list.
        privilegeAdapter = PrivilegeAdapter(R.layout.view_privilege_item)
        vipPrivilegeList.adapter = privilegeAdapter
        val privilegeList = mutableListOf<VipPrivilege>()
        val privilegeArray = resources.getStringArray(R.array.vip_privilege)
        // each entry is "icon,name"
        privilegeArray.forEach { p ->
            val privilegeData = p.split(",")
            // Each entry must contain at least one comma because index 1 is read. Anything after a
            // second comma is ignored. For example, "ic_a,Name" becomes VipPrivilege("ic_a",
            // "Name").
            privilegeList.add(VipPrivilege(privilegeData[0], privilegeData[1]))
        }
        privilegeAdapter?.setNewData(privilegeList)

        openVip.setOnClickListener { onOpenVipClick(it) }
        findViewById<TextView>(R.id.tv_vip_protocol).setOnClickListener { onProtocolClick(it) }
    }

    private fun onOpenVipClick(view: View) {
        showVipDialog()
    }

    private fun onProtocolClick(view: View) {
        startActivity(PrivacyProtocolActivity.newIntent(2))
    }

    private fun showVipDialog() {
        if (vipSelectDialog == null) {
            vipSelectDialog = TypeDialog()
        }
        // The listener is set again each time the dialog opens.
        vipSelectDialog?.setListener(
            object : TypeDialog.TypeListener {
                override fun onTypeSelected(type: Int) {
                    vipType = type
                }
                override fun onCancel() {
                    // The purchase starts from the dialog's onCancel callback. It uses the type
                    // last reported by onTypeSelected, or the previous value if none was reported.
                    buyVip(vipType)
                }
            }
        )
        val args = Bundle()
        args.putInt("TYPE", vipType)
        vipSelectDialog?.arguments = args
        // Posting to the main handler shows the dialog on a later pass of the main loop, not
        // inside the click handler.
        BkApp.mainHandler.post({ showDialogNow() })
    }

    private fun showDialogNow() {
        vipSelectDialog?.show(supportFragmentManager, "BuyVipTypeSelDialog")
    }

    private fun registerEventBus() {
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe { event ->
            onBusEvent(event)
        }
    }

    private fun onBusEvent(event: Any?) {
        if (event is SyncDataEvent) {
            // Rebuilds the screen from BkApp.currUser so a changed membership shows, then closes
            // the payment loading dialog.
            initVipView()
            dismissLoadingDialog()
        } else if (event is BuyVipEvent) {
            // A successful result is not handled here, so the loading dialog stays open until a
            // SyncDataEvent arrives.
            if (event.type == BuyVipResultType.FAIL || event.type == BuyVipResultType.CANCEL) {
                dismissLoadingDialog()
            }
        }
    }

    private fun buyVip(vipType: Int) {
        // When offline, nothing is sent and no loading dialog is shown.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        showDialog("正在支付中，请稍后...")
        BkApp
            .apiService
            .buyVip(
                BkApp.currUserId(),
                vipType
            )
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                onBuyVipResponse(result)
            }, { throwable ->
                onBuyVipError(throwable)
            })
    }

    private fun onBuyVipResponse(result: ApiResult<*>) {
        // data is cast to HashMap, and each value is read as a nullable String under the key named
        // for the PayReq field it fills.
        if (result.isResultOk && result.data != null) {
            val data = result.data as HashMap<*, *>
            val payRequest = PayReq().apply {
                this.appId = data["appid"] as String?
                this.partnerId = data["partnerid"] as String?
                this.prepayId = data["prepayid"] as String?
                this.nonceStr = data["noncestr"] as String?
                this.timeStamp = data["timestamp"] as String?
                this.packageValue = data["package"] as String?
                this.sign = data["sign"] as String?
            }
            // The loading dialog stays open after sending; it is closed later by the bus events in
            // onBusEvent.
            wxApi?.sendReq(payRequest)
            val orderId = data["orderid"] as String?
            SPStaticUtils.put("SP_KEY_VIP_ORDER_ID", orderId)
            LogUtils.d("orderId is", orderId)
        } else {
            showActivityToast(result.desc)
            dismissLoadingDialog()
        }
    }

    private fun onBuyVipError(throwable: Throwable) {
        showActivityToast("购买失败")
        LogUtils.e("buyVip failed->", throwable)
        dismissLoadingDialog()
    }

    private class PrivilegeAdapter(layoutResId: Int) : BaseQuickAdapter<VipPrivilege, BaseViewHolder>(layoutResId) {

        /**
         * The icon is resolved from the name given in the string array entry.
         */
        override fun convert(helper: BaseViewHolder, item: VipPrivilege) {
            helper.setImageDrawable(
                R.id.item_privilege_icon,
                DrawableUtils.getDrawableByName(item.privilegeIcon)
            )
                .setText(R.id.item_privilege_name, item.privilegeName)
        }
    }

    /**
     * Holds one parsed "icon,name" entry from R.array.vip_privilege.
     */
    data class VipPrivilege(val privilegeIcon: String, val privilegeName: String)
}
