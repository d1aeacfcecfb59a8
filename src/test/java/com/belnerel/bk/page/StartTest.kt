package com.belnerel.bk.page

import android.content.Intent
import android.os.Looper
import android.view.View
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.page.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Runs the main looper until the activity has started another one (work runs on Rx threads). */
    private fun nextStarted(activity: android.app.Activity): Intent {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no activity started")
    }

    @Test
    fun firstStartSignsInAsVisitorAndOpensTheMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val toLogin = nextStarted(splash)
        assertEquals(LoginByWX::class.java.name, toLogin.component!!.className)

        val login = Robolectric.buildActivity(LoginByWX::class.java, toLogin).setup().get()
        login.findViewById<View>(R.id.login_visitor).performClick()
        val toMain = nextStarted(login)
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        assertNotNull(BkDb.instance.userDao().getVisitorUser())

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(main.findViewById<View>(R.id.main_pager))
    }
}
