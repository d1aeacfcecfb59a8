package com.belnerel.bk.stock

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.WarehouseCommodityListAdapter
import com.belnerel.bk.adapter.WarehouseListAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.db.table.CommodityUnit
import com.belnerel.bk.nextStarted
import com.belnerel.bk.open
import com.belnerel.bk.page.commodity.CommodityAddActivity
import com.belnerel.bk.page.commodity.CommodityDetailActivity
import com.belnerel.bk.page.commodity.WarehouseActivity
import com.belnerel.bk.page.commodity.WarehouseDetailActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.printScreen
import com.belnerel.bk.screenTexts
import com.belnerel.bk.settle
import com.belnerel.bk.startMainAsVisitor
import com.belnerel.bk.startMainSignedIn
import com.belnerel.server.BkServer
import com.belnerel.server.WeChatApp
import com.bossbk.tablayout.QMUITabSegment
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Taps (or long-presses) the row of a list at an adapter position once the list has laid it out. */
fun clickRow(list: RecyclerView, position: Int, long: Boolean = false) {
    settle {  // again while the list reloads: a scroll to a row it doesn't hold yet is dropped
        list.scrollToPosition(position)
        list.findViewHolderForAdapterPosition(position) != null
    }
    val row = list.findViewHolderForAdapterPosition(position)!!.itemView
    if (long) row.performLongClick() else row.performClick()
}

/** The ledger tab's stock page (WarehouseFragment's view), opened with the clicks a person makes. */
fun openStockPage(main: MainActivity): View {
    main.findViewById<View>(R.id.tab_fund_layout).performClick()
    settle { true }
    val ledger = (main.findViewById<ViewPager>(R.id.main_pager).adapter as FragmentPagerAdapter).getItem(1).view!!
    (ledger.findViewById<QMUITabSegment>(R.id.pager_title).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
    val stock = (ledger.findViewById<ViewPager>(R.id.pager).adapter as FragmentPagerAdapter).getItem(2)
    settle { stock.view != null }
    return stock.view!!
}

/** A VIP who has switched commodity types on (the server's rows as a purchase and the setting leave them), signed in again. */
fun startMainAsVip(): MainActivity {
    val user = WeChatApp.User("仓管")
    startMainSignedIn(user)
    BkServer.change("bk_user_vip", BkApp.currUserId()) { it.put("vipType", 5) }
    BkServer.change("bk_user_extra", BkApp.currUserId()) { it.put("useCommodityType", 1) }
    return startMainSignedIn(user)
}

/** Adds a warehouse from the stock page's add row and opens it. */
fun addAndOpenWarehouse(main: MainActivity, stock: View, name: String): WarehouseDetailActivity {
    val warehouses = stock.findViewById<RecyclerView>(R.id.warehouse_list)
    val list = warehouses.adapter as WarehouseListAdapter
    settle { list.data.size == 1 }
    list.footerLayout.getChildAt(0).performClick()
    val add = open<WarehouseActivity>(nextStarted(main))
    add.findViewById<EditText>(R.id.name).setText(name)
    add.findViewById<View>(R.id.btn_right).performClick()
    settle { list.data.size == 2 }
    clickRow(warehouses, list.data.indexOfFirst { it.name == name })
    return open(nextStarted(main))
}

/** Opens a picker (units, types) from a form, does [first] on it, adds an entry through its dialog and picks it. */
fun addAndPick(form: Activity, row: Int, list: Int, nameField: Int, name: String, first: (Activity) -> Unit = {}) {
    form.findViewById<View>(row).performClick()
    val started = shadowOf(form).nextStartedActivityForResult
    shadowOf(form).nextStartedActivity // the same start, in the other queue
    val picker = open<Activity>(started.intent)
    first(picker)
    picker.findViewById<View>(R.id.btn_right).performClick()
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<EditText>(nameField).setText(name)
    dialog.findViewById<View>(R.id.save).performClick()
    val rows = picker.findViewById<RecyclerView>(list)
    settle { names(rows).contains(name) }
    clickRow(rows, names(rows).indexOf(name))
    shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
}

/** The names a unit or type list holds. */
fun names(rows: RecyclerView) = (rows.adapter as BaseQuickAdapter<*, *>).data.map { (it as? CommodityUnit)?.name ?: (it as CommodityType).name }

/** Adds a commodity at 2.5 from a warehouse's commodity page (its unit, and its type when given, added on the way). */
fun addCommodity(warehouse: WarehouseDetailActivity, unit: String, type: String?) {
    warehouse.findViewById<View>(R.id.add_commodity).performClick()
    val add = open<CommodityAddActivity>(nextStarted(warehouse))
    addAndPick(add, R.id.unit_layout, R.id.unit_list, R.id.et_unit, unit)
    assertEquals(unit, add.findViewById<TextView>(R.id.unit).text.toString())
    type?.let { addAndPick(add, R.id.commodity_type_layout, R.id.commodity_type_list, R.id.et_commodity_type, it) }
    add.findViewById<EditText>(R.id.name).setText("苹果")
    add.findViewById<EditText>(R.id.price_in).setText("2.5")
    add.findViewById<View>(R.id.save).performClick()
    settle { add.isFinishing }
}

/** Sets a commodity's stock on its detail screen, as an opening stock. */
fun setAmount(commodity: CommodityDetailActivity, amount: String, shown: String) {
    commodity.findViewById<View>(R.id.edit_amount).performClick()
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<EditText>(R.id.amount_et).setText(amount)
    dialog.findViewById<View>(R.id.confirm).performClick()
    settle { commodity.findViewById<TextView>(R.id.amount).text.toString() == shown }
}

/** Deletes a commodity type from the type picker (long press, then the action dialog's delete). */
fun deleteType(picker: Activity, name: String) {
    val rows = picker.findViewById<RecyclerView>(R.id.commodity_type_list)
    settle { name in names(rows) }  // the picker lists its types once they are read
    clickRow(rows, names(rows).indexOf(name), long = true)
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_commodity_type).performClick()
}

/** Opens the commodity's row in a VIP's type-grouped list (row 0 is its type) and taps a menu entry. */
fun commodityMenu(warehouse: WarehouseDetailActivity, entry: Int, shown: String? = null): CommodityDetailActivity {
    clickRow(warehouse.findViewById(R.id.commodity_list), 1)
    val commodity = open<CommodityDetailActivity>(nextStarted(warehouse))
    commodity.findViewById<View>(R.id.btn_right).performClick()
    val menu = ShadowDialog.getLatestDialog().findViewById<TextView>(entry)
    shown?.let { assertEquals(it, menu.text.toString()) }
    menu.performClick()
    return commodity
}

/** Warehouses, units, commodity types and commodities, from the ledger tab. */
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
        addCommodity(warehouse, "筐", null)

        val commodities = warehouse.findViewById<RecyclerView>(R.id.commodity_list)
        settle { (commodities.adapter as WarehouseCommodityListAdapter).data.size == 1 }
        clickRow(commodities, 0)
        setAmount(open(nextStarted(warehouse)), "10", "10筐")
        settle { warehouse.findViewById<TextView>(R.id.total_left_money).text.toString() == "25.00" }
        settle { stock.findViewById<TextView>(R.id.total_left_money).text.toString() == "25.00" }
        printScreen(warehouse)
    }

    @Test
    fun vipAddsAWarehouseAndATypedCommodityStopsAndRestartsItThenDeletesTheTypeItNoLongerUses() {
        val main = startMainAsVip()
        val stock = openStockPage(main)
        val warehouse = addAndOpenWarehouse(main, stock, "三号仓")
        addCommodity(warehouse, "筐", "水果")
        val rows = warehouse.findViewById<RecyclerView>(R.id.commodity_list)
        settle { rows.adapter!!.itemCount == 2 }
        clickRow(rows, 1)
        setAmount(open(nextStarted(warehouse)), "10", "10筐")
        settle { warehouse.findViewById<TextView>(R.id.total_left_money).text.toString() == "25.00" }
        val dao = BkDb.instance.commodityDao()
        val commodityId = dao.getWarehouseCommodityData(BkApp.currGroupId(), warehouse.mWarehouse.warehouseId, 10, 0).blockingGet()[0].commodityId
        fun state() = dao.queryForId(BkApp.currGroupId(), commodityId)!!.state

        val stopped = commodityMenu(warehouse, R.id.stop_commodity, "停用")
        settle { stopped.isFinishing && state() == 0 && rows.adapter!!.itemCount == 2 } // the list reloaded
        val restarted = commodityMenu(warehouse, R.id.stop_commodity, "启用")
        settle { restarted.isFinishing && state() == 1 && rows.adapter!!.itemCount == 2 }

        val edit = open<CommodityAddActivity>(nextStarted(commodityMenu(warehouse, R.id.modify_commodity)))
        addAndPick(edit, R.id.commodity_type_layout, R.id.commodity_type_list, R.id.et_commodity_type, "干货") {
            deleteType(it, "水果")
            settle { ShadowToast.getTextOfLatestToast() == "产品类别下有产品，不可删除" }
        }
        edit.findViewById<View>(R.id.save).performClick()
        settle { edit.isFinishing }
        warehouse.findViewById<View>(R.id.add_commodity).performClick()
        val add = open<CommodityAddActivity>(nextStarted(warehouse))
        add.findViewById<View>(R.id.commodity_type_layout).performClick()
        val types = open<Activity>(nextStarted(add))
        deleteType(types, "水果")
        settle { names(types.findViewById(R.id.commodity_type_list)) == listOf("干货") }
    }
}
