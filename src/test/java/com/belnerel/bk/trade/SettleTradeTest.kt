package com.belnerel.bk.trade

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belnerel.bk.*
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeSettlementActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 11: a trade's detail, settling receivables, editing and deleting trades. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp") // a tall screen: the book page's list sits below its header rows
class SettleTradeTest {

    @Test
    fun aReceivableSettledInPartStaysOpenUntilTheRestIsSettled() {
        giveAppMetaData()
        val main = startMainAsVisitor()
        recordTrade(main, 3, "1", "0", "0")
        clickRow(main, R.id.book_data_list, "销售收入")
        val detail = open<TradeMoreOneTimeDetailActivity>(nextStarted(main))

        detail.findViewById<View>(R.id.part_settlement).performClick()
        val part = open<TradeSettlementActivity>(nextStarted(detail))
        part.findViewById<EditText>(R.id.money).setText("40")
        part.findViewById<View>(R.id.save).performClick()
        settle { part.isFinishing }
        settle { detail.findViewById<TextView>(R.id.back_money).text.toString() == "40.00" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.bottom_layout).visibility)

        detail.findViewById<View>(R.id.final_settlement).performClick()
        val rest = open<TradeSettlementActivity>(nextStarted(detail))
        settle { rest.findViewById<TextView>(R.id.remain_money).text.contains("60.00") }
        assertEquals("60.00", rest.findViewById<EditText>(R.id.money).text.toString())
        rest.findViewById<View>(R.id.save).performClick()
        settle { rest.isFinishing }
        settle { detail.findViewById<View>(R.id.has_settled_layout).visibility == View.VISIBLE }
        printScreen(detail)
        assertTrue(screenTexts(detail).containsAll(listOf("40.00", "60.00", "已结清")))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.bottom_layout).visibility)
    }
}
