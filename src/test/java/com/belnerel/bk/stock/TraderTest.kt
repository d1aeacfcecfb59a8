/*
 * Robolectric tests for traders, reached from the personal center tab. openTraders opens the
 * trader list. addTrader fills a name and a fixed phone and presses save, without waiting, so each
 * caller decides between waiting for the form to close and checking a refusal. The list opens on
 * the suppliers' tab, which is why the first trader added becomes a supplier and tab 0 is chosen
 * before the customer is added. The DAO checks read type 0 as customers and type 1 as suppliers.
 * findAndOpen searches the current tab and opens the first trader row.
 */
package com.belnerel.bk.stock

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.nextStarted
import com.belnerel.bk.open
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.page.trader.TraderActivity
import com.belnerel.bk.page.trader.TraderAddActivity
import com.belnerel.bk.page.trader.TraderDetailActivity
import com.belnerel.bk.printScreen
import com.belnerel.bk.screenTexts
import com.belnerel.bk.settle
import com.belnerel.bk.startMainAsVisitor
import com.belnerel.bk.startMainSignedIn
import com.bossbk.tablayout.QMUITabSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Traders, from the personal center's trader entry. */
@RunWith(RobolectricTestRunner::class)
class TraderTest {

    private fun openTraders(main: MainActivity): TraderActivity {
        main.findViewById<View>(R.id.tab_mine_layout).performClick()
        // The trader entry exists only once the mine tab's page has its view.
        settle { main.findViewById<View>(R.id.trader_layout) != null }
        main.findViewById<View>(R.id.trader_layout).performClick()
        return open(nextStarted(main))
    }

    private fun clickTab(traders: TraderActivity, index: Int) =
        (traders.findViewById<QMUITabSegment>(R.id.tab_title).getChildAt(0) as ViewGroup).getChildAt(index).performClick()

    private fun addTrader(traders: TraderActivity, name: String): TraderAddActivity {
        traders.findViewById<View>(R.id.add_trader).performClick()
        val add = open<TraderAddActivity>(nextStarted(traders))
        add.findViewById<EditText>(R.id.name).setText(name)
        add.findViewById<EditText>(R.id.phone).setText("13800000000")
        add.findViewById<View>(R.id.save).performClick()
        // The form is returned so the caller can wait for it to finish or check that it stayed
        // open.
        return add
    }

    /** Adds a supplier (the list opens on the suppliers' tab) and a customer (the first tab). */
    private fun addSupplierAndCustomer(traders: TraderActivity) {
        val supplier = addTrader(traders, "李供应")
        settle { supplier.isFinishing }
        // Tab 0 is the customers' tab, so the next trader is added as a customer.
        clickTab(traders, 0)
        val customer = addTrader(traders, "张客户")
        settle { customer.isFinishing }
    }

    /** Searches the current tab and opens the trader found. */
    private fun findAndOpen(traders: TraderActivity, key: String, name: String): TraderDetailActivity {
        traders.findViewById<EditText>(R.id.search_input).setText(key)
        // Waiting for the name on screen means the search results are bound before a row is
        // clicked.
        settle { screenTexts(traders).contains(name) }
        clickRow(traders.findViewById<RecyclerView>(R.id.search_trader_list), 1) // row 0 is the letter
        return open(nextStarted(traders))
    }

    @Test
    fun visitorAddsACustomerAndASupplier() {
        addSupplierAndCustomer(openTraders(startMainAsVisitor()))
        val dao = BkDb.instance.traderDao()
        // Type 0 holds only the customer and type 1 only the supplier.
        assertEquals(listOf("张客户"), dao.getTradersByType(BkApp.currGroupId(), 0).blockingGet().map { it.name })
        assertEquals(listOf("李供应"), dao.getTradersByType(BkApp.currGroupId(), 1).blockingGet().map { it.name })
    }

    @Test
    fun signedInUserFindsACustomerEditsItsPhoneAndDeletesASupplier() {
        val traders = openTraders(startMainSignedIn())
        addSupplierAndCustomer(traders)
        val customer = findAndOpen(traders, "张", "张客户")
        printScreen(customer)
        customer.findViewById<View>(R.id.btn_right).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.edit).performClick()
        val edit = open<TraderAddActivity>(nextStarted(customer))
        edit.findViewById<View>(R.id.trader_type_layout).performClick()  // the type list ticks the customer's own type
        // The customer's own mark is visible, while the supplier's is invisible rather than gone.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(R.id.customer_sel, R.id.supplier_sel).map { ShadowDialog.getLatestDialog().findViewById<View>(it).visibility })
        // Dismissing without choosing leaves the trader's type unchanged.
        ShadowDialog.getLatestDialog().dismiss()
        edit.findViewById<EditText>(R.id.phone).setText("13911112222")
        edit.findViewById<View>(R.id.save).performClick()
        settle { edit.isFinishing }
        val dao = BkDb.instance.traderDao()
        // The edited phone is stored on the only customer.
        assertEquals("13911112222", dao.getTradersByType(BkApp.currGroupId(), 0).blockingGet()[0].phone)

        // The search is cleared before switching tabs, and the new search on the supplier tab
        // follows.
        traders.findViewById<EditText>(R.id.search_input).setText("")
        clickTab(traders, 1)
        val supplier = findAndOpen(traders, "李", "李供应")
        supplier.findViewById<View>(R.id.btn_right).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { supplier.isFinishing }
        // After the confirmed delete, no supplier remains in the group.
        assertTrue(dao.getTradersByType(BkApp.currGroupId(), 1).blockingGet().isEmpty())
        settle { true }
        assertTrue(screenTexts(customer).run { contains("张客户") && !contains("李供应") })  // the customer's page keeps its trader
    }

    @Test
    fun aTraderWithoutANameIsRefused() {
        // A name of only spaces is refused.
        val add = addTrader(openTraders(startMainAsVisitor()), "  ")
        settle { ShadowToast.getTextOfLatestToast() == "姓名不能为空哦" }
        // A refused form stays open, and nothing is stored under the supplier type it opened on.
        assertFalse(add.isFinishing)
        assertTrue(BkDb.instance.traderDao().getTradersByType(BkApp.currGroupId(), 1).blockingGet().isEmpty())
    }
}
