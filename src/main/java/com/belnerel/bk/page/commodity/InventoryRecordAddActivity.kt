/*
 * Collects a record type, warehouses, a date, a memo and selected commodities with amounts, then
 * turns them into InventoryRecord objects in buildResult. Launch extras set the mode: a preset
 * warehouse fixes the out warehouse, modify data loads an existing group and locks its type, and
 * select mode hides transfer, date and memo and returns the built records through setResult
 * instead of saving them. All records from one save share a sameGroupId, an edited group's records
 * are reused by commodity and warehouse, and dropped ones go out with operatorType 2. Visitors
 * save locally, others through the API service with the answer stored locally, and each successful
 * save posts InventoryRecordEvent.
 */
package com.belnerel.bk.page.commodity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.WarehousePickerDialogFragment
import app.event.InventoryRecordEvent
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.SelCommodityListAdapter
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.net.InventoryRecordResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import io.reactivex.Single
import java.util.Calendar

/**
 * Adds or edits one inventory record group: stock in, stock out, or a transfer between two
 * warehouses. In select mode (from a trade) the records are returned instead of saved.
 */
class InventoryRecordAddActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val PARAM_WAREHOUSE_ID = "PARAM_WAREHOUSE_ID"
        private const val PARAM_MODIFY_DATAS = "PARAM_MODIFY_DATAS"
        private const val PARAM_RECORDS = "PARAM_RECORDS"
        private const val PARAM_IS_SELECT = "PARAM_IS_SELECT"
        private const val PARAM_TRADE_TYPE = "PARAM_TRADE_TYPE"
        /**
         * Public because callers read the returned records under this key.
         */
        const val PARAM_INVENTORY_RECORD_LIST = "PARAM_INVENTORY_RECORD_LIST"

        fun createIntent(): Intent = Intent(BkApp.appContext, InventoryRecordAddActivity::class.java)

        /**
         * A preset warehouse becomes the out warehouse, and its picker is disabled in onClick.
         */
        fun createWarehouseIntent(warehouseId: String): Intent =
            createIntent().putExtra(PARAM_WAREHOUSE_ID, warehouseId)

        /**
         * A non-null list puts the screen in edit mode and locks the record type.
         */
        fun createModifyIntent(datas: ArrayList<InventoryRecordData>): Intent =
            createIntent().putParcelableArrayListExtra(PARAM_MODIFY_DATAS, datas)

        /**
         * tradeType 0 makes the records stock out and anything else stock in; see onCreate.
         */
        fun getSelectIntent(warehouseId: String?, isSelect: Boolean, tradeType: Int): Intent =
            createIntent().putExtra(PARAM_WAREHOUSE_ID, warehouseId)
                .putExtra(PARAM_IS_SELECT, isSelect)
                .putExtra(PARAM_TRADE_TYPE, tradeType)

        /**
         * No preset warehouse; the earlier records are loaded as the current selection.
         */
        fun getSelectIntentWithRecords(records: ArrayList<InventoryRecord>, isSelect: Boolean, tradeType: Int): Intent =
            getSelectIntent(null, isSelect, tradeType).putParcelableArrayListExtra(PARAM_RECORDS, records)
    }

    /**
     * A new record group starts as stock in.
     */
    private var recordType = InventoryRecord.TYPE_IN
    private var presetWarehouseId: String? = null
    private var isSelect = false
    /**
     * Non-null only in edit mode; changeType refuses to change the type while it is set.
     */
    private var modifyDatas: ArrayList<InventoryRecordData>? = null
    /** Records of the group being edited; a kept commodity reuses its record. */
    private var oldRecords = ArrayList<InventoryRecord>()
    /**
     * The source warehouse for a transfer; also set from the preset id or from the edited records.
     */
    private var outWarehouse: Warehouse? = null
    /**
     * Used only by transfers as the target warehouse.
     */
    private var inWarehouse: Warehouse? = null
    /**
     * yyyy-MM-dd, today by default; createRecord copies it onto every record.
     */
    private var date = DateUtils.formatToday()
    /**
     * Non-null while the commodity search panel is shown; back press closes it first.
     */
    private var commodityFragment: InventoryCommoditySearchFragment? = null
    private val selAdapter = SelCommodityListAdapter(R.layout.item_sel_commodity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_record_add)
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        presetWarehouseId = intent.getStringExtra(PARAM_WAREHOUSE_ID)
        isSelect = intent.getBooleanExtra(PARAM_IS_SELECT, false)
        modifyDatas = intent.getParcelableArrayListExtra(PARAM_MODIFY_DATAS)
        ToolbarHelper.setTitleText(if (modifyDatas == null) "添加库存记录" else "修改库存记录")
        findViewById<RecyclerView>(R.id.commodity_list).apply {
            layoutManager = LinearLayoutManager(this@InventoryRecordAddActivity)
            adapter = selAdapter
        }
        for (id in intArrayOf(R.id.type_out, R.id.type_in, R.id.type_transfer, R.id.warehouse_out,
                R.id.warehouse_in, R.id.date, R.id.sel_goods, R.id.save)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        // The preset warehouse is read from the database right away in onCreate.
        presetWarehouseId?.let { outWarehouse = BkDb.instance.warehouseDao().queryForId(it) }
        if (isSelect) {
            // A sale takes goods out of stock, a purchase puts them in.
            recordType = if (intent.getIntExtra(PARAM_TRADE_TYPE, 0) == 0) InventoryRecord.TYPE_OUT else InventoryRecord.TYPE_IN
            // Select mode offers only stock in and out, so transfer, date and memo are hidden.
            findViewById<View>(R.id.type_transfer).visibility = View.GONE
            findViewById<View>(R.id.date).visibility = View.GONE
            findViewById<View>(R.id.memo).visibility = View.GONE
            // Reopening select mode with earlier records shows them again as the selection.
            intent.getParcelableArrayListExtra<InventoryRecord>(PARAM_RECORDS)?.let { loadRecords(it) }
        }
        // Modify data is loaded after select mode, so it sets the date, memo and type last.
        modifyDatas?.let { loadModifyDatas(it) }
        updateViews()
    }

    private fun loadModifyDatas(datas: ArrayList<InventoryRecordData>) {
        // Date, memo and type come from the first record, since createRecord gives all records of
        // a group the same date and memo.
        val first = datas[0]
        date = first.date
        findViewById<EditText>(R.id.memo).setText(first.memo)
        // A typeId of "2" loads the group as a transfer; otherwise the first record's own type is
        // used.
        recordType = if ("2" == first.typeId) InventoryRecord.TYPE_TRANSFER else first.type
        for (data in datas) {
            // Only records still found in the database are kept for reuse.
            BkDb.instance.inventoryRecordDao().queryForId(data.inventoryRecordId)?.let { oldRecords.add(it) }
            val warehouse = BkDb.instance.warehouseDao().queryForId(data.warehouseId)
            // A transfer lists its commodities once, from the out side.
            if (recordType == InventoryRecord.TYPE_TRANSFER && data.type == InventoryRecord.TYPE_IN) {
                inWarehouse = warehouse
                continue
            }
            // outWarehouse ends as the warehouse of the last out-side record.
            outWarehouse = warehouse
            // sameCommodityId keeps the link used to find the commodity in the in warehouse; a
            // null becomes an empty string.
            selAdapter.addData(CommodityData(data.commodityId, data.commodityName, selAmount = data.amount,
                    cover = data.cover, specification = data.specification, unitId = data.commodityUnitId,
                    unitName = data.commodityUnitName, warehouseId = data.warehouseId,
                    warehouseName = data.warehouseName, sameCommodityId = data.sameCommodityId ?: ""))
        }
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadRecords(records: ArrayList<InventoryRecord>) {
        // These become oldRecords, so saving again reuses their record ids.
        oldRecords = records
        for (record in records) {
            // blockingGet waits for each commodity row before the next record is read.
            val data = BkDb.instance.commodityDao()
                    .getCommodityDataById(BkApp.currGroupId(), record.warehouseId, record.commodityId).blockingGet()
            // The commodity's amount in the list is the one the record held.
            data.selAmount = record.amount
            selAdapter.addData(data)
        }
    }

    private fun updateViews() {
        // Exactly one of the three type buttons is shown selected.
        findViewById<View>(R.id.type_out).isSelected = recordType == InventoryRecord.TYPE_OUT
        findViewById<View>(R.id.type_in).isSelected = recordType == InventoryRecord.TYPE_IN
        findViewById<View>(R.id.type_transfer).isSelected = recordType == InventoryRecord.TYPE_TRANSFER
        // Warehouse rows are shown only for transfers.
        val transfer = if (recordType == InventoryRecord.TYPE_TRANSFER) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.warehouse_out).apply {
            visibility = transfer
            // No warehouse leaves the row's text empty.
            text = outWarehouse?.name?.let { "调出仓库：$it" }
        }
        findViewById<TextView>(R.id.warehouse_in).apply {
            visibility = transfer
            text = inWarehouse?.name?.let { "调入仓库：$it" }
        }
        // Shows the date string as stored in yyyy-MM-dd.
        findViewById<TextView>(R.id.date).text = "时间：$date"
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.type_out -> changeType(InventoryRecord.TYPE_OUT)
            R.id.type_in -> changeType(InventoryRecord.TYPE_IN)
            R.id.type_transfer -> changeType(InventoryRecord.TYPE_TRANSFER)
            // A preset out warehouse cannot be changed.
            R.id.warehouse_out -> if (presetWarehouseId == null) pickWarehouse(true)
            R.id.warehouse_in -> pickWarehouse(false)
            R.id.date -> showDatePicker()
            R.id.sel_goods -> showCommodityDialog()
            R.id.save -> save()
        }
    }

    private fun changeType(type: Int) {
        // Editing keeps the group's type.
        if (modifyDatas != null || recordType == type) return
        // A transfer's commodities must all come from its out warehouse.
        if (type == InventoryRecord.TYPE_TRANSFER || recordType == InventoryRecord.TYPE_TRANSFER) {
            // Switching between stock in and stock out keeps the selected commodities.
            selAdapter.setNewData(null)
        }
        // The new type is stored before the views are refreshed.
        recordType = type
        updateViews()
    }

    private fun pickWarehouse(isOut: Boolean) {
        val dialog = WarehousePickerDialogFragment()
        // The picker opens with the current warehouse of that side marked.
        dialog.setSelectedWarehouseId((if (isOut) outWarehouse else inWarehouse)?.warehouseId)
        dialog.setOnWarehouseSelectedListener(object : WarehousePickerDialogFragment.OnWarehouseSelectedListener {
            override fun onWarehouseSelected(warehouse: Warehouse) {
                if (isOut) {
                    // Picking a different out warehouse clears the selection, since the listed
                    // commodities belong to the old one.
                    if (outWarehouse?.warehouseId != warehouse.warehouseId) selAdapter.setNewData(null)
                    outWarehouse = warehouse
                } else {
                    inWarehouse = warehouse
                }
                updateViews()
            }
        })
        dialog.show(supportFragmentManager, "WarehousePickerDialogFragment")
    }

    private fun showDatePicker() {
        // The calendar starts at midnight of the current date so only the day changes.
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = DateUtils.parseDate(date)
        // The picker's month is 0-based, as Calendar's, so it is passed straight to calendar.set.
        DatePickerDialog(this, { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            date = DateUtils.formatDate(calendar.time)
            updateViews()
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]).show()
    }

    private fun showCommodityDialog() {
        // A transfer needs its source warehouse before commodities can be chosen.
        if (recordType == InventoryRecord.TYPE_TRANSFER && outWarehouse == null) {
            showActivityToast("请先选择调出仓库")
            return
        }
        // A new search fragment is made each time the panel opens.
        commodityFragment = InventoryCommoditySearchFragment()
        findViewById<View>(R.id.commodity_dialog_layout).visibility = View.VISIBLE
        // The panel's container is made visible before the fragment is shown in it.
        showFragment(this, commodityFragment, R.id.commodity_dialog_layout)
    }

    fun dismissCommodityDialog() {
        // Public, so code outside this activity can close the panel.
        hideFragment(this, commodityFragment, R.id.commodity_dialog_layout)
        // Cleared so onBackPressed no longer treats the panel as open.
        commodityFragment = null
    }

    fun addSelectedCommodities(commodities: Collection<CommodityData>) {
        // Commodities already listed, by CommodityData equality, are skipped, so adding the same
        // item twice keeps one row.
        selAdapter.addData(commodities.filter { !selAdapter.data.contains(it) })
    }

    /**
     * A copy, so changes to the returned list do not touch the adapter.
     */
    fun getSelectedCommodityList(): ArrayList<CommodityData> = ArrayList(selAdapter.data)

    fun isWarehousePreset(): Boolean = presetWarehouseId != null

    fun getPresetWarehouseId(): String? = presetWarehouseId

    fun getRecordType(): Int = recordType

    fun getOutWarehouse(): Warehouse? = outWarehouse

    /**
     * Back first closes an open commodity panel, then leaves the screen.
     */
    override fun onBackPressed() {
        if (commodityFragment != null) {
            dismissCommodityDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A kept commodity reuses its record from the edited group; a new one gets a new record.
     */
    private fun createRecord(commodityId: String, warehouseId: String, amount: Double, type: Int, sameGroupId: String): InventoryRecord {
        // A record is matched by both commodity and warehouse, so a transfer's out and in records
        // are reused separately.
        val old = oldRecords.find { it.commodityId == commodityId && it.warehouseId == warehouseId }
        // A copy of an old record keeps its id, so the save updates it; a new commodity gets a new
        // UUID.
        val record = old?.copy() ?: InventoryRecord(UuidUtil.generateUuid(), warehouseId, commodityId,
                userId = BkApp.currUserId(), groupId = BkApp.currGroupId())
        // Amount, type, group, date and memo are always overwritten from the current form.
        record.amount = amount
        record.type = type
        // Only transfer records carry a typeId.
        record.typeId = if (recordType == InventoryRecord.TYPE_TRANSFER) InventoryRecord.TYPE_TRANSFER_ID else null
        // Every record from one save shares this id.
        record.sameGroupId = sameGroupId
        record.date = date
        // The memo is taken as typed, without trimming.
        record.memo = findViewById<EditText>(R.id.memo).text.toString()
        return record
    }

    /**
     * Builds the records; a transfer into a warehouse that lacks the commodity also creates it
     * there, under the same sameCommodityId.
     */
    private fun buildResult(commodities: List<CommodityData>): InventoryRecordResult {
        // An edited group keeps its existing sameGroupId; a new group gets a fresh one.
        val sameGroupId = oldRecords.firstOrNull()?.sameGroupId ?: UuidUtil.generateUuid()
        val result = InventoryRecordResult(commoditys = ArrayList())
        // The same list object as result.commoditys, so adding here fills the result.
        val newCommodities = result.commoditys as ArrayList<Commodity>
        for (data in commodities) {
            // Stock in and stock out give one record per commodity with the screen's type.
            if (recordType != InventoryRecord.TYPE_TRANSFER) {
                result.inventoryRecords.add(createRecord(data.commodityId, data.warehouseId, data.selAmount, recordType, sameGroupId))
                continue
            }
            // save has already checked that inWarehouse is set before this runs for a transfer.
            val inWarehouseId = inWarehouse!!.warehouseId
            // The in warehouse's copy of the commodity is found by the shared sameCommodityId.
            var target = BkDb.instance.commodityDao()
                    .getCommodityBySameCommodityIdInWarehouse(BkApp.currGroupId(), data.sameCommodityId, inWarehouseId)
            if (target == null) {
                // With no copy there, the source commodity is cloned under a new id into the in
                // warehouse and sent with the records.
                target = BkDb.instance.commodityDao().queryForId(BkApp.currGroupId(), data.commodityId)!!
                        .copy(commodityId = UuidUtil.generateUuid(), warehouseId = inWarehouseId, userId = BkApp.currUserId())
                newCommodities.add(target)
            }
            // Each transfer line gives two records with the same amount: 5 units moved from W1 to
            // W2 become OUT 5 at W1 and IN 5 at W2.
            result.inventoryRecords.add(createRecord(data.commodityId, data.warehouseId, data.selAmount, InventoryRecord.TYPE_OUT, sameGroupId))
            result.inventoryRecords.add(createRecord(target.commodityId, inWarehouseId, data.selAmount, InventoryRecord.TYPE_IN, sameGroupId))
        }
        // Records dropped from an edited group are sent as deleted.
        for (old in oldRecords) {
            if (result.inventoryRecords.none { it.inventoryRecordId == old.inventoryRecordId }) {
                // The deleted copy keeps its id, so the store can match the existing record.
                result.inventoryRecords.add(old.copy(operatorType = 2))
            }
        }
        // Holds the records and any commodities newly created in the in warehouse.
        return result
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun save() {
        // A snapshot, so later changes to the adapter do not affect this save.
        val commodities = ArrayList(selAdapter.data)
        if (commodities.isEmpty()) {
            showActivityToast("请选择产品")
            return
        }
        // The first commodity with a zero or negative amount is named in the message.
        commodities.find { it.selAmount <= 0 }?.let {
            showActivityToast("请输入${it.name}的数量")
            return
        }
        if (recordType == InventoryRecord.TYPE_TRANSFER) {
            if (inWarehouse == null) {
                showActivityToast("请选择调入仓库")
                return
            }
            // A listed transfer implies an out warehouse, because showCommodityDialog refuses to
            // open for a transfer without one.
            if (inWarehouse!!.warehouseId == outWarehouse!!.warehouseId) {
                showActivityToast("调出仓库和调入仓库不能相同")
                return
            }
        }
        if (isSelect) {
            // Select mode returns only the records, without delete markers, and saves nothing;
            // transfers are hidden there, so no new commodities are produced.
            val records = ArrayList(buildResult(commodities).inventoryRecords.filter { it.operatorType != 2 })
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(PARAM_INVENTORY_RECORD_LIST, records))
            finish()
            return
        }
        // Captured before the Single is built, so its lambdas see a fixed value.
        val isModify = modifyDatas != null
        val single: Single<Boolean> = if (BkApp.currUser.userIsVisitor()) {
            // Visitors write the records and any new commodities to the local database.
            Single.fromCallable { buildResult(commodities) }.flatMap {
                BkDb.instance.inventoryRecordDao().addVisitorUserInventoryRecord(it.inventoryRecords, it.commoditys as ArrayList<Commodity>)
            }
        } else {
            // Without a connection nothing is saved and no loading dialog is shown.
            if (!NetworkUtils.isConnected()) {
                showActivityToast("请检查网络连接")
                return
            }
            Single.fromCallable { buildResult(commodities) }.flatMap {
                // Edit mode uses the modify request, otherwise the add request.
                if (isModify) BkApp.apiService.modifyInventoryRecord(it) else BkApp.apiService.addInventoryRecord(it)
            }.map {
                if (it.isResultOk) {
                    // The server's answer is stored locally, with the edit flag passed through.
                    BkDb.instance.inventoryRecordDao().addModifyInventoryRecord(it.data!!, isModify)
                } else {
                    showActivityToast(it.desc)
                }
                // The success flag decides below whether the screen closes.
                it.isResultOk
            }
        }
        // Shown only once all checks have passed; both subscribe paths dismiss it.
        showDialog()
        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                dismissLoadingDialog()
                // false means the server refused; its message was already shown and the screen
                // stays open.
                if (it) {
                    showActivityToast("保存成功")
                    // Screens that list inventory records are notified of the change.
                    BkApp.eventBus.post(InventoryRecordEvent())
                    finish()
                }
            }, {
                dismissLoadingDialog()
                // Reached on thrown errors, such as a failed request or a database exception.
                showActivityToast("保存失败")
                LogUtils.e("saveInventoryRecord failed->", it)
            })
    }
}
