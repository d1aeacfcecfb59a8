/*
 * Inventory export tab. It lists the current group's warehouses in a wrapping list, all selected
 * by default, and takes a date range through the base picker. Clicks route through onClick, and
 * the export button goes through checkVipAndExport, which calls exportData back. exportData
 * queries the inventory records, turns each into one spreadsheet row, and writes an .xls file
 * inside a single Single. Its subscriber then shares the file and reports success or failure.
 */
package com.belnerel.bk.page.dataexport

import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.ExportWarehouseListAdapter
import com.belnerel.bk.bean.db.InventoryRecordExportData
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.applySingleSchedulers
import io.reactivex.Single
import io.reactivex.SingleEmitter
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Date

class WarehouseExportFragment : BaseExportFragment(), View.OnClickListener {

    /**
     * Kept from onRootViewCreated so the date setters can update the labels; before the view
     * exists it is null and the setters do nothing.
     */
    private var rootView: View? = null
    private var warehouseAdapter: ExportWarehouseListAdapter? = null

    /**
     * Writes a single sheet. Row 0 is the header, and each record becomes one row of six string
     * cells in header order. A failed write is logged and rethrown, so the export fails.
     */
    private fun writeExcel(filePath: String, records: List<InventoryRecordExportData>) {
        val datas = ArrayList<List<String>>()
        val dataTitle = listOf("仓库", "出入库类型", "产品", "数量", "日期", "备注")
        datas.add(dataTitle)
        records.forEach { data: InventoryRecordExportData ->
            val column = listOf(
                data.warehouseName, data.type, data.commodityInfo,
                data.amountInfo, data.date, data.memo
            )
            datas.add(column)
        }
        val wb = HSSFWorkbook()
        val sheetName = "老板记账"
        val sheet = wb.createSheet(sheetName)
        // Row index shared across the loop: the header lands in row 0 and record n in row n+1.
        var dataIdx = 0
        datas.forEach { data ->
            val row = sheet.createRow(dataIdx++)
            for (i in data.indices) {
                val cell = row.createCell(i)
                cell.setCellValue(data[i])
            }
        }
        try {
            // FileOutputStream truncates any existing file, and use closes the stream even when
            // write throws.
            FileOutputStream(File(filePath)).use { out -> wb.write(out) }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

    }

    private fun loadWarehouses() {
        // A null DAO result throws inside create and goes to the empty error handler, so the list
        // stays as it was.
        val o = Single.create { emitter: SingleEmitter<List<Warehouse>> ->
            val data = BkDb.instance.warehouseDao().getAllWarehouses(BkApp.currGroupId())
            emitter.onSuccess(data!!)
        }
        o.applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ warehouses -> showWarehouses(warehouses) },
                { _: Throwable -> })
    }

    private fun showWarehouses(warehouses: List<Warehouse>) {
        warehouseAdapter?.setNewData(warehouses)
        // Selecting the full list means every warehouse starts checked.
        warehouseAdapter?.selectWarehouses(warehouses)
    }

    override fun initViews() {
        super.initViews()
        loadWarehouses()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_warehouse_export
    }

    override fun onRootViewCreated(rootView: View) {
        super.onRootViewCreated(rootView)
        this.rootView = rootView
        rootView.findViewById<RecyclerView>(R.id.warehouse_list).layoutManager =
            createLayoutManager()
        warehouseAdapter = ExportWarehouseListAdapter(R.layout.item_export_warehouse)
        rootView.findViewById<RecyclerView>(R.id.warehouse_list).adapter = warehouseAdapter
        rootView.findViewById<TextView>(R.id.start_time).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.end_time).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.export).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.start_time -> showDatePicker(DATE_PICK_TYPE_START)
            R.id.end_time -> showDatePicker(DATE_PICK_TYPE_END)
            R.id.export -> checkVipAndExport()
        }
    }

    /**
     * Checks run in order: warehouses, then start date, then end date, stopping at the first
     * missing one with a toast. The range goes to the DAO as formatted date strings. The file name
     * carries the current time to the second, so a second export within the same second reuses the
     * same file.
     */
    override fun exportData() {
        val warehouseIds = warehouseAdapter?.getSelectedWarehouseIds()
        if (warehouseIds.isNullOrEmpty()) {
            showFragmentToast("请选择导出的仓库")
            return
        }
        if (startTime == null) {
            showFragmentToast("请选择导出开始时间")
            return
        }
        if (endTime == null) {
            showFragmentToast("请选择导出结束时间")
            return
        }
        val startTimeStr = DateUtils.formatDate(startTime!!)
        val endTimeStr = DateUtils.formatDate(endTime!!)
        val groupId = BkApp.currGroupId()
        val fileName = "老板记账导出库存数据Excel-${DateUtils.formatDateWithPattern(Date(), "yyyy-MM-dd HH:mm:ss")}.xls"
        val export = BkDb.instance.inventoryRecordDao()
            .exportInventoryRecordData(groupId, warehouseIds, startTimeStr, endTimeStr)
            .map { entities ->
                val exportDatas = ArrayList<InventoryRecordExportData>()
                entities.forEach {
                    val data = InventoryRecordExportData(it.warehouseName)
                    // Type 1 is inbound and any other value outbound; typeId "2" adds the transfer
                    // suffix. So type 1 with typeId "2" gives 入库-调拨, and type 0 with typeId "1"
                    // gives 出库.
                    if (it.type == 1) {
                        data.type = if (it.typeId == "2") "入库-调拨" else "入库"
                    } else {
                        data.type = if (it.typeId == "2") "出库-调拨" else "出库"
                    }
                    // The specification is appended after a dash only when it is non-empty: name
                    // Tea with spec 500g gives Tea-500g, and with no spec just Tea.
                    data.commodityInfo =
                        it.commodityName + if (TextUtils.isEmpty(it.specification)) "" else "-${it.specification}"
                    // The formatted amount is followed directly by the unit name, with no space.
                    data.amountInfo = "${BkUtil.formatAmount(it.amount)}${it.commodityUnitName}"
                    data.date = it.date
                    // A null memo is written as an empty string.
                    data.memo = it.memo ?: ""
                    exportDatas += data
                }
                // The file is created and written only after every record is mapped, and the
                // resulting path is what the subscriber receives.
                val saveFilePath = createExportFile(fileName)
                writeExcel(saveFilePath, exportDatas)
                saveFilePath
            }
        export.applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ filePath ->
                if (filePath != null) shareFile(filePath)
                showFragmentToast("导出完成")
                LogUtils.d("导出文件位置->", filePath)
            }, { err ->
                showFragmentToast("导出失败")
                LogUtils.e("export data failed->", err)
            })

    }

    /**
     * Both setters receive their text from showDatePicker after a date is accepted.
     */
    override fun setEndTimeText(endTime: String) {
        rootView?.findViewById<TextView>(R.id.end_time)?.text = endTime
    }

    override fun setStartTimeText(startTime: String) {
        rootView?.findViewById<TextView>(R.id.start_time)?.text = startTime
    }
}
