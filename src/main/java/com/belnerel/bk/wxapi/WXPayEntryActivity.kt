package com.belnerel.bk.wxapi

import android.annotation.SuppressLint
import app.event.BuyVipEvent
import app.sync.VipRepository
import com.belnerel.bk.BkApp
import com.belnerel.bk.bus.BuyVipResultType
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.SPStaticUtils
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * WeChat Pay's answer to VipActivity's PayReq, posted as a BuyVipEvent. WeChat's OK is checked
 * with the server's order (the id VipActivity saved); a paid order is synced so the new VIP state
 * reaches the local database.
 */
class WXPayEntryActivity : WXEntryActivity() {

    @SuppressLint("CheckResult")
    override fun onResp(resp: BaseResp) {
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            BkApp.eventBus.post(BuyVipEvent(if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) BuyVipResultType.CANCEL else BuyVipResultType.FAIL))
            return
        }
        BkApp.apiService.checkOrderSuccess(SPStaticUtils.getString("SP_KEY_VIP_ORDER_ID"))
            .applySingleSchedulers()
            .subscribe({ result ->
                val paid = result.isResultOk && result.data == true
                BkApp.eventBus.post(BuyVipEvent(if (paid) BuyVipResultType.SUCCESS else BuyVipResultType.FAIL))
                if (paid) VipRepository.refreshVip(BkApp.currUserId(), BkApp.currGroupId())
            }, { BkApp.eventBus.post(BuyVipEvent(BuyVipResultType.FAIL)) })
    }
}
