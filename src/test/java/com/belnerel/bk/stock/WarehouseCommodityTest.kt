package com.belnerel.bk.stock

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belnerel.bk.R
import com.belnerel.bk.adapter.CommodityListAdapter1
import com.belnerel.bk.adapter.WarehouseListAdapter
import com.belnerel.bk.page.commodity.CommodityUnitAdapter
import com.belnerel.bk.nextStarted
import com.belnerel.bk.open
import com.belnerel.bk.page.commodity.CommodityAddActivity
import com.belnerel.bk.page.commodity.CommodityDetailActivity
import com.belnerel.bk.page.commodity.CommodityUnitActivity
import com.belnerel.bk.page.commodity.WarehouseDetailActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.printScreen
import com.belnerel.bk.settle
import com.belnerel.bk.startMainAsVisitor
import com.bossbk.tablayout.QMUITabSegment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Taps the row of a list at an adapter position once the list has laid it out. */
fun clickRow(list: RecyclerView, position: Int) {
    list.scrollToPosition(position)
    settle { list.findViewHolderForAdapterPosition(position) != null }
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** The ledger tab's stock page (WarehouseFragment), opened with the clicks a person makes. */
fun openStockPage(main: MainActivity): View {
    main.findViewById<View>(R.id.tab_fund_layout).performClick()
    settle { true }
    val ledger = (main.findViewById<ViewPager>(R.id.main_pager).adapter as FragmentPagerAdapter).getItem(1).view!!
    (ledger.findViewById<QMUITabSegment>(R.id.pager_title).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
    val stock = (ledger.findViewById<ViewPager>(R.id.pager).adapter as FragmentPagerAdapter).getItem(2)
    settle { stock.view != null }
    return stock.view!!
}

/** Issue 16: warehouses, units and commodities, from the ledger tab. */
@RunWith(RobolectricTestRunner::class)
class WarehouseCommodityTest {

    @Test
    fun visitorAddsAUnitAndACommodityWithAnOpeningStock() {
        val main = startMainAsVisitor()
        val stock = openStockPage(main)
        val warehouses = stock.findViewById<RecyclerView>(R.id.warehouse_list)
        settle { (warehouses.adapter as WarehouseListAdapter).data.size == 1 } // the visitor's default warehouse
        clickRow(warehouses, 0)
        val warehouse = open<WarehouseDetailActivity>(nextStarted(main))

        warehouse.findViewById<View>(R.id.add_commodity).performClick()
        val add = open<CommodityAddActivity>(nextStarted(warehouse))
        add.findViewById<View>(R.id.unit_layout).performClick()
        val toUnits = shadowOf(add).nextStartedActivityForResult
        val units = open<CommodityUnitActivity>(toUnits.intent)
        units.findViewById<View>(R.id.btn_right).performClick()
        val unitDialog = ShadowDialog.getLatestDialog()
        unitDialog.findViewById<EditText>(R.id.et_unit).setText("筐")
        unitDialog.findViewById<View>(R.id.save).performClick()
        val unitList = units.findViewById<RecyclerView>(R.id.unit_list)
        settle { (unitList.adapter as CommodityUnitAdapter).data.any { it.name == "筐" } }
        clickRow(unitList, (unitList.adapter as CommodityUnitAdapter).data.indexOfFirst { it.name == "筐" })
        shadowOf(add).receiveResult(toUnits.intent, Activity.RESULT_OK, shadowOf(units).resultIntent)
        assertEquals("筐", add.findViewById<TextView>(R.id.unit).text.toString())

        add.findViewById<EditText>(R.id.name).setText("苹果")
        add.findViewById<EditText>(R.id.price_in).setText("2.5")
        add.findViewById<View>(R.id.save).performClick()
        settle { add.isFinishing }

        val commodities = warehouse.findViewById<RecyclerView>(R.id.commodity_list)
        settle { (commodities.adapter as CommodityListAdapter1).data.size == 1 }
        clickRow(commodities, 0)
        val commodity = open<CommodityDetailActivity>(nextStarted(warehouse))
        commodity.findViewById<View>(R.id.edit_amount).performClick()
        val amountDialog = ShadowDialog.getLatestDialog()
        amountDialog.findViewById<EditText>(R.id.amount_et).setText("10")
        amountDialog.findViewById<View>(R.id.confirm).performClick()
        settle { commodity.findViewById<TextView>(R.id.amount).text.toString() == "10筐" }

        settle { warehouse.findViewById<TextView>(R.id.total_left_money).text.toString() == "25.00" }
        settle { stock.findViewById<TextView>(R.id.total_left_money).text.toString() == "25.00" }
        printScreen(warehouse)
    }
}
