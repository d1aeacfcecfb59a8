/*
 * Runs the two ways into the app: WeChat sign-in and visitor mode, where data stays on this
 * device. A tap on the WeChat button only sends the auth request. The reply comes back as a
 * SendAuth.Resp on BkApp.eventBus, which onCreate subscribes to, so that subscription must exist
 * before the reply arrives. onAuthResp then chains, off the main thread, the WeChat token and
 * profile calls, the app server sign-in and a group check. onLoginResult stores the token, resets
 * the in-memory user, syncs data through VipRepository and opens MainActivity. The visitor path
 * only generates default local data and opens the same screen.
 */
package com.belnerel.bk.page.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.event.LoginSuccessEvent
import app.sync.VipRepository
import com.belnerel.bk.BkApp
import com.belnerel.bk.BkService
import com.belnerel.bk.R
import com.belnerel.bk.bean.net.LoginResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.GenerateDefUserData
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.User
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.fasterxml.jackson.databind.JsonNode
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Single
import okhttp3.Request

/**
 * Sign-in screen: WeChat sign-in, or try the app as a visitor whose data stays on this device.
 * Launch type 0 is a normal sign-in, 1 a forced one (the user was removed from the group).
 */
class LoginByWX : BaseActivity(), View.OnClickListener {

    companion object {
        private const val PARAM_LAUNCH_TYPE = "PARAM_LAUNCH_TYPE"
        private const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
        private const val WX_APP_SECRET = "YOUR_WECHAT_APP_SECRET"

        /** WeChat's web API; the system property bk.wx.url points it at another machine. */
        private val wxApiUrl: String
            get() = System.getProperty("bk.wx.url", "https://api.weixin.qq.com")

        /**
         * The default context is the application context, not an activity, and Android needs
         * FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
         */
        fun createIntent(launchType: Int, context: Context = BkApp.appContext): Intent {
            return Intent(context, LoginByWX::class.java)
                .putExtra(PARAM_LAUNCH_TYPE, launchType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_wx)
        findViewById<View>(R.id.login_wx).setOnClickListener(this)
        findViewById<View>(R.id.login_visitor).setOnClickListener(this)
        // The subscription ends with the activity through autoDisposeScope, and every event other
        // than SendAuth.Resp is ignored.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe { event ->
            if (event is SendAuth.Resp) onAuthResp(event)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.login_wx -> loginByWx()
            R.id.login_visitor -> loginAsVisitor()
        }
    }

    /** Asks WeChat for an auth code; its answer comes back through wxapi.WXEntryActivity. */
    private fun loginByWx() {
        // This sets the same userProtocol preference that loginAsVisitor sets, so either path
        // records it before it proceeds.
        SPStaticUtils.put("userProtocol", true)
        BkApp.appContext.initOss()
        // registerApp must come before sendReq on this API object.
        val api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false)
        api.registerApp(WX_APP_ID)
        api.sendReq(SendAuth.Req().apply {
            // The snsapi_userinfo scope lets the token read /sns/userinfo below. The state value
            // comes back in the response.
            scope = "snsapi_userinfo"
            state = "login"
        })
    }

    /**
     * The code buys WeChat's access token and the user's profile, the profile signs in at the
     * app's server; then the token is stored, the user's data synced and the main screen opened.
     * A forced re-login (launch type 1) first drops the local data.
     */
    private fun onAuthResp(resp: SendAuth.Resp) {
        // A cancelled or denied auth stops here, before the loading dialog is shown, so there is
        // nothing to dismiss.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            showToast("微信登录失败")
            return
        }
        showDialog("正在登录...")
        // Both wxGet calls block, so they run inside fromCallable on the scheduler set by
        // applySingleSchedulers. The second call uses the access_token and openid read from the
        // first, and any thrown error skips to the handler at 113.
        Single.fromCallable {
            val token = wxGet("/sns/oauth2/access_token?appid=$WX_APP_ID&secret=$WX_APP_SECRET&code=${resp.code}&grant_type=authorization_code")
            wxGet("/sns/userinfo?access_token=${token.path("access_token").asText()}&openid=${token.path("openid").asText()}")
        }.flatMap { info ->
            BkApp.apiService.loginByWx(info.path("openid").asText(), info.path("unionid").asText(), info.path("nickname").asText(),
                    info.path("headimgurl").asText(), info.path("sex").asText(), info.path("city").asText())
        }.flatMap { result ->
            if (result.isResultOk && intent.getIntExtra(PARAM_LAUNCH_TYPE, 0) == 1) {
                // Local tables are cleared only for launch type 1, and only after the server
                // accepted the sign-in, so a failed login keeps the old data.
                BkDb.instance.clearAllTables()
            }
            // the sign-in names the group last used, which may be one the user was removed from
            if (!result.isResultOk || result.data == null) Single.just(result)
            else BkApp.apiService.checkUserCurrGroup(result.data.userId).map {
                // For example, a sign-in naming group A with a check returning group B continues
                // with groupId B. A failed check nulls the data, so onLoginResult shows the
                // check's desc instead.
                if (it.isResultOk && it.data != null) result.copy(data = result.data.copy(groupId = it.data.groupId))
                else result.copy(data = null, desc = it.desc)
            }
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ onLoginResult(it) }, {
                // This handler receives a failure from any stage: the network, a WeChat errcode,
                // or an error in the server calls.
                dismissLoadingDialog()
                LogUtils.e("loginByWx failed->", it)
                showToast("登录失败")
            })
    }

    private fun wxGet(path: String): JsonNode {
        // The call runs synchronously, which is why wxGet is only called from inside the
        // fromCallable above.
        val response = BkApp.okHttpClient.newCall(Request.Builder().url(wxApiUrl + path).build()).execute()
        val node = BkApp.bkJackson.readTree(response.body()!!.string())
        // WeChat reports errors as JSON carrying errcode. The presence of that key alone throws,
        // with errmsg as the message.
        if (node.has("errcode")) throw IllegalStateException(node.path("errmsg").asText())
        return node
    }

    private fun onLoginResult(result: ApiResult<LoginResult>) {
        val login = result.data
        if (!result.isResultOk || login == null) {
            dismissLoadingDialog()
            showToast(result.desc)
            return
        }
        SPStaticUtils.put("SP_KEY_ACCESS_TOKEN", login.token)
        SPStaticUtils.put("SP_KEY_USER_ID", login.userId)
        // The previous user's in-memory state is replaced with empty objects before the new user's
        // data is synced.
        BkApp.currUser = User()
        BkApp.currGroup = Group()
        BkApp.currUserGroupMemberInfo = null
        // On success the services start, LoginSuccessEvent is posted and the main screen replaces
        // this one. On failure the user stays here after a toast, and the dialog is dismissed
        // either way.
        VipRepository.syncData(login.userId, login.groupId) { success ->
            dismissLoadingDialog()
            if (success) {
                BkService.startCheckDefAccount(this)
                BkService.startCheckGroupMemberNew(this)
                BkApp.eventBus.post(LoginSuccessEvent())
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                showToast("同步数据失败")
            }
        }
    }

    private fun loginAsVisitor() {
        SPStaticUtils.put("userProtocol", true)
        showDialog()
        // No server call is made here; the screen closes only if the local default data was
        // created.
        GenerateDefUserData.generateDefUserData()
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                dismissLoadingDialog()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, {
                dismissLoadingDialog()
                LogUtils.e("loginAsVisitor failed->", it)
                showToast("创建游客数据失败")
            })
    }
}
