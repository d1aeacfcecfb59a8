package com.belnerel.bk.page

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.GenerateDefUserData
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.page.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import com.belnerel.bk.BkApp
import com.belnerel.bk.db.table.User
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** The database and the cached user outlive one test (static state): start from none. */
    @Before
    fun startWithNoUser() {
        BkDb.instance.clearAllTables()
        BkApp.currUser = User()
    }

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
        printScreen(login)
        login.findViewById<View>(R.id.login_visitor).performClick()
        val toMain = nextStarted(login)
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        assertNotNull(BkDb.instance.userDao().getVisitorUser())

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        val books = main.findViewById<RecyclerView>(R.id.book_rv)
        settle { books.adapter!!.itemCount == 1 }
        printScreen(main)
        val pager = main.findViewById<ViewPager>(R.id.main_pager)
        for ((tab, page) in listOf(R.id.tab_fund_layout to 1, R.id.tab_analysis_layout to 2,
                R.id.tab_mine_layout to 3, R.id.tab_book_layout to 0)) {
            main.findViewById<View>(tab).performClick()
            settle { true }
            assertEquals(page, pager.currentItem)
            assertNotNull((pager.adapter as FragmentPagerAdapter).getItem(page).view)
        }
    }

    @Test
    fun secondStartWithTheVisitorGoesStraightToTheMainScreen() {
        GenerateDefUserData.generateDefUserData().blockingGet()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(splash).component!!.className)
    }

    /** Prints the texts a person sees on the screen, so a run shows where the app went. */
    private fun printScreen(activity: android.app.Activity) {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        println("${activity.javaClass.simpleName}: ${texts.joinToString(" | ")}")
    }

    /** Idles the main looper until the condition holds (data loads on Rx worker threads). */
    private fun settle(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }
}
