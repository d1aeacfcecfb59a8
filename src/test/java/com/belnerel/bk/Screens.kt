package com.belnerel.bk

import android.app.Activity
import android.app.Application
import androidx.test.platform.app.InstrumentationRegistry
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.GenerateDefUserData
import com.belnerel.bk.db.table.User
import com.belnerel.bk.page.SplashActivity
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.server.BkServer
import com.belnerel.server.WeChatApp
import com.blankj.utilcode.util.SPStaticUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Helpers the screen tests share: the app's own start, waiting for its Rx work, the texts on a screen. */

/** The screens the tests opened: the next start closes them, else they still hear the app's events and WeChat's answers. */
private val screens = ArrayList<Activity>()

/** The database, the cached user and the settings (SPStaticUtils keeps one store) outlive one test: start from none. */
fun startWithNoUser() {
    screens.filter { !it.isDestroyed }.forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
    screens.clear()
    while (shadowOf(BkApp.appContext as Application).nextStartedActivity != null) Unit
    BkDb.instance.clearAllTables()
    com.blankj.utilcode.util.SPStaticUtils.clear()
    BkApp.currUser = User()
    BkApp.currGroup = com.belnerel.bk.db.table.Group()
    BkApp.currUserGroupMemberInfo = null
}

/** A visitor with the default data, started as the app starts it: splash, then the main screen. */
fun startMainAsVisitor(): MainActivity {
    startWithNoUser()
    GenerateDefUserData.generateDefUserData().blockingGet()
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { screens.add(it) }
    return open(nextStarted(splash))
}

/**
 * A WeChat user signed in as the app does it, against the server replacement (started once per JVM;
 * the app's network is rebuilt for it): the sign-in screen's WeChat button, WeChat's answer (the
 * stand-in WeChatApp), the sync of the user's data, the default-data checks the app starts; returns
 * the main screen that opens.
 */
fun startMainSignedIn(user: WeChatApp.User = WeChatApp.User("微信用户")): MainActivity {
    startWithNoUser()
    SPStaticUtils.remove("SP_KEY_ACCESS_TOKEN")
    return signIn(LoginByWX.createIntent(0), user)
}

/** Signs [user] in on the sign-in screen that [toLogin] opens, with what the phone holds; returns the main screen. */
fun signIn(toLogin: Intent, user: WeChatApp.User): MainActivity {
    // a finished screen is gone on a phone; here an earlier sign-in screen would still hear WeChat's answer
    screens.filter { it.isFinishing && !it.isDestroyed }.forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
    BkServer.start()
    BkApp.appContext.initNetwork()
    val login = open<LoginByWX>(toLogin)
    login.findViewById<View>(R.id.login_wx).performClick()
    WeChatApp.signIn(login, nextStarted(login), user)
    open<Activity>(nextStarted(login))
    val toMain = nextStarted(login)
    runStartedServices()
    return open(toMain)
}

/** Runs the background services (BkService's checks) the app has started, as Android would. */
fun runStartedServices() {
    val app = shadowOf(BkApp.appContext)
    while (true) {
        val intent = app.nextStartedService ?: return
        Robolectric.buildIntentService(BkService::class.java, intent).create().handleIntent().destroy()
    }
}

/** Opens an entry of the Mine tab and shows the screen it starts. */
fun openFromMine(main: MainActivity, entry: Int): Activity {
    main.findViewById<View>(R.id.tab_mine_layout).performClick()
    settle { main.findViewById<View>(entry) != null }
    main.findViewById<View>(entry).performClick()
    return open(nextStarted(main))
}

/** Builds and shows the activity that an intent names (the intent as the app made it). */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get().also { screens.add(it) }

/** Runs the main looper until the activity has started another one (work runs on Rx threads). */
fun nextStarted(activity: Activity): Intent {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).nextStartedActivity?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("no activity started")
}

/** Idles the main looper until the condition holds (data loads on Rx worker threads). */
fun settle(condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}

/** The texts a person sees on the screen. */
fun screenTexts(activity: Activity): List<String> {
    val texts = ArrayList<String>()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}

/** Prints the texts on the screen, so a run shows where the app went. */
fun printScreen(activity: Activity) = println("${activity.javaClass.simpleName}: ${screenTexts(activity).joinToString(" | ")}")
