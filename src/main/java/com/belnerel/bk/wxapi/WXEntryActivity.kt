/*
 * Receives WeChat SDK callbacks. handleIntent passes the intent to onReq or onResp, and onResp
 * posts the response on BkApp.eventBus. The activity finishes as soon as onCreate has handled its
 * intent.
 */
package com.belnerel.bk.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.belnerel.bk.BkApp
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat's answers come here: the sign-in's SendAuth.Resp is posted on the event bus for LoginByWX.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        api.handleIntent(intent, this)
        // Finishing right away keeps this activity from staying on screen after the SDK has
        // delivered its result.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, not the one from onCreate.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        BkApp.eventBus.post(resp)
    }
}
