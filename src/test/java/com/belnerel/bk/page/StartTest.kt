/*
 * Checks the app's first and second launch under Robolectric. before() runs startWithNoUser ahead
 * of each test. The first test follows the intents from the splash screen to LoginByWX, and from
 * the visitor button to MainActivity. It builds each next activity from the captured intent and
 * then checks that every bottom tab selects its pager page. The second test only checks that
 * startMainAsVisitor ends on MainActivity.
 */
package com.belnerel.bk.page

import android.content.Intent
import android.view.View
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.page.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import com.belnerel.bk.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun before() = startWithNoUser()

    @Test
    fun firstStartSignsInAsVisitorAndOpensTheMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no user stored, the splash screen's next started intent must target LoginByWX.
        val toLogin = nextStarted(splash)
        assertEquals(LoginByWX::class.java.name, toLogin.component!!.className)

        // The login screen is built from the captured intent, so any extras it carries reach it.
        val login = Robolectric.buildActivity(LoginByWX::class.java, toLogin).setup().get()
        printScreen(login)
        login.findViewById<View>(R.id.login_visitor).performClick()
        val toMain = nextStarted(login)
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        // The visitor user must already be in the local database before the main screen is built.
        assertNotNull(BkDb.instance.userDao().getVisitorUser())

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        val books = main.findViewById<RecyclerView>(R.id.book_rv)
        settle { books.adapter!!.itemCount == 1 }
        printScreen(main)
        val pager = main.findViewById<ViewPager>(R.id.main_pager)
        // The book tab comes last, so the loop also checks a return to page 0 after visiting the
        // other pages.
        for ((tab, page) in listOf(R.id.tab_fund_layout to 1, R.id.tab_analysis_layout to 2,
                R.id.tab_mine_layout to 3, R.id.tab_book_layout to 0)) {
            main.findViewById<View>(tab).performClick()
            settle { true }
            assertEquals(page, pager.currentItem)
            // The page's fragment must have built its view, not merely been selected.
            assertNotNull((pager.adapter as FragmentPagerAdapter).getItem(page).view)
        }
    }

    @Test
    fun secondStartWithTheVisitorGoesStraightToTheMainScreen() {
        assertEquals(MainActivity::class.java.name, startMainAsVisitor().javaClass.name)
    }
}
