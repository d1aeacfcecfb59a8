/*
 * Drives group features end to end under Robolectric against BkServer: creating, switching,
 * renaming and deleting groups, inviting a member with a shared key, member rights, approval of a
 * member's trades, and removal of a member. The helpers chain the screens. signInVip and
 * openGroups reach the group list; addGroup and groupOption work its add dialog and row dialog.
 * groupWithMember builds the shared setup, in which the admin owns 门店 and the member has joined it
 * and switched to it. Each step waits with settle until the screen or the server rows show the
 * expected state. Server rows are edited directly with BkServer.change to reach states the screens
 * can't set.
 */
package com.belnerel.bk.group

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.*
import com.belnerel.bk.adapter.GroupListAdapter
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.group.GroupActivity
import com.belnerel.bk.page.group.GroupListActivity
import com.belnerel.bk.page.group.GroupMemberAuthorityManagerActivity
import com.belnerel.bk.page.group.GroupMemberManagerActivity
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.page.tradeverify.TradeVerifyActivity
import com.belnerel.bk.page.tradeverify.TradeVerifyListActivity
import com.belnerel.bk.trade.clickRow
import com.belnerel.bk.trade.enterVerifyCode
import com.belnerel.bk.trade.frames
import com.belnerel.bk.trade.recordTrade
import com.belnerel.bk.trade.viewWithText
import com.belnerel.server.BkServer
import com.belnerel.server.WeChatApp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class GroupTest {
    /**
     * Two users: admin creates and owns the group, and member joins it with the key.
     */
    private val admin = WeChatApp.User("甲")
    private val member = WeChatApp.User("乙")

    /** Signs [user] in as a VIP (creating a group is for VIPs). */
    private fun signInVip(user: WeChatApp.User): MainActivity {
        // The first start signs the user in, so currUserId names the server row to change. The
        // second start comes after the vipType change.
        startMainSignedIn(user)
        BkServer.change("bk_user_vip", BkApp.currUserId()) { it.put("vipType", 5) }
        return startMainSignedIn(user)
    }

    /** Mine tab -> 我的群组, pulled to refresh (a new device has only its current group) until it shows [name]. */
    private fun openGroups(main: MainActivity, name: String): GroupListActivity {
        val groups = openFromMine(main, R.id.group_layout) as GroupListActivity
        // Triggers the pull to refresh in code. The wait then advances the main looper 100 ms per
        // pass until the list holds name.
        groups.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
        settle {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            names(groups).contains(name)
        }
        return groups
    }

    /**
     * Group names in list order, as the list's adapter holds them.
     */
    private fun names(groups: GroupListActivity) =
            (groups.findViewById<RecyclerView>(R.id.group_list).adapter as GroupListAdapter).data.map { it.group.groupName }

    /** The add button's dialog, create or join, then the form: a name or key, saved. */
    private fun addGroup(groups: GroupListActivity, choice: Int, text: String) {
        // The add button opens a dialog. choice is the id of its create view or its join view; the
        // join view has the id delete.
        groups.findViewById<View>(R.id.add_group).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
        val form = open<GroupActivity>(nextStarted(groups))
        form.findViewById<EditText>(R.id.name).setText(text)
        form.findViewById<View>(R.id.btn_right).performClick()
        // Waits for the form to finish after saving before the caller goes on.
        settle { form.isFinishing }
    }

    /** Taps a group's row, then one of its options. */
    private fun groupOption(groups: GroupListActivity, name: String, option: Int) {
        // After a refresh or a save the row may not be shown yet, so the helper waits for the name
        // before clicking.
        settle { names(groups).contains(name) }
        clickRow(groups, R.id.group_list, name)
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    /** 甲 creates 门店 and shares its key through WeChat; 乙 joins with the key and switches to it. Returns the key. */
    private fun groupWithMember(): String {
        // The admin, made VIP, creates 门店 and opens its member manager.
        val groups = openGroups(signInVip(admin), "默认分组")
        addGroup(groups, R.id.create, "门店")
        groupOption(groups, "门店", R.id.manage_group)
        val manager = open<GroupMemberManagerActivity>(nextStarted(groups))
        manager.findViewById<View>(R.id.add_group_member).performClick()
        // The invite dialog is a fragment; the helper waits until it is added before reading its
        // dialog.
        settle { manager.supportFragmentManager.findFragmentByTag("AddGroupMemberDialog")?.isAdded == true }
        val invite = (manager.supportFragmentManager.findFragmentByTag("AddGroupMemberDialog") as DialogFragment).dialog!!
        shadowOf(manager.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })  // WeChat is on the phone
        // Share starts an activity whose extras rebuild the SendMessageToWX request. Its text
        // object carries the key, and the wait below shows the key is the group id.
        invite.findViewById<View>(R.id.btn_share).performClick()
        val sent = SendMessageToWX.Req(nextStarted(manager).extras!!)
        val key = (sent.message.mediaObject as WXTextObject).text

        // The member signs in and joins through the join choice, typing the key into the form.
        val memberGroups = openGroups(startMainSignedIn(member), "默认分组")
        addGroup(memberGroups, R.id.delete, key)
        groupOption(memberGroups, "门店", R.id.select_group)
        // Selecting 门店 on the member's side makes it his current group.
        settle { BkApp.currGroup.groupId == key }
        return key
    }

    @Test
    fun aVipCreatesAGroupSwitchesToItRenamesItAndDeletesTheOldOne() {
        val groups = openGroups(signInVip(admin), "默认分组")
        // Keeps the default group's id, to check its server row after the deletion.
        val first = BkApp.currGroupId()
        addGroup(groups, R.id.create, "门店")
        groupOption(groups, "门店", R.id.select_group)
        settle { BkApp.currGroup.groupName == "门店" }
        // Switching is stored on the server too: the user's bk_user_extra row holds the new
        // current group id.
        assertEquals(BkApp.currGroupId(), BkServer.row("bk_user_extra", BkApp.currUserId())!!.path("currGroupId").asText())

        groupOption(groups, "门店", R.id.modify_group)
        val form = open<GroupActivity>(nextStarted(groups))
        form.findViewById<EditText>(R.id.name).setText("总店")
        form.findViewById<View>(R.id.btn_right).performClick()
        // Renaming keeps the order: the default group first, then the renamed one.
        settle { names(groups) == listOf("默认分组", "总店") }

        // Deleting needs a verify code. Afterwards the list shows only 总店, while the server row
        // stays with operatorType 2.
        groupOption(groups, "默认分组", R.id.delete_group)
        enterVerifyCode()
        settle { names(groups) == listOf("总店") }
        assertEquals(2, BkServer.row("bk_group", first)!!.path("operatorType").asInt())
    }

    @Test
    fun anInvitedMemberJoinsAndTheAdminRemovesHim() {
        val key = groupWithMember()
        // The admin signs in again and goes to the member's rights page.
        val groups = openGroups(startMainSignedIn(admin), "门店")
        groupOption(groups, "门店", R.id.manage_group)
        val manager = open<GroupMemberManagerActivity>(nextStarted(groups))
        clickRow(manager, R.id.member_list, "乙")
        val rights = open<GroupMemberAuthorityManagerActivity>(nextStarted(manager))
        // a change the server refuses is told and the switch turns back
        val adminId = BkServer.row("bk_group", key)!!.path("adminId").asText()
        // With adminId blanked, the test expects the server to refuse the next rights change.
        BkServer.change("bk_group", key) { it.put("adminId", "") }
        val verifySwitch = rights.findViewById<android.widget.CompoundButton>(R.id.bk_verify_switch)
        verifySwitch.performClick()
        // Waits for both the failure toast and the switch going back to unchecked.
        settle { ShadowToast.getTextOfLatestToast() == "开启失败" && !verifySwitch.isChecked }
        BkServer.change("bk_group", key) { it.put("adminId", adminId) }
        // Removing the member is done from his rights page and needs the verify code.
        rights.findViewById<View>(R.id.quit_group_layout).performClick()
        enterVerifyCode()
        settle { rights.isFinishing }
        // Only the admin's row is left among the group's member rows on the server.
        assertEquals(listOf("甲"), BkServer.find("bk_group_member_new", "groupId", key).map { it.path("memberName").asText() })
    }

    @Test
    fun tradesOfAMemberWhoMustBeApprovedWaitForTheAdminAndOnlyTheApprovedOneCountsInTheBook() {
        val key = groupWithMember()
        val groups = openGroups(startMainSignedIn(admin), "门店")
        groupOption(groups, "门店", R.id.select_group)
        settle { BkApp.currGroup.groupId == key }
        groupOption(groups, "门店", R.id.manage_group)
        val manager = open<GroupMemberManagerActivity>(nextStarted(groups))
        clickRow(manager, R.id.member_list, "乙")
        val rights = open<GroupMemberAuthorityManagerActivity>(nextStarted(manager))
        // Turns approval on for the member, then waits until his server row for this group has
        // bkVerify 1.
        rights.findViewById<View>(R.id.bk_verify_switch).performClick()
        settle { BkServer.find("bk_group_member_new", "memberName", "乙").any { it.path("groupId").asText() == key && it.path("bkVerify").asInt() == 1 } }

        val memberMain = startMainSignedIn(member)
        // The member records two trades. The keys make 88 under 进货 and 23 under 房租, as the money
        // map below shows.
        recordTrade(memberMain, 0, "进货", "8", "8")
        recordTrade(memberMain, 0, "房租", "2", "3")
        // These rows are read before any approval: both of the member's trades wait on the server
        // with verifyState 1.
        val pending = BkServer.find("bk_trade", "groupId", key)
        assertEquals(listOf(1, 1), pending.map { it.path("verifyState").asInt() })

        val main = startMainSignedIn(admin)
        main.findViewById<View>(R.id.tab_mine_layout).performClick()
        // The approvals entry on the admin's Mine tab is clicked only once it's visible.
        settle { main.findViewById<View>(R.id.trade_verify_layout)?.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.trade_verify_layout).performClick()
        val approvals = open<TradeVerifyListActivity>(nextStarted(main))
        settle {  // the waiting page pulls the group's changes when it opens
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (approvals.findViewById<RecyclerView>(R.id.rvTradeList).adapter as TradeListAdapter).data.isNotEmpty()
        }
        // Approves 进货 and rejects 房租, on one detail page each.
        for ((billType, button) in listOf("进货" to R.id.verify_pass_yes, "房租" to R.id.verify_pass_not)) {
            clickRow(approvals, R.id.rvTradeList, billType)
            val verify = open<TradeVerifyActivity>(nextStarted(approvals))
            assertFalse(verify.findViewById<View>(R.id.cancel_verify).isShown)  // the member's buttons are not the admin's
            verify.findViewById<View>(button).performClick()
            settle { verify.isFinishing }
        }
        // Each trade is read again from the server by its tradeId and keyed by money: the approved
        // 88 has verifyState 2 and the rejected 23 has 3.
        val states = pending.associate { it.path("money").asDouble() to BkServer.row("bk_trade", it.path("tradeId").asText())!!.path("verifyState").asInt() }
        assertEquals(mapOf(88.0 to 2, 23.0 to 3), states)
        // Both trades leave the waiting list.
        settle { (approvals.findViewById<RecyclerView>(R.id.rvTradeList).adapter as TradeListAdapter).data.isEmpty() }
        val pager = approvals.findViewById<View>(R.id.pager)
        // The rejected tab shows 房租 and the approved tab shows 进货.
        for ((tab, billType) in listOf("审批不通过" to "房租", "审批通过" to "进货")) {
            viewWithText(approvals.findViewById(R.id.tab_title), tab)!!.performClick()
            settle { frames(approvals); viewWithText(pager, billType) != null }
        }
        main.findViewById<View>(R.id.tab_book_layout).performClick()
        // The book page's expense shows only the approved 88, not 88 + 23.
        settle { main.findViewById<TextView>(R.id.expense_money).text == "-88.00" }
        // the 报表 tab counts the approved trade alone too
        main.findViewById<View>(R.id.tab_analysis_layout).performClick()
        // The 报表 total is 88.00 as well.
        settle { main.findViewById<TextView>(R.id.total_money)?.text.toString() == "88.00" }
    }

    @Test
    fun aMemberRemovedFromTheGroupInUseIsSentToSignInAgainAndComesBackToHisOwnGroup() {
        val key = groupWithMember()
        // the admin removes him on his own phone
        val row = BkServer.find("bk_group_member_new", "groupId", key).first { it.path("memberName").asText() == "乙" }
        // Marks the member's row on the server with operatorType 2, the value a deleted group's
        // row gets in the first test.
        BkServer.change("bk_group_member_new", row.path("groupMemberId").asText()) { it.put("operatorType", 2) }
        // his app comes back to the front (nothing drives the process lifecycle under Robolectric)
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Clears earlier toasts so the count below starts at zero.
        ShadowToast.reset()
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        try {
            // each main screen this JVM opened watches the process: one check, toast and sign-in screen each
            // (that opens over the top screen ActivityUtils knows: the JVM's first test's)
            settle { ShadowToast.shownToastCount() >= process.observerCount }
            assertEquals("您已被管理员移除当前群组，请重新登录", ShadowToast.getTextOfLatestToast())
        } finally {
            // Sends ON_STOP even if the wait fails, so the registry is not left started for what
            // follows.
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
        // Drains the app's queue of started intents, including the sign-in screens the removal
        // opened, before signing in again.
        while (shadowOf(BkApp.appContext as Application).nextStartedActivity != null) Unit
        // Signs the member in again from a new login intent.
        signIn(LoginByWX.createIntent(1), member)
        assertEquals("默认分组", BkApp.currGroup.groupName)
        assertEquals(BkApp.currUserId(), BkApp.currGroup.adminId)  // the next foreground asks nothing: no removal toast
        // Local books of the group he was removed from are gone.
        assertTrue(BkDb.instance.bookDao().queryAllBook(key).blockingGet().isEmpty())
    }
}
