package com.belnerel.bk.wxapi

import app.event.BuyVipEvent
import app.sync.VipRepository
import com.belnerel.bk.BkApp
import com.belnerel.bk.bus.BuyVipResultType
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * WeChat Pay's answer to VipActivity's PayReq: posted as a BuyVipEvent; a paid order is synced
 * so the new VIP state reaches the local database.
 */
class WXPayEntryActivity : WXEntryActivity() {

    override fun onResp(resp: BaseResp) {
        val type = when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> BuyVipResultType.SUCCESS
            BaseResp.ErrCode.ERR_USER_CANCEL -> BuyVipResultType.CANCEL
            else -> BuyVipResultType.FAIL
        }
        BkApp.eventBus.post(BuyVipEvent(type))
        if (type == BuyVipResultType.SUCCESS) {
            VipRepository.refreshVip(BkApp.currUserId(), BkApp.currGroupId())
        }
    }
}
