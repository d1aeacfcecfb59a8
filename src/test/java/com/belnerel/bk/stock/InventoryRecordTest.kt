/*
 * Robolectric tests for inventory records made from the stock page. record opens the add form from
 * the stock page's button, picks the record type, any warehouses and the goods, then types an
 * amount, saves, and waits for the form to finish. Results are checked either on the stock page's
 * remaining value or in the database through amountIn, which sums a warehouse's stock amounts.
 * Warehouses are matched by name, and a null name means the warehouse not called 二号仓. List rows
 * are reached through clickRow, so every pick waits until its row is laid out.
 */
package com.belnerel.bk.stock

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.InventoryRecordListAdapter
import com.belnerel.bk.adapter.WarehousePagerAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.utils.DateUtils
import java.util.Calendar
import com.belnerel.bk.nextStarted
import com.belnerel.bk.open
import com.belnerel.bk.page.commodity.InventoryRecordAddActivity
import com.belnerel.bk.page.commodity.InventoryRecordDetailActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.printScreen
import com.belnerel.bk.settle
import com.belnerel.bk.startMainAsVisitor
import com.belnerel.bk.startMainSignedIn
import com.belnerel.bk.screenTexts
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.adapter.WarehouseListAdapter
import com.belnerel.bk.trade.keys
import com.belnerel.bk.trade.pickInDialog
import org.robolectric.Shadows.shadowOf
import com.belnerel.bk.utils.UuidUtil
import com.bossbk.tablayout.QMUITabSegment
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stock in, stock out and transfers, from the stock page's inventory entry. */
@RunWith(RobolectricTestRunner::class)
class InventoryRecordTest {

    /**
     * A getter, so each read asks for the group of whoever is signed in at that moment. The test
     * instance exists before startMain… switches users, so a stored value could be stale.
     */
    private val groupId get() = BkApp.currGroupId()

    /**
     * With a null name this picks the first warehouse whose name is not 二号仓. A non-null name must
     * match exactly.
     */
    private fun warehouse(name: String?) = BkDb.instance.warehouseDao().getAllWarehouses(groupId)!!.first { it.name == name || name == null && it.name != "二号仓" }

    /** A commodity at 2.5 in the first warehouse, stored as the add screen stores a visitor's. */
    private fun storeCommodity(): Commodity {
        // The unit is the group's first commodity unit, and the commodity goes into the warehouse
        // that is not 二号仓.
        val commodity = Commodity(UuidUtil.generateUuid(), "苹果", 2.5,
                unitId = BkDb.instance.commodityUnitDao().queryAllCommodityUnits(groupId).blockingGet()[0].commodityUnitId,
                warehouseId = warehouse(null).warehouseId,
                sameCommodityId = UuidUtil.generateUuid(), state = 1, userId = BkApp.currUserId(), groupId = groupId)
        // blockingGet waits for the insert before the caller opens any screen.
        BkDb.instance.commodityDao().addVisitorUserCommodity(commodity).blockingGet()
        return commodity
    }

    /** The stock a warehouse holds. */
    private fun amountIn(name: String?) = BkDb.instance.commodityDao()
            .getWarehouseCommodityData(groupId, warehouse(name).warehouseId, 100, 0).blockingGet().sumOf { it.amount }

    /** Picks the warehouse of that name in the form's warehouse picker. */
    private fun pickWarehouse(add: InventoryRecordAddActivity, row: Int, name: String?) {
        add.findViewById<View>(row).performClick()
        settle { add.supportFragmentManager.findFragmentByTag("WarehousePickerDialogFragment")?.view != null }
        // The picker is found by the tag it was shown under. The wait above guarantees its view
        // exists.
        val picker = add.supportFragmentManager.findFragmentByTag("WarehousePickerDialogFragment")!!
        val list = picker.view!!.findViewById<RecyclerView>(R.id.recycler)
        // More than one row means the list has loaded past its first entry.
        settle { (list.adapter!!.itemCount) > 1 }
        // The row index is the warehouse's position in the DAO's list, so this relies on the
        // picker showing warehouses in that order.
        clickRow(list, BkDb.instance.warehouseDao().getAllWarehouses(groupId)!!.indexOf(warehouse(name)))
    }

    /** Opens the inventory record form from the stock page, picks the goods and saves an amount. */
    private fun record(main: MainActivity, stock: View, type: Int, amount: String, page: Int = 0) {
        // The first add button on the stock page opens the inventory record form.
        stock.findViewById<View>(R.id.add_item_fab_1).performClick()
        val add = open<InventoryRecordAddActivity>(nextStarted(main))
        // type is the view id of a record type on the form, such as R.id.type_in.
        add.findViewById<View>(type).performClick()
        // A transfer needs both sides: it goes out of 二号仓 and into the other warehouse.
        if (type == R.id.type_transfer) {
            pickWarehouse(add, R.id.warehouse_out, "二号仓")
            pickWarehouse(add, R.id.warehouse_in, null)
        }
        pickGoods(add, page)
        setAmountAndSave(add, amount)
    }

    /** Picks the first commodity of a warehouse's page in the form's goods picker. */
    private fun pickGoods(add: InventoryRecordAddActivity, page: Int = 0) {
        add.findViewById<View>(R.id.sel_goods).performClick()
        settle { add.findViewById<ViewPager>(R.id.pager)?.adapter != null }
        // The tab segment's first child holds the tab views, so tab page is clicked to show that
        // warehouse's goods.
        if (page > 0) (add.findViewById<QMUITabSegment>(R.id.tab_title).getChildAt(0) as ViewGroup).getChildAt(page).performClick()
        val goods = (add.findViewById<ViewPager>(R.id.pager).adapter as WarehousePagerAdapter).getView(page)
        settle { (goods.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
        clickRow(goods, 0)
        // Confirming the choice brings the chosen goods into the form's commodity list.
        add.findViewById<View>(R.id.select_complete).performClick()
    }

    private fun setAmountAndSave(add: InventoryRecordAddActivity, amount: String) {
        val chosen = add.findViewById<RecyclerView>(R.id.commodity_list)
        settle { chosen.findViewHolderForAdapterPosition(0) != null }
        // The amount goes into the first chosen commodity's row.
        chosen.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.amount).setText(amount)
        add.findViewById<View>(R.id.save).performClick()
        // A finishing form means the save went through.
        settle { add.isFinishing }
    }

    @Test
    fun visitorStocksInAndOut() {
        val main = startMainAsVisitor()
        storeCommodity()
        val stock = openStockPage(main)
        record(main, stock, R.id.type_in, "5")
        // 5 × 2.5 gives 12.50.
        settle { stock.findViewById<TextView>(R.id.total_left_money).text.toString() == "12.50" }
        record(main, stock, R.id.type_out, "2")
        // 12.50 − 2 × 2.5 gives 7.50.
        settle { stock.findViewById<TextView>(R.id.total_left_money).text.toString() == "7.50" } // 3 left
    }

    @Test
    fun vipTransfersToASecondWarehouseThenEditsAndDeletesTheTransfer() {
        val main = startMainAsVip()
        val stock = openStockPage(main)
        // The commodity is added in 二号仓 at the price addCommodity gives it, 2.5.
        addCommodity(addAndOpenWarehouse(main, stock, "二号仓"), "筐", null)
        // The goods picker's page for 二号仓 is taken as its position in the DAO's warehouse list.
        val page = BkDb.instance.warehouseDao().getAllWarehouses(groupId)!!.indexOf(warehouse("二号仓"))
        record(main, stock, R.id.type_in, "3", page)
        record(main, stock, R.id.type_transfer, "1")
        // The transfer moves 1 of the 3, leaving 2 in 二号仓 and 1 in the other warehouse.
        settle { amountIn("二号仓") == 2.0 && amountIn(null) == 1.0 }

        stock.findViewById<View>(R.id.commodity_manage).performClick()
        val records = open<Activity>(nextStarted(main))
        val list = records.findViewById<RecyclerView>(R.id.inventory_record_list)
        val data = (list.adapter as InventoryRecordListAdapter).data
        // Two records are expected, the stock in and the transfer.
        settle { data.size == 2 }
        // The transfer is the record whose typeId is "2".
        clickRow(list, data.indexOfFirst { it.typeId == "2" })
        val transfer = open<InventoryRecordDetailActivity>(nextStarted(records))
        transfer.findViewById<View>(R.id.btn_right).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.edit).performClick()
        // The edit form is the next activity started from the detail screen, and it is saved at an
        // amount of 2.
        setAmountAndSave(open(nextStarted(transfer)), "2")
        // With the transfer now at 2, the split becomes 1 and 2.
        settle { amountIn("二号仓") == 1.0 && amountIn(null) == 2.0 }

        transfer.findViewById<View>(R.id.btn_right).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting the transfer returns all 3 to 二号仓.
        settle { amountIn("二号仓") == 3.0 && amountIn(null) == 0.0 }
        printScreen(main)
    }

    @Test
    fun theRecordsOfOneTypeGoPastAWeekWithoutThem() {
        val main = startMainAsVisitor()
        val commodity = storeCommodity()
        // stock in on the last seven days, stock out on the day before
        val days = (0..7).map { DateUtils.formatDate(DateUtils.getZeroTimeCalendar().apply { add(Calendar.DATE, -it) }.time) }
        // Indexes 0 to 6 get a stock in each and index 7 gets the one stock out, so the out record
        // is older than every in record.
        for ((i, day) in days.withIndex()) BkDb.instance.inventoryRecordDao().insert(InventoryRecord(UuidUtil.generateUuid(), commodity.warehouseId,
                commodity.commodityId, 1.0, sameGroupId = UuidUtil.generateUuid(), date = day, type = if (i < 7) InventoryRecord.TYPE_IN else InventoryRecord.TYPE_OUT,
                userId = BkApp.currUserId(), groupId = groupId))
        openStockPage(main).findViewById<View>(R.id.commodity_manage).performClick()
        val records = open<Activity>(nextStarted(main))
        val adapter = records.findViewById<RecyclerView>(R.id.inventory_record_list).adapter as InventoryRecordListAdapter
        // The first load holds seven records, so it does not include the out record dated days[7].
        settle { adapter.data.size == 7 }
        records.findViewById<View>(R.id.title_layout).performClick()
        // The type list opens in a popup window, which is read through the application's shadow.
        val types = shadowOf(BkApp.appContext as android.app.Application).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.type_list)
        val typeAdapter = types.adapter as BaseQuickAdapter<*, *>
        typeAdapter.onItemClickListener.onItemClick(typeAdapter, types, 1)  // 出库记录
        // Filtered to one type, the list reaches back to the out record past the week of in
        // records.
        settle { adapter.data.map { it.date } == listOf(days[7]) }
    }

    @Test
    fun anExpenseWithGoodsPutsThemInStock() {
        val main = startMainSignedIn()
        val stock = openStockPage(main)
        val warehouses = stock.findViewById<RecyclerView>(R.id.warehouse_list)
        // A signed-in user starts with one warehouse.
        settle { (warehouses.adapter as WarehouseListAdapter).data.size == 1 }
        clickRow(warehouses, 0)
        addCommodity(open(nextStarted(main)), "筐", null)

        main.findViewById<View>(R.id.add_btn).performClick()
        val take = open<TakeAccountActivity>(nextStarted(main))
        take.findViewById<View>(R.id.trade_type_layout).performClick()
        // Dialog entry 0 sets the trade type to the one whose bill types include 进货.
        pickInDialog(0)
        com.belnerel.bk.trade.clickRow(take, R.id.bill_type_list, "进货")
        take.findViewById<View>(R.id.goods_layout).performClick()
        // The goods form is started for a result, so its result is handed back below.
        val toGoods = shadowOf(take).nextStartedActivityForResult
        val add = open<InventoryRecordAddActivity>(toGoods.intent)
        pickGoods(add)
        setAmountAndSave(add, "4")
        // This returns the goods form's result to the record screen, as the system would on
        // finishing.
        shadowOf(take).receiveResult(toGoods.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        settle { screenTexts(take).contains("苹果") }
        // The keypad enters 10 as the money, then saves.
        keys(take, "1", "0", "保存")
        settle { take.isFinishing }
        // The stock page's value is 4 × 2.5 = 10.00.
        settle { stock.findViewById<TextView>(R.id.total_left_money).text.toString() == "10.00" }
    }
}
