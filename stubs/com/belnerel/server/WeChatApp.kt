package com.belnerel.server

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.util.UUID

/**
 * Stands in for the WeChat app, which this machine doesn't have: it takes the request the app's
 * IWXAPI.sendReq started (an intent to WeChat) and answers the way WeChat does, by starting the
 * app's wxapi.WXEntryActivity / WXPayEntryActivity with the response (through the WeChat SDK's own
 * channel). A sign-in answers with an auth code for a
 * stand-in user, good at BkServer's copy of WeChat's web API; a payment answers unpaid unless a
 * test sets [paid].
 */
object WeChatApp {
    class User(val nickName: String, val openId: String = "openid-" + UUID.randomUUID(),
               val unionId: String = "unionid-" + UUID.randomUUID(), val sex: Int = 1, val icon: String = "", val city: String = "上海")

    private val codes = HashMap<String, User>()

    /** Set only by code in the tests: payments answer paid. */
    @JvmStatic
    var paid = false

    fun userOf(code: String): User? = synchronized(codes) { codes[code] }

    /** The user confirms the sign-in [request] (SendAuth.Req) in WeChat: the app gets an auth code for [user]. */
    fun signIn(context: Context, request: Intent, user: User = User("微信用户")): User {
        val req = SendAuth.Req(request.extras!!)
        val code = "code-" + UUID.randomUUID()
        synchronized(codes) { codes[code] = user }
        answer(context, ".wxapi.WXEntryActivity", SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            this.code = code
            state = req.state
            transaction = req.transaction
        })
        return user
    }

    /** The user leaves WeChat's pay screen for the [request] (PayReq): unpaid unless [paid]. */
    fun pay(context: Context, request: Intent) {
        val req = PayReq().apply { fromBundle(request.extras!!) }
        if (paid) BkServer.paid(req.prepayId)
        answer(context, ".wxapi.WXPayEntryActivity", PayResp().apply {
            prepayId = req.prepayId
            extData = req.extData
            transaction = req.transaction
            errCode = if (paid) BaseResp.ErrCode.ERR_OK else BaseResp.ErrCode.ERR_USER_CANCEL
        })
    }

    private fun answer(context: Context, entry: String, resp: BaseResp) {
        val bundle = Bundle()
        resp.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(context, MMessageActV2.Args().apply {
            targetPkgName = context.packageName
            targetClassName = context.packageName + entry
            content = "weixin://sendresp"
            token = "com.tencent.mm.openapi.token"
            this.bundle = bundle
        })
    }
}
