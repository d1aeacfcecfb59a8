package com.belnerel.bk.net

import androidx.recyclerview.widget.RecyclerView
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
        val main = startMainSignedIn(WeChatApp.User("小王"))
        val user = BkApp.currUser
        assertEquals("小王", user.nickname)
        assertFalse(user.userIsVisitor())
        assertTrue(SPStaticUtils.getString("SP_KEY_ACCESS_TOKEN").isNotEmpty())
        val extra = BkServer.row("bk_user_extra", user.userId)!!
        assertEquals(extra.path("currGroupId").asText(), BkApp.currGroupId())
        assertEquals(BkApp.currGroupId(), BkApp.currGroup.groupId)
        val book = BkDb.instance.bookDao().queryByBookId(extra.path("currBookId").asText())
        val books = main.findViewById<RecyclerView>(R.id.book_rv)
        settle { books.adapter!!.itemCount == 1 }
        printScreen(main)
        assertTrue(screenTexts(main).contains(book.name))
    }
}
