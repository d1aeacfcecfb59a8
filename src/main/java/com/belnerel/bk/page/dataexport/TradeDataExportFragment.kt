/*
 * Lets the user export the current group's trade records as an .xls spreadsheet, either per book
 * or per project, for a chosen book set and date range. onRootViewCreated wires the views and
 * click handlers. switchExportType fills the shared list with those books or projects of the
 * current book set that have at least one trade. Dialogs change the book set and the export type,
 * and each change reloads that list. exportData checks the selection and dates, queries the
 * trades, adds commodity text to each one, writes the workbook with writeExcelFile and shares the
 * file; exportType and currBookSetId are the state that the loaders, dialogs and writer all read.
 */
package com.belnerel.bk.page.dataexport

import android.app.Dialog
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.ExportBookListAdapter
import com.belnerel.bk.adapter.ExportBookSetListAdapter
import com.belnerel.bk.adapter.ExportProjectListAdapter
import com.belnerel.bk.bean.db.TradeExportData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.CommodityDao
import com.belnerel.bk.db.dao.CommodityUnitDao
import com.belnerel.bk.db.dao.InventoryRecordDao
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.Flowable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.util.CellRangeAddress

class TradeDataExportFragment : BaseExportFragment(), View.OnClickListener {

    companion object {
    }

    /**
     * 0 exports by book. Any other value is treated as by project by switchExportType and
     * exportData, and writeExcelFile names the first header column by the same test. Only 0 and 1
     * are ever assigned here.
     */
    private var exportType = 0
    /**
     * Read once from the current user's settings when the fragment is constructed. After that,
     * only onBookSetSelected changes it, and both list loaders query with it.
     */
    private var currBookSetId = BkApp.currUser.userExtra.currBookSetId

    /**
     * Null until onRootViewCreated. Every later view lookup goes through it with ?., so updates
     * made before that point are silently skipped.
     */
    private var rootView: View? = null
    private var bookAdapter: ExportBookListAdapter? = null
    private var projectAdapter: ExportProjectListAdapter? = null
    private var bookSetAdapter: ExportBookSetListAdapter? = null

    /**
     * The three DAOs are resolved on first use, which happens inside fillCommodityInfo during an
     * export.
     */
    private val inventoryRecordDao: InventoryRecordDao by lazy {
        BkDb.instance.inventoryRecordDao()
    }

    private val commodityDao: CommodityDao by lazy {
        BkDb.instance.commodityDao()
    }

    private val commodityUnitDao: CommodityUnitDao by lazy {
        BkDb.instance.commodityUnitDao()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_trade_data_export

    /**
     * Relies on onRootViewCreated having run first. Otherwise rootView and bookAdapter are still
     * null, the labels are not set and the loaded books reach no adapter.
     */
    override fun initViews() {
        switchExportType(0)
    }

    override fun onRootViewCreated(rootView: View) {
        this.rootView = rootView
        // One RecyclerView shows either adapter. It starts with bookAdapter, and projectAdapter is
        // attached only when switchExportType picks the project mode.
        rootView.findViewById<RecyclerView>(R.id.book_project_list).layoutManager = createLayoutManager()
        bookAdapter = ExportBookListAdapter(R.layout.list_item_export_book_project)
        rootView.findViewById<RecyclerView>(R.id.book_project_list).adapter = bookAdapter
        projectAdapter = ExportProjectListAdapter(R.layout.list_item_export_book_project)

        bookAdapter?.setOnItemClickListener { adapter, view, i -> onBookItemClick(adapter, view, i) }
        projectAdapter?.setOnItemClickListener { adapter, view, i -> onProjectItemClick(adapter, view, i) }

        // All five views share this fragment as their listener and are told apart by id in
        // onClick.
        rootView.findViewById<RelativeLayout>(R.id.book_set_layout).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.export_type_layout).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.start_time).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.end_time).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.export).setOnClickListener(this)
    }

    override fun exportData() {
        // The selection comes from whichever adapter matches the current mode, so switching the
        // type changes what is validated and exported.
        val selectedItems = if (exportType == 0) {
            bookAdapter?.getSelectedBookIds()
        } else {
            projectAdapter?.getSelectedProjectIds()
        }
        if(selectedItems == null || selectedItems.isEmpty()) {
            showFragmentToast(if (exportType == 0) "请选择导出的账本" else "请选择导出的项目")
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

        // Both bounds reach the DAO as strings produced by DateUtils.formatDate, so the query
        // compares against that format.
        val startDate = DateUtils.formatDate(startTime!!)
        val endDate = DateUtils.formatDate(endTime!!)
        val groupId = BkApp.currGroupId()
        // The current time to the second is part of the name, so exports made in different seconds
        // get different files.
        val fileName = "老板记账导出交易数据Excel-${DateUtils.formatDateWithPattern(Date(), "yyyy-MM-dd HH:mm:ss")}.xls"
        val dbQuery = if (exportType == 0) {
            BkDb.instance.tradeDao()
                    .exportDataByBook(groupId, bookAdapter?.getSelectedBookIds() ?: return, startDate, endDate)
        } else {
            BkDb.instance.tradeDao()
                    .exportDataByProject(groupId, projectAdapter?.getSelectedProjectIds() ?: return, startDate, endDate)
        }
        // The single DAO result list is split into items so fillCommodityInfo runs once per trade,
        // then gathered back with toList in the same order and written to a file. Only the
        // resulting path reaches onExportFinished; an exception at any step, including the
        // rethrown write error, ends in onExportFailed instead.
        dbQuery.toFlowable()
                .flatMap { toFlowable(it) }
                .map { attachCommodityInfo(it) }
                .toList()
                .map { exportToFile(fileName, it) }
                .applySingleSchedulers()
                .`as`(createScope())
                .subscribe({ onExportFinished(it) }, { onExportFailed(it) })
    }

    private fun toFlowable(list: List<TradeExportData>): Flowable<TradeExportData> {
        return Flowable.fromIterable(list)
    }

    private fun attachCommodityInfo(ted: TradeExportData): TradeExportData {
        return fillCommodityInfo(ted)
    }

    @Throws(IOException::class)
    private fun exportToFile(fileName: String, list: List<TradeExportData>): String? {
        // The path comes from createExportFile and is filled by writeExcelFile before it is
        // returned. A write failure throws before the return.
        val path = createExportFile(fileName)
        writeExcelFile(path, list)
        return path
    }

    @Throws(IOException::class)
    private fun onExportFinished(path: String?) {
        // A null path skips sharing, but the completion toast is still shown.
        if(path != null) {
            shareFile(path)
        }
        showFragmentToast("导出完成")
        LogUtils.d("导出文件位置->", path)
    }

    private fun onExportFailed(throwable: Throwable) {
        showFragmentToast("导出失败")
        LogUtils.e("export data failed->", throwable)
    }

    /**
     * Toggles the book's id in the list the adapter returns, mutating it in place. The contains
     * check keeps an id from being added twice, and only the clicked row is redrawn.
     */
    private fun onBookItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val book = bookAdapter?.getItem(i) as? Book ?: return
        val bookId = book.bookId
        val selected = bookAdapter?.getSelectedBookIds() ?: return
        if(selected.contains(bookId)) {
            selected.remove(bookId)
            bookAdapter?.notifyItemChanged(i)
        } else {
            selected.add(bookId)
            bookAdapter?.notifyItemChanged(i)
        }
    }

    /**
     * Same toggling as onBookItemClick, applied to project ids.
     */
    private fun onProjectItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val project: Project = projectAdapter?.getItem(i) as? Project ?: return
        val projectId = project.projectId
        val selected = projectAdapter?.getSelectedProjectIds() ?: return
        if(selected.contains(projectId)) {
            selected.remove(projectId)
            projectAdapter?.notifyItemChanged(i)
        }
        else {
            selected.add(projectId)
            projectAdapter?.notifyItemChanged(i)
        }
    }

    /**
     * Sets the step labels and swaps the adapter first, then loads the list for currBookSetId. The
     * result arrives later through onBooksLoaded or onProjectsLoaded, which replace the adapter's
     * data.
     */
    private fun switchExportType(type: Int) {
        if (type == 0) {
            rootView?.findViewById<TextView>(R.id.export_type)?.text = "按账本导出"
            rootView?.findViewById<TextView>(R.id.export_type_title)?.text = "步骤3：选择导出账本"
            rootView?.findViewById<TextView>(R.id.book_project_desc)?.text = "导出账本"
            rootView?.findViewById<TextView>(R.id.book_project)?.text = "全部账本"
            rootView?.findViewById<RecyclerView>(R.id.book_project_list)?.adapter = bookAdapter

            // filterBooksWithTrades runs inside map, so its per-book count queries run with the
            // upstream work placed by applySingleSchedulers, not in the subscriber.
            BkDb.instance.bookDao()
                    .queryAllBookInBookSet(BkApp.currGroupId(), currBookSetId)
                    .map { filterBooksWithTrades(it) }
                    .applySingleSchedulers()
                    .`as`(createScope())
                    .subscribe({ onBooksLoaded(it) }, { onBooksLoadFailed(it) })
        } else {
            rootView?.findViewById<TextView>(R.id.export_type)?.text = "按项目导出"
            rootView?.findViewById<TextView>(R.id.export_type_title)?.text = "步骤3：选择导出项目"
            rootView?.findViewById<TextView>(R.id.book_project_desc)?.text = "导出项目"
            rootView?.findViewById<TextView>(R.id.book_project)?.text = "全部项目"
            rootView?.findViewById<RecyclerView>(R.id.book_project_list)?.adapter = projectAdapter

            BkDb.instance.projectDao()
                    .getProjectsInBookSet(BkApp.currGroupId(), currBookSetId)
                    .map { filterProjectsWithTrades(it) }
                    .applySingleSchedulers()
                    .`as`(createScope())
                    .subscribe({ onProjectsLoaded(it) }, { onProjectsLoadFailed(it) })
        }
    }

    private fun onBooksLoadFailed(throwable: Throwable) {
        showFragmentToast("读取数据失败")
        LogUtils.e("queryAllBookInBookSet failed->", throwable)
    }

    /**
     * Issues one trade-count query per project and keeps, in order, only those whose count is
     * above zero. An empty input gives an empty list.
     */
    private fun filterProjectsWithTrades(list: List<Project>): ArrayList<Project> {
        val filtered = ArrayList<Project>()
        val tradeDao = BkDb.instance.tradeDao()
        list.forEach {
            if(tradeDao.getTradeCountInProject(BkApp.currGroupId(), it.projectId) > 0) {
                filtered.add(it)
            }
        }
        return filtered
    }

    private fun onProjectsLoaded(list: ArrayList<Project>) {
        // The whole filtered list is also passed to setSelectedProjects, so a reload replaces any
        // earlier selection.
        projectAdapter?.setNewData(list)
        projectAdapter?.setSelectedProjects(list)
    }

    private fun onProjectsLoadFailed(throwable: Throwable) {
        showFragmentToast("读取数据失败")
        LogUtils.e("getProjectsInBookSet failed->", throwable)
    }

    /**
     * Same filtering as filterProjectsWithTrades, but counting trades per book.
     */
    private fun filterBooksWithTrades(list: List<Book>): ArrayList<Book> {
        val filtered = ArrayList<Book>()
        val tradeDao = BkDb.instance.tradeDao()
        list.forEach {
            if(tradeDao.getTradeCountInBook(BkApp.currGroupId(), it.bookId) > 0) {
                filtered.add(it)
            }
        }
        return filtered
    }

    private fun onBooksLoaded(list: ArrayList<Book>) {
        bookAdapter?.setNewData(list)
        bookAdapter?.setSelectedBooks(list)
    }

    /**
     * Blocks with blockingGet on the inventory query for this trade; it is called from the export
     * chain's map step. For each record whose commodity is found, it appends the name, the
     * formatted amount and the unit name, each entry followed by two spaces: commodity "A", amount
     * formatted as 2 and unit "kg" give "A2kg  ". Records with no matching commodity are skipped.
     * With no records at all, commodityInfo keeps its value and writeExcelFile substitutes an
     * empty string for null.
     */
    private fun fillCommodityInfo(data: TradeExportData): TradeExportData {
        val inventoryRecords = inventoryRecordDao.queryInventoryRecordByTradeId(BkApp.currGroupId(), data.tradeId).blockingGet()
        if (inventoryRecords.isNotEmpty()) {
            val details = ArrayList<Pair<String, String>>()
            inventoryRecords.forEach {
                val commodity = commodityDao.queryForId(it.groupId, it.commodityId) ?: return@forEach
                val unitName = commodityUnitDao.queryUnitNameById(commodity.unitId)
                details.add(Pair(commodity.name, "${BkUtil.formatAmount(it.amount)}$unitName"))
            }
            val info = StringBuilder()
            if(details.isNotEmpty()) {
                details.forEach {
                    info.append("${it.first}${it.second}  ")
                }
            }
            data.commodityInfo = info.toString()
        }
        return data
    }

    private fun showBookSetDialog() {
        // The base class's startDialog field caches the book-set dialog, so the dialog is built
        // and wired only once.
        if (startDialog == null) {
            val dialog = Dialog(requireActivity(), R.style.BottomDialog)
            dialog.setContentView(R.layout.dialog_charge_book)
            val dialogWindow = dialog.window
            dialogWindow?.let {
                val lp = it.attributes
                val d = requireActivity().windowManager.defaultDisplay // 获取屏幕宽、高
                // For example, a display 1080 pixels wide gives a dialog 864 pixels wide.
                lp.width = (d.width * 0.8).toInt() // 宽度设置为屏幕的0.8
                it.attributes = lp
            }
            val chargeBookDialogList = dialog.findViewById<RecyclerView>(R.id.charge_book_list)
            chargeBookDialogList?.layoutManager = LinearLayoutManager(requireActivity())
            chargeBookDialogList?.setHasFixedSize(true)
            bookSetAdapter = ExportBookSetListAdapter(R.layout.list_item_charge_book)
            chargeBookDialogList?.adapter = bookSetAdapter
            bookSetAdapter?.setOnItemClickListener { adapter, view, i ->
                onBookSetSelected(dialog, adapter, view, i)
            }
            startDialog = dialog
        }
        startDialog?.show()
        // Reloaded on every show, so the list and its checked entry reflect the current data and
        // currBookSetId.
        BkDb.instance.bookSetDao()
                .queryAllBookSet(BkApp.currGroupId())
                .applySingleSchedulers()
                .`as`(createScope())
                .subscribe({ onBookSetsLoaded(it) }, { onBookSetsLoadFailed(it) })
    }

    private fun onBookSetSelected(dialog: Dialog, adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val selectedBookSet = bookSetAdapter?.getItem(i) as? BookSet ?: return
        // currBookSetId must change before switchExportType, because that method queries with it.
        currBookSetId = selectedBookSet.bookSetId
        switchExportType(exportType)
        rootView?.findViewById<TextView>(R.id.book_set)?.text = selectedBookSet.name
        dialog.dismiss()
    }

    private fun onBookSetsLoaded(list: List<BookSet>) {
        bookSetAdapter?.setNewData(list)
        // Marks the active book set in the freshly loaded list.
        bookSetAdapter?.setSelectedBookSetId(currBookSetId)
    }

    private fun onBookSetsLoadFailed(throwable: Throwable) {
        showFragmentToast("读取数据失败")
        LogUtils.e("queryAllBookSet failed->", throwable)
    }

    private fun showExportTypeDialog() {
        // endDialog caches the export-type dialog in the same way that startDialog caches the
        // book-set dialog.
        if (endDialog == null) {
            val dialog = Dialog(requireActivity(), R.style.BottomDialog)
            dialog.setContentView(R.layout.dialog_export_type)
            val dialogWindow = dialog.window
            dialogWindow?.let {
                val lp = it.attributes
                val d = requireActivity().windowManager.defaultDisplay // 获取屏幕宽、高
                lp.width = (d.width * 0.8).toInt() // 宽度设置为屏幕的0.8
                it.attributes = lp
            }

            dialog.findViewById<View>(R.id.book_layout)?.setOnClickListener {
                onBookExportTypeSelected(dialog, it)
            }

            dialog.findViewById<View>(R.id.project_layout)?.setOnClickListener {
                onProjectExportTypeSelected(dialog, it)
            }
            endDialog = dialog
        }

        // The dialog is reused, so both checkmarks are reset from exportType on every show.
        // Exactly one is visible when exportType is 0 or 1.
        endDialog?.findViewById<ImageView>(R.id.book_sel)?.visibility = if (exportType == 0) View.VISIBLE else View.GONE
        endDialog?.findViewById<ImageView>(R.id.project_sel)?.visibility = if (exportType == 1) View.VISIBLE else View.GONE

        endDialog?.show()
    }

    private fun onBookExportTypeSelected(dialog: Dialog, view: View) {
        // The list reloads even when the current type is picked again, which refreshes both the
        // list and its selection.
        exportType = 0
        switchExportType(exportType)
        dialog.dismiss()
    }

    private fun onProjectExportTypeSelected(dialog: Dialog, view: View) {
        exportType = 1
        switchExportType(exportType)
        dialog.dismiss()
    }

    /**
     * Builds a string table first, with a header and then one row per trade. It then copies the
     * table into one sheet and merges the first two columns over runs of consecutive rows that
     * share a first-column name.
     */
    private fun writeExcelFile(filename: String, list: List<TradeExportData>) {
        // Maps each bpName to a three-line text of its totals. Trades of type "收入" count as income
        // and every other type counts as pay. For example, 100 of income and 30 of pay give
        // formatMoney(100), formatMoney(30) and a balance of formatMoney(70).
        val bookRestatistics = HashMap<String?, String>()
        list.groupBy { it.bpName }
                .forEach { (key, tradeInBook) ->
                    var income = 0.0
                    var pay = 0.0
                    tradeInBook.forEach {
                        if (it.tradeType == "收入") {
                            income += it.money
                        } else {
                            pay += it.money
                        }
                    }
                    val incomeDesc = "总收入：${BkUtil.formatMoney(income)}\r\n"
                    val payDesc = "总支出：${BkUtil.formatMoney(pay)}\r\n"
                    val restDesc = "总结余：${BkUtil.formatMoney(income - pay)}\r\n"
                    val accountRestatistics = incomeDesc + payDesc + restDesc
                    bookRestatistics[key] = accountRestatistics
                }
        // The totals text repeats in column 1 of every row with that name; the merging below shows
        // it once per run.
        val data = ArrayList<ArrayList<String?>>()
        data.add(arrayListOf(if (exportType == 0) "账本" else "项目", "收支结余", "收支类型", "类别", "金额", "日期", "支付方式", "交易方", "交易物", "备注"))
        list.forEach {
            data.add(arrayListOf(
                    it.bpName,
                    bookRestatistics[it.bpName] ?: "",
                    it.tradeType,
                    it.btName,
                    BkUtil.formatMoney(it.money),
                    it.date,
                    it.accountName ?: "",
                    it.traderName ?: "",
                    it.commodityInfo ?: "",
                    it.memo ?: ""))
        }
        val wb = HSSFWorkbook()
        val sheet = wb.createSheet("老板记账")
        val cellStyle = wb.createCellStyle()
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER)
        var lastLineBook = ""
        var startAccountRestatisticsLine = 0
        data.forEachIndexed { index, row ->
            val r = sheet.createRow(index)
            if (row.isNotEmpty()) {
                row.forEachIndexed { index2, col ->
                    when (index2) {
                        // Widths are in 1/256 of a character, so these set 24, 72, 18 and 12
                        // characters. Column 1 is matched first, and the last column (index 9)
                        // gets 72.
                        1 -> sheet.setColumnWidth(index2, 256 * 24)
                        (row.size - 1) -> sheet.setColumnWidth(index2, 256 * 72)
                        6, 7, 8 -> sheet.setColumnWidth(index2, 256 * 18)
                        else -> sheet.setColumnWidth(index2, 256 * 12)
                    }

                    val c = r.createCell(index2)
                    //收支结余合并
                    if (index > 0) {
                        // lastLineBook holds the name of the current run and
                        // startAccountRestatisticsLine its first row. When the name changes, the
                        // finished run is merged in columns 0 and 1 if it spans more than one row.
                        // The last run is merged when the final row is reached. Example with
                        // data.size 5: if rows 1–3 are A and row 4 is B, the change at row 4
                        // merges rows 1–3, and B, alone on the last row, stays unmerged. If rows
                        // 1–4 are all A, reaching row 4 merges rows 1–4.
                        val currBook = row[0]
                        if (TextUtils.isEmpty(lastLineBook)) {
                            lastLineBook = currBook ?: ""
                            startAccountRestatisticsLine = index
                        } else if (currBook != lastLineBook) {
                            if (index - 1 > startAccountRestatisticsLine) {
                                val startAccount = CellRangeAddress(startAccountRestatisticsLine, index - 1, 0, 0)
                                sheet.addMergedRegion(startAccount)
                                val currLine = CellRangeAddress(startAccountRestatisticsLine, index - 1, 1, 1)
                                sheet.addMergedRegion(currLine)
                            }
                            // 新的一组从当前行开始
                            lastLineBook = currBook ?: ""
                            startAccountRestatisticsLine = index
                        } else {
                            if (index == data.size - 1 && index > startAccountRestatisticsLine) {
                                val startAccount = CellRangeAddress(startAccountRestatisticsLine, index, 0, 0)
                                sheet.addMergedRegion(startAccount)
                                val currLine = CellRangeAddress(startAccountRestatisticsLine, index, 1, 1)
                                sheet.addMergedRegion(currLine)
                                lastLineBook = ""
                            }
                        }
                    }

                    c.setCellValue(col)
                    cellStyle.wrapText = true
                    c.setCellStyle(cellStyle)
                }
            }
        }
        var fileOut: FileOutputStream? = null
        // A failure while opening or writing the file is printed and rethrown, so the export chain
        // reports it. The stream is closed in finally either way, and an error while closing is
        // only printed.
        try {
            fileOut = FileOutputStream(File(filename))
            wb.write(fileOut)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            try {
                fileOut?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the chosen end time in its label. Before onRootViewCreated, rootView is null and
     * nothing happens.
     */
    override fun setEndTimeText(endTime: String) {
        rootView?.findViewById<TextView>(R.id.end_time)?.text = endTime
    }

    override fun setStartTimeText(startTime: String) {
        rootView?.findViewById<TextView>(R.id.start_time)?.text = startTime
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.book_set_layout -> showBookSetDialog()
            R.id.export_type_layout -> showExportTypeDialog()
            // The date pickers open through the base class. The export button goes through
            // checkVipAndExport rather than calling exportData directly.
            R.id.start_time -> showDatePicker(16)
            R.id.end_time -> showDatePicker(17)
            R.id.export -> checkVipAndExport()
        }
    }
}
