package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.RelativeLayout
import android.widget.TextView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

/**
 * 个人中心: the user's avatar, nickname and VIP state, and sign-out. Sign-out asks the server to
 * end the session, forgets the access token and opens the sign-in screen on a new task.
 */
class UserCenterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("个人中心")
        ToolbarHelper.setRightVisible(false)
        val user = BkApp.currUser
        Glide.with(this).load(user.icon)
            .placeholder(if (BkUtil.isMale()) R.drawable.default_member_avatar_man else R.drawable.default_member_avatar_woman)
            .into(findViewById<CircleImageView>(R.id.iv_avatar))
        findViewById<TextView>(R.id.tv_user_nickname).text =
            if (TextUtils.isEmpty(user.nickname)) "呱呱小王子" else user.nickname
        findViewById<TextView>(R.id.tv_user_vip_name).text = if (user.isUserVip()) "已开通" else "未开通"
        val logout = findViewById<TextView>(R.id.logout)
        logout.text = if (user.userIsVisitor()) "登录" else "退出登录"
        logout.setOnClickListener { if (user.userIsVisitor()) openLogin() else logout() }
    }

    private fun logout() {
        showDialog("正在退出，请稍后...")
        BkApp.apiService.logout(BkApp.currUserId())
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                dismissLoadingDialog()
                if (result.isResultOk) {
                    SPStaticUtils.remove("SP_KEY_ACCESS_TOKEN")
                    openLogin()
                } else {
                    showToast(result.desc)
                }
            }, { t ->
                dismissLoadingDialog()
                showToast("退出失败")
                LogUtils.e("logout failed->", t)
            })
    }

    private fun openLogin() {
        startActivity(LoginByWX.createIntent(0, this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
