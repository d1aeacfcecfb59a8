/*
 * Exercises the PIN lock and the user centre through the UI. The tests set, check and remove a
 * PIN, sign out, and import a visitor's data after WeChat sign-in. Private helpers press PIN pad
 * keys by their label, walk from the mine tab to the account screen, and stage a restart. A
 * restart puts a blank User into BkApp.currUser and builds SplashActivity again, and the screen it
 * starts shows whether the lock appears. State left by an earlier step, such as a stored PIN,
 * carries into later restarts within the same test.
 */
package com.belnerel.bk.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnerel.bk.*
import com.belnerel.bk.R
import com.belnerel.bk.page.AccountPwdActivity
import com.belnerel.bk.page.SetupActivity
import com.belnerel.bk.page.SplashActivity
import com.belnerel.bk.page.StartLockActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.page.login.LoginByWX
import com.blankj.utilcode.util.SPStaticUtils
import com.belnerel.bk.db.table.User
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.trade.recordTrade
import com.belnerel.server.BkServer
import com.belnerel.server.WeChatApp
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowToast
import com.belnerel.bk.view.pinLockView.PinLockView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LockAndUserCenterTest {

    /** Presses the keys of the PIN pad, as a person types the PIN. */
    private fun type(activity: Activity, pin: String) {
        val pad = activity.findViewById<PinLockView>(R.id.pin_lock_view)
        // Depth-first search that returns the first TextView whose text equals the label, or null
        // when nothing in the subtree matches.
        fun key(v: View, label: String): View? = when {
            v is TextView && v.text == label -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { key(v.getChildAt(it), label) }.firstOrNull()
            else -> null
        }
        // Each character is pressed as its own key, and the !! fails the test if the pad has no
        // key with that label.
        pin.forEach { key(pad, it.toString())!!.performClick() }
    }

    /** Mine tab -> settings -> account and password. */
    private fun openAccountPwd(main: MainActivity): AccountPwdActivity {
        val setup = openFromMine(main, R.id.setup) as SetupActivity
        setup.findViewById<View>(R.id.account_pwd_layout).performClick()
        return open(nextStarted(setup))
    }

    /** A restart: the cached user is forgotten and the launcher runs again. */
    private fun restart(): Activity {
        BkApp.currUser = User()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The returned screen is whatever the splash screen started: StartLockActivity while a PIN
        // is set, MainActivity otherwise, as the tests assert.
        return open(nextStarted(splash))
    }

    @Test
    fun aPinSetLocksTheNextStartUntilItIsTypedAndCanBeRemoved() {
        val pwd = openAccountPwd(startMainAsVisitor())
        pwd.findViewById<View>(R.id.digital_pwd_layout).performClick()
        val set = open<Activity>(nextStarted(pwd))
        // The PIN is typed twice, as entry and confirmation, and the set screen is expected to
        // finish after the second entry.
        type(set, "1234")
        type(set, "1234")
        settle { set.isFinishing }
        assertEquals("已设置", pwd.findViewById<TextView>(R.id.digital_pwd).text)

        val lock = restart()
        assertEquals(StartLockActivity::class.java, lock.javaClass)
        // A wrong PIN must leave the lock screen with its error hint and start no other screen.
        type(lock, "1111")
        assertEquals("密码输入错误，还剩4次机会，请重试！", lock.findViewById<TextView>(R.id.error_hint).text)
        assertNull(shadowOf(lock).nextStartedActivity)
        type(lock, "1234")
        // The correct PIN starts the main screen.
        assertEquals(MainActivity::class.java.name, nextStarted(lock).component!!.className)

        // With a PIN set, tapping the row shows a dialog, and its cancel button starts the screen
        // on which the PIN is typed to remove it.
        pwd.findViewById<View>(R.id.digital_pwd_layout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        val remove = open<Activity>(nextStarted(pwd))
        type(remove, "1234")
        settle { remove.isFinishing }
        // Removal is checked on the user's extra data, and then a restart must skip the lock.
        assertFalse(BkApp.currUser.userExtra.hasDigitalPwd())
        assertEquals(MainActivity::class.java, restart().javaClass)
    }

    /** The visitor's user centre -> 登录, signed in through WeChat; the visitor's data stays on the phone. */
    private fun signInFromVisitor(visitor: MainActivity): MainActivity {
        // For a visitor, the user centre's logout view starts the sign-in screen, which signIn
        // then completes.
        val centre = openFromMine(visitor, R.id.user_msg)
        centre.findViewById<View>(R.id.logout).performClick()
        return signIn(nextStarted(centre), WeChatApp.User("微信用户"))
    }

    @Test
    fun signingOutInTheUserCentreOpensTheSignInScreenAndTheNextStartIsTheVisitors() {
        val main = signInFromVisitor(startMainAsVisitor())
        val centre = openFromMine(main, R.id.user_msg)
        val logout = centre.findViewById<TextView>(R.id.logout)
        // Once signed in, the same view reads 退出登录.
        assertEquals("退出登录", logout.text)
        logout.performClick()
        assertEquals(LoginByWX::class.java.name, nextStarted(centre).component!!.className)
        // Signing out empties the stored access token.
        assertEquals("", SPStaticUtils.getString("SP_KEY_ACCESS_TOKEN"))
        // After sign-out, a restart goes straight to the main screen, and the current user is the
        // visitor.
        assertEquals(MainActivity::class.java, restart().javaClass)
        assertTrue(BkApp.currUser.userIsVisitor())
    }

    @Test
    fun theVisitorsBooksAreImportedIntoTheSignedInUsersBookSet() {
        val visitor = startMainAsVisitor()
        // A trade recorded as the visitor gives the import something to carry over.
        recordTrade(visitor, 0, "进货", "8")
        val main = signInFromVisitor(visitor)
        openFromMine(main, R.id.user_msg).findViewById<View>(R.id.merge_book).performClick()
        // The toast text is the signal that the import finished.
        settle { ShadowToast.getTextOfLatestToast() == "导入成功" }
        val extra = BkApp.currUser.userExtra
        // single() requires exactly one server trade for the signed-in user, which is the imported
        // one.
        val trade = BkServer.find("bk_trade", "userId", BkApp.currUserId()).single()
        // The imported trade, its book and its bill type must all be moved to the signed-in user's
        // current group and book set.
        assertEquals(extra.currGroupId, trade.path("groupId").asText())
        val book = BkServer.row("bk_book", trade.path("bookId").asText())!!
        assertEquals(extra.currBookSetId, book.path("bookSetId").asText())
        assertEquals(extra.currGroupId, BkServer.row("bk_bill_type", trade.path("billTypeId").asText())!!.path("groupId").asText())
        assertEquals(1, BkDb.instance.tradeDao().getTradeInBook(extra.currGroupId, book.path("bookId").asText()).size)
        // The book list must end with two entries.
        settle { main.findViewById<RecyclerView>(R.id.book_rv).adapter!!.itemCount == 2 }
    }
}
