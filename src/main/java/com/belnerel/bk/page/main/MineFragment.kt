/*
 * Runs the "mine" tab: it fills the user header (avatar, nickname, VIP label, day count, current
 * group), wires every menu row to one click handler and switches rows between ad mode and normal
 * mode. Database reads from BkDb go through applySingleSchedulers and are tied to the fragment
 * through createScope, and their results are written into views found on mRootView or
 * getLayoutView(). Events from the app-wide bus, subscribed in initListeners, re-run the header
 * and group-member checks. Pull-to-refresh calls VipRepository.syncData and then looks for trades
 * awaiting verification. onRootViewCreated must set mRootView first; until then the null-safe
 * lookups that use it do nothing.
 */
package com.belnerel.bk.page.main

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.BarUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.ThemeChangedFragmentManager
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.AboutUsActivity
import com.belnerel.bk.page.DetailBillListActivity
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.page.RecyclerBinActivity
import com.belnerel.bk.page.SetupActivity
import com.belnerel.bk.page.SplashActivity
import com.belnerel.bk.page.VideoAdActivity
import com.belnerel.bk.page.TakeAccountSettingActivity
import com.belnerel.bk.page.UserCenterActivity
import com.belnerel.bk.page.dataexport.DataExportActivity
import com.belnerel.bk.page.group.GroupListActivity
import com.belnerel.bk.page.remind.RemindListActivity
import com.belnerel.bk.page.trader.TraderActivity
import com.belnerel.bk.page.tradeverify.TradeVerifyListActivity
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.setGone
import com.belnerel.bk.setVisible
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.applyObservableSchedulers
import com.bumptech.glide.Glide
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import de.hdodenhof.circleimageview.CircleImageView
import app.event.GroupEvent
import app.event.GroupSelectedEvent
import app.event.ModeChangeEvent
import app.event.SyncDataEvent
import app.sync.VipRepository

class MineFragment : LazyFragment(), View.OnClickListener {
    /**
     * Set in onRootViewCreated. While it is null, updateTradeVerifyLayout and the ModeChangeEvent
     * branch silently skip their view changes because every lookup on it goes through ?.
     */
    private var mRootView: View? = null

    /**
     * Loads the verify-group member list for BkApp.currGroupId() and shows or hides the
     * trade-verify row to match. On error it shows a toast and logs the throwable, and the row
     * keeps its previous visibility. Called at view creation, after a sync event and after a group
     * change.
     */
    private fun checkHasBkVerifyGroupMember() {
        BkDb.instance
            .groupMemberNewDao()
            .getBkVerifyGroupMemberList(BkApp.currGroupId())
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe(
                { groupMemberNews -> this.updateTradeVerifyLayout(groupMemberNews) },
                { throwable: Throwable? ->
                    showFragmentToast("读取失败")
                    LogUtils.e("checkHasBkVerifyGroupMember failed->", throwable)
                }
            )
    }

    /**
     * Only whether the list is empty matters; its items are never read. A non-empty list shows
     * trade_verify_layout, and an empty one sets it gone so it takes no space in the layout.
     */
    private fun updateTradeVerifyLayout(groupMemberNews: List<*>) {
        if (!groupMemberNews.isEmpty()) {
            val relativeLayout = mRootView?.findViewById<RelativeLayout?>(R.id.trade_verify_layout)
            relativeLayout?.setVisible()
        } else {
            val relativeLayout = mRootView?.findViewById<RelativeLayout?>(R.id.trade_verify_layout)
            relativeLayout?.setGone()
        }
    }

    /**
     * Queries the current group's trades with verify state 1 when BkApp.isAdmin() is true and
     * state 3 otherwise. Any non-empty result opens the to-be-verified dialog through onResult. It
     * runs only from the pull-to-refresh callback.
     */
    private fun checkHasTradeTobeVerify() {
        BkDb.instance
            .tradeDao()
            .getTradeDataByVerifyState(
                BkApp.currGroupId(), if (BkApp.isAdmin()) 1 else 3
            )
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe(
                { trades -> this.onResult(trades) },
                { throwable: Throwable? ->
                    showFragmentToast("读取失败")
                    LogUtils.e("checkHasTradeTobeVerify failed->", throwable)
                }
            )
    }

    /**
     * An empty list shows nothing, so the dialog appears only when at least one matching trade
     * exists.
     */
    private fun onResult(trades: List<*>) {
        if (!trades.isEmpty()) {
            BkUtil.showTradeToBeVerifyDialog(requireActivity())
        }
    }

    protected override fun getLayoutRes(): Int {
        return R.layout.fragment_mine
    }

    /**
     * A single subscription receives every bus event and branches on its type. In ad mode,
     * ModeChangeEvent hides the praise and about-us rows and shows the splash-ad row and both
     * video rows; in normal mode it does the reverse, matching what onRootViewCreated sets from
     * the stored flag.
     */
    protected override fun initListeners() {
        BkApp.eventBus
            .observeEvents()
            .`as`(createScope())
            .subscribe { event: Any ->
                if (event is SyncDataEvent) {
                    // A sync can change both the user record and the group's members, so both the
                    // header and the verify row are refreshed.
                    this.updateUserInfo()
                    this.checkHasBkVerifyGroupMember()
                } else if (event is ModeChangeEvent) {
                    (mRootView?.findViewById<View?>(R.id.praise_layout) as RelativeLayout?)
                        ?.setVisibility(if (event.isModeAd) View.GONE else View.VISIBLE)
                    (mRootView?.findViewById<View?>(R.id.about_us_layout) as RelativeLayout?)
                        ?.setVisibility(if (event.isModeAd) View.GONE else View.VISIBLE)
                    (mRootView?.findViewById<View?>(R.id.splash_ad_layout) as RelativeLayout?)
                        ?.setVisibility(if (event.isModeAd) View.VISIBLE else View.GONE)
                    (mRootView?.findViewById<View?>(R.id.video_csj_layout) as RelativeLayout?)
                        ?.setVisibility(if (event.isModeAd) View.VISIBLE else View.GONE)
                    (mRootView?.findViewById<View?>(R.id.video_gdt_layout) as RelativeLayout?)
                        ?.setVisibility(if (event.isModeAd) View.VISIBLE else View.GONE)
                } else if (event is GroupSelectedEvent || event is GroupEvent) {
                    (getLayoutView().findViewById<View?>(R.id.curr_group) as TextView)
                        .setText(BkApp.currGroup.groupName)
                    // After a group switch or a group edit, the label shows BkApp.currGroup's name
                    // and the verify-row check runs again for the new group id.
                    this.checkHasBkVerifyGroupMember()
                }
            }
    }

    /**
     * The toolbar gets a top padding equal to the status-bar height, so its content sits below the
     * status bar.
     */
    protected override fun onRootViewCreated(view: View) {
        mRootView = view

        (view.findViewById<View>(R.id.toolbar) as RelativeLayout).setPadding(
            0,
            BarUtils.getStatusBarHeight(),
            0,
            0
        )
        val refreshableView = view.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        // When syncData calls back, the refresh animation ends with the reported success flag, and
        // the pending-trade check runs even if the sync failed.
        refreshableView.setOnRefreshListener {
            VipRepository.syncData { success: Boolean ->
                refreshableView.finishRefresh(success)
                this.checkHasTradeTobeVerify()
            }
        }
        // Refresh enabling is posted to the view's message queue instead of being set right away.
        // Visitors get refresh disabled, and every other user gets it enabled.
        view.post(Runnable {
            if (BkApp.currUser.userIsVisitor()) {
                refreshableView.setEnableRefresh(false)
            } else {
                refreshableView.setEnableRefresh(true)
            }
        })

        // Every row below uses this fragment as its listener, so all taps go to onClick, which
        // branches on the view id.
        view.findViewById<View>(R.id.user_msg).setOnClickListener(this)
        view.findViewById<View>(R.id.vip_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.trader_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.remind_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.recycle_bin_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.data_export_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.praise_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.about_us_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.help_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.setup).setOnClickListener(this)
        view.findViewById<View>(R.id.splash_ad_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.video_gdt_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.video_csj_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.group_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.take_account_setting_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.trade_verify_layout).setOnClickListener(this)
        view.findViewById<View>(R.id.trade_bill_layout).setOnClickListener(this)
        // The startup mode comes from the stored SP_KEY_MODE_AD flag; later switches arrive as
        // ModeChangeEvent. The same five rows are toggled in both places, so a row added to one
        // place must also be added to the other.
        val isModeAd = SPStaticUtils.getBoolean("SP_KEY_MODE_AD")
        view.findViewById<RelativeLayout>(R.id.praise_layout)
            .setVisibility(if (isModeAd) View.GONE else View.VISIBLE)
        view.findViewById<RelativeLayout>(R.id.about_us_layout)
            .setVisibility(if (isModeAd) View.GONE else View.VISIBLE)
        view.findViewById<RelativeLayout>(R.id.splash_ad_layout)
            .setVisibility(if (isModeAd) View.VISIBLE else View.GONE)
        view.findViewById<RelativeLayout>(R.id.video_csj_layout)
            .setVisibility(if (isModeAd) View.VISIBLE else View.GONE)
        view.findViewById<RelativeLayout>(R.id.video_gdt_layout)
            .setVisibility(if (isModeAd) View.VISIBLE else View.GONE)

        // The header is filled here only when the theme manager has flagged this fragment. The
        // flag is cleared right away, so a later view creation does not reload unless it is
        // flagged again.
        if (ThemeChangedFragmentManager.isFragmentChanged("MineFragment")) {
            loadData()
            ThemeChangedFragmentManager.markFragmentUnchanged("MineFragment")
        }

        // The verify row's visibility is recomputed every time the view is created.
        checkHasBkVerifyGroupMember()
    }

    protected override fun loadData() {
        updateUserInfo()
    }

    @SuppressLint("SetTextI18n")
    private fun updateUserInfo() {
        val user = BkApp.currUser
        var ivAvatar = getLayoutView().findViewById<CircleImageView>(R.id.iv_avatar)
        // The placeholder drawable depends on BkUtil.isMale() and is shown while user.icon loads.
        Glide.with(this).load(user.icon)
            .placeholder(if (BkUtil.isMale()) R.drawable.default_member_avatar_man else R.drawable.default_member_avatar_woman)
            .into(ivAvatar)
        var tvUserNickname = getLayoutView().findViewById<TextView>(R.id.tv_user_nickname)
        // A null or empty nickname falls back to a fixed default text.
        tvUserNickname.setText(
            if (TextUtils.isEmpty(user.nickname)) "呱呱小王子" else user.nickname
        )
        var tvUserVipName = getLayoutView().findViewById<TextView>(R.id.tv_user_vip_name)
        tvUserVipName.setText(if (BkApp.currUser.isUserVip()) "已开通" else "未开通")

        // The day count compares today's zero-time calendar date with the date parsed from the
        // first ten characters of addTime. Adding 1 counts the starting day itself, so a
        // difference of 0 shows day 1 and a difference of 29 shows day 30.
        val zeroTime = DateUtils.getZeroTimeCalendar().getTime()
        val regTime = DateUtils.parseDate(BkApp.currUser.addTime.substring(0, 10))
        val diff = DateUtils.daysBetween(zeroTime, regTime) + 1

        getLayoutView().findViewById<TextView>(R.id.bk_days).setText("您记账的第" + diff + "天")

        getLayoutView().findViewById<TextView>(R.id.curr_group).setText(BkApp.currGroup.groupName)
    }

    /**
     * Data export, group list, recycle bin and VIP first check for a visitor user; a visitor gets
     * the login dialog and the method returns without navigating. All other rows open their screen
     * directly, and an unknown id does nothing.
     */
    override fun onClick(view: View) {
        val id = view.getId()
        if (id == R.id.about_us_layout) {
            startActivity(Intent(requireContext(), AboutUsActivity::class.java))
        } else if (id == R.id.data_export_layout) {
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(requireActivity())
                return
            }
            startActivity(Intent(activity, DataExportActivity::class.java))
        } else if (id == R.id.group_layout) {
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(requireActivity())
                return
            }
            startActivity(Intent(activity, GroupListActivity::class.java))
        } else if (id == R.id.praise_layout) {
            openAppMarket()
        } else if (id == R.id.recycle_bin_layout) {
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(requireActivity())
                return
            }
            startActivity(Intent(activity, RecyclerBinActivity::class.java))
        } else if (id == R.id.remind_layout) {
            startActivity(Intent(activity, RemindListActivity::class.java))
        } else if (id == R.id.setup) {
            startActivity(Intent(activity, SetupActivity::class.java))
        } else if (id == R.id.splash_ad_layout) {
            // IS_FROM_AD set to true tells SplashActivity it was opened from this row.
            val intent = Intent(context, SplashActivity::class.java)
            intent.putExtra("IS_FROM_AD", true)
            startActivity(intent)
        } else if (id == R.id.take_account_setting_layout) {
            startActivity(Intent(activity, TakeAccountSettingActivity::class.java))
        } else if (id == R.id.trade_bill_layout) {
            startActivity(DetailBillListActivity.createIntent())
        } else if (id == R.id.trade_verify_layout) {
            startActivity(TradeVerifyListActivity.createIntent())
        } else if (id == R.id.user_msg) {
            startActivity(Intent(activity, UserCenterActivity::class.java))
        } else if (id == R.id.vip_layout) {
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(requireActivity())
                return
            }
            startActivity(Intent(activity, VipActivity::class.java))
        } else if (id == R.id.trader_layout) {
            // Opens the trader screen with the arguments false and null.
            startActivity(TraderActivity.createIntent(false, null))
        } else if (id == R.id.video_gdt_layout) {
            // The two video rows open the same activity and differ only in the index passed: 0 for
            // the gdt row and 1 for the csj row.
            startActivity(VideoAdActivity.newIntent(0))
        } else if (id == R.id.video_csj_layout) {
            startActivity(VideoAdActivity.newIntent(1))
        }
    }

    private fun openAppMarket() {
        val intent = Intent("android.intent.action.VIEW")
        intent.setData(Uri.parse("market://details?id=com.belnerel.bk"))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showFragmentToast("未找到应用市场")
            LogUtils.e("openAppMarket failed->", e)
        }
    }

    companion object
}
