/*
 * Reads the current user once in onCreate to fill the header and decide which actions appear.
 * Three server actions share one pattern: show the loading dialog, call the API, and in each
 * outcome dismiss it before toasting or moving on. Clearing data and signing out both reset
 * BkApp.currUser, currGroup and currUserGroupMemberInfo, after which the screen leaves through a
 * fresh task. Merging reads the visitor's books, trades and bill types from the local database,
 * sends them, stores the server's reply and posts a SyncDataEvent.
 */
package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import app.event.SyncDataEvent
import app.sync.VipRepository
import com.belnerel.bk.bean.net.MergeBookData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.User
import com.belnerel.bk.page.main.MainActivity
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
 * end the session, forgets the access token and opens the sign-in screen on a new task. A signed-in
 * user may also clear the cloud data (the server starts the user afresh and the local copy is
 * synced again) and bring in the books a visitor kept on this device.
 */
class UserCenterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("个人中心")
        ToolbarHelper.setRightVisible(false)
        // Captured once; the click handlers below act on this snapshot, not on later changes to
        // BkApp.currUser.
        val user = BkApp.currUser
        Glide.with(this).load(user.icon)
            .placeholder(if (BkUtil.isMale()) R.drawable.default_member_avatar_man else R.drawable.default_member_avatar_woman)
            .into(findViewById<CircleImageView>(R.id.iv_avatar))
        findViewById<TextView>(R.id.tv_user_nickname).text =
            if (TextUtils.isEmpty(user.nickname)) "呱呱小王子" else user.nickname
        findViewById<TextView>(R.id.tv_user_vip_name).text = if (user.isUserVip()) "已开通" else "未开通"
        val logout = findViewById<TextView>(R.id.logout)
        logout.text = if (user.userIsVisitor()) "登录" else "退出登录"
        // The same button signs a visitor in or signs a user out.
        logout.setOnClickListener { if (user.userIsVisitor()) openLogin() else logout() }
        val signedIn = !user.userIsVisitor()
        findViewById<View>(R.id.data_clean).visibility = if (signedIn) View.VISIBLE else View.GONE
        findViewById<View>(R.id.data_clean).setOnClickListener {
            AlertDialog.Builder(this).setTitle("温馨提示").setMessage("确定清空云端的全部数据吗?")
                .setPositiveButton("清空") { _, _ -> cleanData() }.setNegativeButton("取消", null).show()
        }
        // Read synchronously when the screen opens; the merge row is shown only to a signed-in
        // user while a visitor record remains.
        val visitor = BkDb.instance.userDao().getVisitorUser()
        findViewById<View>(R.id.merge_book).visibility = if (signedIn && visitor != null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.merge_book).setOnClickListener { visitor?.let { mergeVisitorBooks(it) } }
    }

    /**
     * A refused result or missing data is thrown as IllegalStateException, so it reaches the same
     * error handler as a network failure. Local tables are wiped only after an OK reply.
     */
    private fun cleanData() {
        showDialog()
        BkApp.apiService.dataClean(BkApp.currUserId())
            .map { result ->
                result.data?.takeIf { result.isResultOk }?.also { BkDb.instance.clearAllTables() }
                    ?: throw IllegalStateException(result.desc)
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ login ->
                BkApp.currUser = User()
                BkApp.currGroup = Group()
                BkApp.currUserGroupMemberInfo = null
                // The app restarts on MainActivity only after syncing finishes for the returned
                // login's user and group.
                VipRepository.syncData(login.userId, login.groupId) {
                    dismissLoadingDialog()
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
            }, { t ->
                dismissLoadingDialog()
                showToast("清空失败")
                LogUtils.e("dataClean failed->", t)
            })
    }

    /** Sends the visitor's books with their trades and bill types; the server's copy is stored. */
    private fun mergeVisitorBooks(visitor: User) {
        showDialog()
        // The visitor's books are found under the visitor's own group, not the signed-in one.
        val groupId = visitor.userExtra.currGroupId
        BkDb.instance.bookDao().queryAllBook(groupId)
            .map { books ->
                MergeBookData(books, books.flatMap { BkDb.instance.tradeDao().getTradeInBook(groupId, it.bookId) },
                    books.flatMap { BkDb.instance.billTypeDao().getBookBtIgnoreTypeList(groupId, it.bookId) }, BkApp.currUser.userExtra)
            }
            .flatMap { BkApp.apiService.mergeBook(it) }
            .map { result ->
                result.data?.takeIf { result.isResultOk }?.let { BkDb.instance.bookDao().mergeBook(it) }
                    ?: throw IllegalStateException(result.desc)
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                dismissLoadingDialog()
                showToast("导入成功")
                // Posted only after the server's merged books are stored, so listeners reload from
                // a complete local copy.
                BkApp.eventBus.post(SyncDataEvent(1))
            }, { t ->
                dismissLoadingDialog()
                showToast("导入失败")
                LogUtils.e("mergeBook failed->", t)
            })
    }

    private fun logout() {
        showDialog("正在退出，请稍后...")
        BkApp.apiService.logout(BkApp.currUserId())
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                dismissLoadingDialog()
                if (result.isResultOk) {
                    // The session token is removed only after the server accepts the logout; a
                    // refusal keeps the user signed in.
                    SPStaticUtils.remove("SP_KEY_ACCESS_TOKEN")
                    // the next start is the visitor's, when one is on the phone
                    SPStaticUtils.put("SP_KEY_USER_ID", BkDb.instance.userDao().getVisitorUser()?.userId ?: "")
                    BkApp.currUser = User()
                    BkApp.currGroup = Group()
                    BkApp.currUserGroupMemberInfo = null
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
        // CLEAR_TASK removes the screens of the signed-out user, and finish closes this one.
        startActivity(LoginByWX.createIntent(0, this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
