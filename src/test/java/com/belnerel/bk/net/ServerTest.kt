/*
 * Drives the app's screens under Robolectric against an in-process BkServer. The tests check that
 * WeChat sign-in, adding a trader, pull-to-refresh and attaching a photo to a trade each leave
 * matching rows on the server and in the local BkDb database. Each test starts from a signed-in
 * main screen and acts through views with performClick or setText. It then passes a condition to
 * settle before reading server rows back, either by table and id with row or by a field value with
 * find.
 */
package com.belnerel.bk.net

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.belnerel.bk.page.ImageActivity
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.utils.ImageUtils
import java.io.File
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.nextStarted
import com.belnerel.bk.open
import com.belnerel.bk.openFromMine
import com.belnerel.bk.page.trader.TraderActivity
import com.belnerel.bk.page.trader.TraderAddActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.printScreen
import com.belnerel.bk.screenTexts
import com.belnerel.bk.settle
import com.belnerel.bk.startMainSignedIn
import com.belnerel.server.BkServer
import com.belnerel.server.WeChatApp
import com.blankj.utilcode.util.SPStaticUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTest {

    @Test
    fun signingInThroughWeChatOpensTheMainScreenWithTheUsersGroupAndBook() {
        // The nickname given to the WeChat user here is the one the signed-in user must carry
        // afterwards.
        val main = startMainSignedIn(WeChatApp.User("小王"))
        val user = BkApp.currUser
        assertEquals("小王", user.nickname)
        assertFalse(user.userIsVisitor())
        // Sign-in must leave a non-empty access token in shared preferences under this key.
        assertTrue(SPStaticUtils.getString("SP_KEY_ACCESS_TOKEN").isNotEmpty())
        // The server's bk_user_extra row, keyed by the user id, holds the current group and book
        // ids that the app must have adopted.
        val extra = BkServer.row("bk_user_extra", user.userId)!!
        assertEquals(extra.path("currGroupId").asText(), BkApp.currGroupId())
        assertEquals(BkApp.currGroupId(), BkApp.currGroup.groupId)
        // The book is looked up locally by the server's current book id, so finding its name on
        // screen also shows that the book reached BkDb.
        val book = BkDb.instance.bookDao().queryByBookId(extra.path("currBookId").asText())
        val books = main.findViewById<RecyclerView>(R.id.book_rv)
        // Exactly one book is expected in the list before the screen text is searched for its
        // name.
        settle { books.adapter!!.itemCount == 1 }
        printScreen(main)
        assertTrue(screenTexts(main).contains(book.name))
    }

    @Test
    fun aSignedInUsersNewTraderIsStoredOnTheServerAndLocally() {
        val main = startMainSignedIn()
        val traders = openFromMine(main, R.id.trader_layout) as TraderActivity
        traders.findViewById<View>(R.id.add_trader).performClick()
        val add = open<TraderAddActivity>(nextStarted(traders))
        add.findViewById<EditText>(R.id.name).setText("老李")
        add.findViewById<View>(R.id.save).performClick()
        // The add screen finishing marks the end of the save, so the server is read only after
        // that.
        settle { add.isFinishing }
        // single() fails the test if the save stored no trader named 老李 or more than one.
        val stored = BkServer.find("bk_trader", "name", "老李").single()
        assertEquals(BkApp.currGroupId(), stored.path("groupId").asText())
        // The local copy is read with raw SQL through the Room open helper, matched by the
        // server's trader id.
        val local = BkDb.instance.openHelper.readableDatabase.query("select name, version from bk_trader where trader_id = ?",
                arrayOf(stored.path("traderId").asText()))
        assertTrue(local.moveToFirst())
        // Equal versions show that the local row is the same revision the server stored, not just
        // a row with the same name.
        assertEquals(stored.path("version").asLong(), local.getLong(1))
    }

    @Test
    fun pullToRefreshSyncsABookRenamedOnTheServerIntoTheLocalDatabase() {
        val main = startMainSignedIn()
        val bookId = BkApp.currUser.userExtra.currBookId
        // The rename is made only on the server, so the local name can change only if the refresh
        // pulls it down.
        BkServer.change("bk_book", bookId) { it.put("name", "门店账本") }
        main.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
        settle {
            // Each check first advances the main looper by 100 ms, so the refresh layout's delayed
            // work can run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            BkDb.instance.bookDao().queryByBookId(bookId).name == "门店账本"
        }
    }

    @Test
    fun aTradesImageUploadsToTheImageStoreAndDownloadsForTheFullScreenView() {
        val main = startMainSignedIn()
        main.findViewById<View>(R.id.add_btn).performClick()
        val take = open<TakeAccountActivity>(nextStarted(main))
        val images = take.findViewById<RecyclerView>(R.id.img_list)
        // The image list holds one item before any photo is picked, and clicking that item starts
        // the picker whose result is answered below.
        settle { images.childCount == 1 }
        images.getChildAt(0).performClick()
        val photo = File(take.cacheDir, "photo.png")
        // A 40×40 PNG is written to the cache, so the content resolver has real image bytes to
        // serve for the picked URI.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = Uri.parse("content://media/external/images/media/1")  // the picker answers the media store's URIs
        shadowOf(take.application.contentResolver).registerInputStream(picked, photo.inputStream())
        // The result goes to the intent the screen started last and carries the URI list under the
        // extra key the screen reads.
        shadowOf(take).receiveResult(nextStarted(take), Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("selector_results_uri", arrayListOf(picked)))
        // Two items means the picked photo was added next to the item that was already there.
        settle { images.adapter!!.itemCount == 2 }
        val keys = ArrayList<TextView>()
        // Collects every TextView under the keyboard depth-first, because its keys are found by
        // their text and not by id.
        fun walk(v: View) { if (v is TextView) keys.add(v) else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(take.findViewById(R.id.numKeyboard))
        // Keys 2 and 5 enter the amount 25, and then 保存 is pressed.
        for (label in listOf("2", "5", "保存")) keys.first { it.text == label }.performClick()
        settle { BkServer.imagePaths().isNotEmpty() }

        val image = BkServer.find("bk_image", "userId", BkApp.currUserId()).single()
        // The image store's only path must end with the image name recorded in the user's single
        // bk_image row.
        assertTrue(BkServer.imagePaths().single().endsWith(image.path("imageName").asText()))
        // Deleting the local file means the full-screen view cannot simply reuse the cached copy.
        ImageUtils.getImageFile(take, image.path("imageName").asText())!!.delete()
        val view = open<ImageActivity>(ImageActivity.newIntent(arrayListOf(image.path("imageName").asText()), 0))
        // The test passes once the full-screen view reports loaded.
        settle { view.loaded }
    }
}
