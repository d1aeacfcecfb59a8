/*
 * Lets a user choose either account books or projects, plus an inclusive date range, and export
 * the matching trades to an Excel file that is then offered for sharing to WeChat. The export mode
 * (exportType), the chosen book set (bookSetId) and the two dates are fields shared by the dialogs
 * and the export step. Any change to the mode or the book set goes through loadExportList, which
 * reloads the single RecyclerView with only the books or projects that have trades. On export,
 * exportData checks the selections and builds a SQL query. ExcelExporter then writes the file, and
 * shareToWeChat copies it into Downloads before starting the share intent.
 */
package com.belnerel.bk.page

import android.app.Dialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.ToastUtil
import com.belnerel.bk.adapter.ExportBookListAdapter
import com.belnerel.bk.adapter.ExportBookSetListAdapter
import com.belnerel.bk.adapter.ExportProjectListAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.page.vip.VipActivity
import com.google.android.flexbox.FlexboxLayoutManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import excel.ExcelExporter
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import util.DateUtil
import util.PageRecorder
import util.applySchedulers
import dialog.DatePickerDialog

/**
 * The activity listens for clicks on the book-set row, the export-type row, both date fields and
 * the export button, and routes them through onClick.
 */
class DataExportActivity : BaseActivity(), View.OnClickListener {
    /**
     * Book and project adapters share one RecyclerView and are swapped by loadExportList. Each
     * adapter keeps its own selectedIds, so a selection made in one mode stays when the user
     * switches to the other mode and back.
     */
    private var bookAdapter: ExportBookListAdapter? = null
    private var projectAdapter: ExportProjectListAdapter? = null
    private var bookSetAdapter: ExportBookSetListAdapter? = null

    /**
     * This starts as the user's current book set. It is replaced when an item is picked in the
     * book-set dialog and is used in every list query.
     */
    private var bookSetId = BkApp.currUser.userExtra.currBookSetId

    /**
     * The dialog is created on first use and reused afterwards. Only its list data is refreshed on
     * each show.
     */
    private var bookSetDialog: Dialog? = null

    /**
     * Both dates stay null until the user picks them. exportData refuses to run while either one
     * is null.
     */
    private var startTime: Date? = null
    private var endTime: Date? = null
    private var datePickerDialog: DatePickerDialog? = null

    /**
     * This holds EXPORT_TYPE_BOOK or EXPORT_TYPE_PROJECT. Its default of 0 matches
     * EXPORT_TYPE_BOOK, which loads the initial list in onCreate, so the field and the list shown
     * agree from the start.
     */
    private var exportType = 0
    private var exportTypeDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_export)

        initView()
        // The first load always shows the book list of the current book set.
        loadExportList(EXPORT_TYPE_BOOK)
    }

    private fun initView() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        initToolbar(toolbar)
        // The page visit is recorded under its Chinese title.
        PageRecorder.record("数据导出")

        findViewById<RecyclerView>(R.id.book_project_list).run {
            // The list is laid out with a flexbox manager, set up in createFlexboxLayoutManager.
            layoutManager = createFlexboxLayoutManager()
            bookAdapter = ExportBookListAdapter(R.layout.item_expore_list_book)
            adapter = bookAdapter

            // The project adapter is only created here. It is not attached until loadExportList
            // switches to project mode.
            projectAdapter = ExportProjectListAdapter(R.layout.item_expore_list_book)
        }

        // Tapping a book toggles its bookId in the adapter's selectedIds, then redraws only that
        // row so its selected state updates. For example, tapping the same book twice adds the id
        // and then removes it again.
        bookAdapter?.setOnItemClickListener { _, _, position ->
            val item = bookAdapter?.getItem(position) ?: return@setOnItemClickListener
            val itemId = item.bookId
            val selects = bookAdapter?.selectedIds ?: return@setOnItemClickListener
            if (selects.contains(itemId)) {
                selects.remove(itemId)
                bookAdapter?.notifyItemChanged(position)
            } else {
                selects.add(itemId)
                bookAdapter?.notifyItemChanged(position)
            }
        }

        // Tapping a project toggles its projectId in the same way as books. These ids feed the
        // t.project_id IN (...) filter during export.
        projectAdapter?.setOnItemClickListener { _, _, position ->
            val item = projectAdapter?.getItem(position) ?: return@setOnItemClickListener
            val itemId = item.projectId
            val selects = projectAdapter?.selectedIds ?: return@setOnItemClickListener

            if (selects.contains(itemId)) {
                selects.remove(itemId)
                projectAdapter?.notifyItemChanged(position)
            } else {
                selects.add(itemId)
                projectAdapter?.notifyItemChanged(position)
            }
        }

        // All five clickable views share this activity as listener and are told apart by view id
        // in onClick.
        findViewById<RelativeLayout>(R.id.book_set_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.export_type_layout).setOnClickListener(this)
        findViewById<TextView>(R.id.start_time).setOnClickListener(this)
        findViewById<TextView>(R.id.end_time).setOnClickListener(this)
        findViewById<TextView>(R.id.export).setOnClickListener(this)
    }

    /**
     * Clicks are dispatched by view id. The export button has extra gates before any work is done.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.export_type_layout -> showExportTypeDialog()
            R.id.book_set_layout -> showBookSetDialog()
            R.id.start_time -> showDatePicker(TIME_START)
            R.id.end_time -> showDatePicker(TIME_END)
            R.id.export -> {
                // Users who are not VIP get a prompt whose positive button opens VipActivity. No
                // export happens in that case.
                if (!BkApp.currUser.isUserVip) {
                    AlertDialog.Builder(this)
                        .setTitle("温馨提示")
                        .setMessage("开通会员才能导出数据哦")
                        .setPositiveButton("立即开通") { di, _ ->
                            startActivity(Intent(this@DataExportActivity, VipActivity::class.java))
                            di.dismiss()
                        }.setNegativeButton("取消", null)
                        .show()
                } else {
                    // VIP users must grant the STORAGE permission group first. exportData runs
                    // only from the granted callback, and a denial just shows a toast.
                    val permissionUtils = PermissionUtils.permission("STORAGE")
                    permissionUtils.callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            exportData()
                        }

                        override fun onDenied() {
                            ToastUtils.showShort("请授予访问内存卡权限权限")
                        }
                    }).request()
                }
            }

        }
    }

    /**
     * Updates the step labels and reloads the list for the given mode. It is called on create,
     * after the export type changes and after a new book set is chosen, and always uses the
     * current bookSetId.
     */
    private fun loadExportList(type: Int) {
        if (type == EXPORT_TYPE_BOOK) {
            findViewById<TextView>(R.id.export_type).text = "按账本导出"
            findViewById<TextView>(R.id.export_type_title).text = "步骤3：选择导出账本"
            findViewById<TextView>(R.id.book_project_desc).text = "导出账本"
            findViewById<TextView>(R.id.book_project).text = "全部账本"
        } else {
            findViewById<TextView>(R.id.export_type).text = "按项目导出"
            findViewById<TextView>(R.id.export_type_title).text = "步骤3：选择导出项目"
            findViewById<TextView>(R.id.book_project_desc).text = "导出项目"
            findViewById<TextView>(R.id.book_project).text = "全部项目"
        }

        // The matching adapter is attached before the query starts, so the old mode's items are
        // not shown while the new data loads.
        if (type == EXPORT_TYPE_BOOK) {
            // 导出账本
            findViewById<RecyclerView>(R.id.book_project_list).adapter = bookAdapter
            // The query reads the books of the current group in the selected book set. The map
            // step then drops any book that has no trades, so only exportable books are listed.
            BkDb.instance.bookDao().queryAllBookInBookSet(BkApp.currGroupId(), bookSetId)
                .map {
                    return@map filterBooksWithTrades(it)
                }
                .applySchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    // setNewData replaces the rows shown. setBooks also hands the same filtered
                    // list to the adapter.
                    bookAdapter?.setNewData(it)
                    bookAdapter?.setBooks(it)
                }, {
                    ToastUtil.showToast(this@DataExportActivity, "读取数据失败")
                    LogUtils.e("queryAllBookInBookSet failed->", it)
                })
        } else {
            // 导出项目
            findViewById<RecyclerView>(R.id.book_project_list).adapter = projectAdapter
            // Project mode does the same: it loads the projects in the book set and keeps only
            // those with trades.
            BkDb.instance.projectDao().getProjectsInBookSet(BkApp.currGroupId(), bookSetId)
                .map {
                    return@map filterProjectsWithTrades(it)
                }
                .applySchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    projectAdapter?.setNewData(it)
                    projectAdapter?.setProjects(it)
                }, {
                    ToastUtil.showToast(this@DataExportActivity, "读取数据失败")
                    LogUtils.e("getProjectsInBookSet failed->", it)
                })
        }
    }

    /**
     * 过滤出只有流水的book
     */
    private fun filterBooksWithTrades(source: List<Book>): ArrayList<Book> {
        // One trade-count query runs per book. For example, 10 books cost 10 count queries, and a
        // book with count 0 is left out.
        val results = ArrayList<Book>()
        val tradeDao = BkDb.instance.tradeDao()
        source.forEach {
            if (tradeDao.getTradeCountInBook(BkApp.currGroupId(), it.bookId) > 0) {
                results.add(it)
            }
        }
        return results
    }

    /**
     * 过滤出只有流水的project
     */
    private fun filterProjectsWithTrades(source: List<Project>): ArrayList<Project> {
        // Mirrors filterBooksWithTrades, but counts trades by projectId.
        val results = ArrayList<Project>()
        val tradeDao = BkDb.instance.tradeDao()
        source.forEach {
            if (tradeDao.getTradeCountInProject(BkApp.currGroupId(), it.projectId) > 0) {
                results.add(it)
            }
        }
        return results
    }


    /**
     * Builds the flexbox layout manager for the book/project list by calling its configuration
     * setters with the values shown.
     */
    private fun createFlexboxLayoutManager(): FlexboxLayoutManager {
        val manager = FlexboxLayoutManager(this)
        manager.I2(0)
        manager.J2(1)
        manager.K2(0)
        return manager
    }

    /**
     * WeChat must be installed, or a toast is shown and nothing is copied. Otherwise the exported
     * file is copied into the public Downloads collection, and that copy's Uri is what gets
     * shared.
     */
    private fun shareToWeChat(exportedFilePath: String) {
        var api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false)
        if (!api.isWXAppInstalled) {
            ToastUtil.showToast(this@DataExportActivity, "您还未安装微信客户端")
            return
        }

        val exportFile = File(exportedFilePath)
        // The Uri may be null if the MediaStore insert fails. In that case the intent carries a
        // null stream extra.
        val fileUri = copyFileToDownloads(this, exportFile)

        val intent = Intent()
        // The intent names WeChat's share activity as an explicit component, so the chooser is
        // built around that target. The MIME type is a generic binary type, not the Excel type
        // used in copyFileToDownloads.
        val comp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
        intent.component = comp
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.type = "application/octet-stream"
        startActivity(Intent.createChooser(intent, "分享文件"))
    }

    /**
     * Validates the input in order: the selection for the current mode, then the start date, then
     * the end date. Each failure shows its own toast and returns before any query is built.
     */
    private fun exportData() {
        // The selection is taken from the adapter of the current exportType, not from whichever
        // adapter is attached to the list. A null or empty set counts as no selection.
        val selectedIds = if (exportType == EXPORT_TYPE_BOOK) {
            val it = bookAdapter?.selectedIds
            if (it.isNullOrEmpty()) {
                ToastUtil.showToast(this@DataExportActivity, "请选择导出的账本")
                return
            }
            it
        } else {
            val it = projectAdapter?.selectedIds
            if (it.isNullOrEmpty()) {
                ToastUtil.showToast(this@DataExportActivity, "请选择导出的项目")
                return
            }
            it
        }

        if (startTime == null) {
            ToastUtil.showToast(this@DataExportActivity, "请选择导出开始时间")
            return
        }

        if (endTime == null) {
            ToastUtil.showToast(this@DataExportActivity, "请选择导出结束时间")
            return
        }

        // Both dates are formatted with DateUtil.formatDate. They are compared as strings against
        // t.date, so the range is inclusive at both ends when t.date uses the same format.
        val st = DateUtil.formatDate(startTime!!)
        val et = DateUtil.formatDate(endTime!!)
        val groupId = BkApp.currGroupId()
        // The file name gets the current time down to the second, so two exports in different
        // seconds get different names.
        val fileTime = DateUtil.format(Date(), "yyyy-MM-dd HH:mm:ss")
        val exportedFileName = "老板记账导出数据Excel-$fileTime.xls"
        // The two branches differ only in the first column (book name or project name), the joined
        // table and the id column in the IN filter. Both read the app's bk.db file directly.
        if (exportType == EXPORT_TYPE_BOOK) {
            // Book export: trade_type 0 is labelled income and any other value expense. The INNER
            // JOIN on bill type drops trades with no matching bill type, while the LEFT JOINs keep
            // trades even when the book, account or trader row is missing. Rows are limited to the
            // group, the selected books and the date range, with bill_type_id at least 4
            // characters, operator_type not 2, and verify_state 0 or 2. For example, ids a and b
            // become IN ('a','b').
            ExcelExporter.Builder(this)
                .setDbPath(getContext().getDatabasePath("bk.db").path)
                .setFileName(exportedFileName)
                .setSql(
                    " SELECT\n" +
                            "                                bk.name as '账本',\n" +
                            "                                (case t.trade_type when 0 then '收入' else '支出' end) as '收支类型',\n" +
                            "                                bt.name as '类别',\n" +
                            "                                t.money as '金额',\n" +
                            "                                t.date as '日期',\n" +
                            "                                ac.name as '支付方式',\n" +
                            "                                tr.name as '交易方',\n" +
                            "                                t.memo as '备注'\n" +
                            "                            FROM\n" +
                            "                                bk_trade AS t\n" +
                            "                            INNER JOIN bk_bill_type AS bt ON\n" +
                            "                                t.group_id = bt.group_id\n" +
                            "                                AND t.book_id = bt.book_id\n" +
                            "                                AND t.bill_type_id = bt.bill_id\n" +
                            "                            LEFT JOIN bk_book AS bk ON\n" +
                            "                                t.group_id = bk.group_id\n" +
                            "                                AND t.book_id = bk.book_id\n" +
                            "                                AND bk.operator_type != 2\n" +
                            "                            LEFT JOIN bk_account AS ac ON\n" +
                            "                                t.group_id = ac.group_id\n" +
                            "                                AND t.pay_type_id = ac.account_id\n" +
                            "                            LEFT JOIN bk_trader as tr ON\n" +
                            "                                t.group_id = tr.group_id\n" +
                            "                                AND t.trader_id = tr.trader_id\n" +
                            "                            WHERE\n" +
                            "                                t.group_id = '" + groupId + "'\n" +
                            "                                AND t.book_id in (" + selectedIds.joinToString(",") { "'$it'" } + ")\n" +
                            "                                AND t.date <= '" + et + "'\n" +
                            "                                AND t.date >= '" + st + "'\n" +
                            "                                AND length(t.bill_type_id) >= 4\n" +
                            "                                AND t.operator_type != 2\n" +
                            "                                AND (t.verify_state = 0 or t.verify_state = 2)\n" +
                            "                            ORDER BY\n" +
                            "                                t.book_id ASC,\n" +
                            "                                t.date ASC,\n" +
                            "                                t.add_time ASC"
                )
                .start(object : ExcelExporter.Callback {
                    override fun onStart() {
                    }

                    // The share step only runs when the exporter returns a path. The success toast
                    // and the log are shown even when the path is null.
                    override fun onSuccess(exportedFile: String?) {
                        exportedFile?.let {
                            shareToWeChat(it)
                        }
                        ToastUtil.showToast(this@DataExportActivity, "导出完成")
                        LogUtils.d("导出文件位置->", exportedFile)
                    }

                    // Any exporter failure shows a toast and is logged. No partial file is shared.
                    override fun onError(error: Exception) {
                        ToastUtil.showToast(this@DataExportActivity, "导出失败")
                        LogUtils.e("export data failed->", error)
                    }
                })
        } else {
            // Project export uses the same filters as book export, but filters on t.project_id and
            // joins bk_project for the first column. It still sorts by book_id first, then by date
            // and add time.
            ExcelExporter.Builder(this)
                .setDbPath(getContext().getDatabasePath("bk.db").path)
                .setFileName(exportedFileName)
                .setSql(
                    " SELECT\n" +
                            "                                pt.project_name as '项目',\n" +
                            "                                (case t.trade_type when 0 then '收入' else '支出' end) as '收支类型',\n" +
                            "                                bt.name as '类别',\n" +
                            "                                t.money as '金额',\n" +
                            "                                t.date as '日期',\n" +
                            "                                ac.name as '支付方式',\n" +
                            "                                tr.name as '交易方',\n" +
                            "                                t.memo as '备注'\n" +
                            "                            FROM\n" +
                            "                                bk_trade AS t\n" +
                            "                            INNER JOIN bk_bill_type AS bt ON\n" +
                            "                                t.group_id = bt.group_id\n" +
                            "                                AND t.book_id = bt.book_id\n" +
                            "                                AND t.bill_type_id = bt.bill_id\n" +
                            "                            LEFT JOIN bk_project AS pt ON\n" +
                            "                                t.group_id = pt.group_id\n" +
                            "                                AND t.project_id = pt.project_id\n" +
                            "                                AND pt.operator_type != 2\n" +
                            "                            LEFT JOIN bk_account AS ac ON\n" +
                            "                                t.group_id = ac.group_id\n" +
                            "                                AND t.pay_type_id = ac.account_id    \n" +
                            "                            LEFT JOIN bk_trader as tr ON\n" +
                            "                                t.group_id = tr.group_id\n" +
                            "                                AND t.trader_id = tr.trader_id\n" +
                            "                            WHERE\n" +
                            "                                t.group_id = '" + groupId + "'\n" +
                            "                                AND t.project_id in (" + selectedIds.joinToString(",") { "'$it'" } + ")\n" +
                            "                                AND t.date <= '" + et + "'\n" +
                            "                                AND t.date >= '" + st + "'\n" +
                            "                                AND length(t.bill_type_id) >= 4\n" +
                            "                                AND t.operator_type != 2\n" +
                            "                                AND (t.verify_state = 0 or t.verify_state = 2)\n" +
                            "                            ORDER BY\n" +
                            "                                t.book_id ASC,\n" +
                            "                                t.date ASC,\n" +
                            "                                t.add_time ASC"
                )
                .start(object : ExcelExporter.Callback {
                    override fun onStart() {
                    }

                    // Same success handling as in book mode: share when a path is given, then
                    // toast and log.
                    override fun onSuccess(exportedFile: String?) {
                        exportedFile?.let {
                            shareToWeChat(it)
                        }
                        ToastUtil.showToast(this@DataExportActivity, "导出完成")
                        LogUtils.d("导出文件位置->", exportedFile)
                    }

                    override fun onError(error: Exception) {
                        ToastUtil.showToast(this@DataExportActivity, "导出失败")
                        LogUtils.e("export data failed->", error)
                    }

                })
        }
    }

    /**
     * Copies the file into the public Downloads area and returns the target Uri, or null if the
     * MediaStore insert gave none. downloadedFile must be non-null, because both branches
     * force-unwrap it.
     */
    private fun copyFileToDownloads(context: Context, downloadedFile: File?): Uri? {
        val resolver = context.contentResolver
        // From Android Q on, a MediaStore Downloads row is inserted with the file's name, the
        // Excel MIME type and its size. On older versions a File in the public Downloads directory
        // is used instead.
        val downloadUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, downloadedFile!!.name)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel")
                put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
            }
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            val downloadsDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, downloadedFile!!.name)
            // Above Marshmallow the older branch turns the file into a FileProvider content Uri
            // using this authority. On Marshmallow and below it uses a plain file Uri.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                FileProvider.getUriForFile(this, "com.belnerel.bk.fileprovider", file)
            } else {
                Uri.fromFile(file)
            }
        }
        // The bytes are copied through the resolver's output stream in both branches. Both streams
        // are closed by use, and a null output stream means nothing is written even though the Uri
        // is still returned.
        if (downloadUri != null) {
            resolver.openOutputStream(downloadUri).use { out ->
                BufferedInputStream(FileInputStream(downloadedFile!!.absoluteFile)).use { inputStream ->
                    if (out != null) {
                        inputStream.copyTo(out)
                    }
                    out?.flush()
                }
            }
        }
        return downloadUri
    }

    /**
     * The export-type dialog is built once. Choosing an option sets exportType, reloads the list
     * and dismisses the dialog.
     */
    private fun showExportTypeDialog() {
        if (exportTypeDialog == null) {
            exportTypeDialog = Dialog(this, R.style.Dialog_Translucent)?.apply {
                setContentView(R.layout.dialog_export_type)
                if (window != null) {
                    val lp = window!!.attributes
                    // The dialog is sized to 80% of the screen width. For example, a 1080 px wide
                    // display gives 864 px.
                    lp.width = (windowManager.defaultDisplay.width * 0.8).toInt()
                    window!!.attributes = lp
                }
                findViewById<View>(R.id.book_export).setOnClickListener { v: View ->
                    exportType = EXPORT_TYPE_BOOK
                    loadExportList(EXPORT_TYPE_BOOK)
                    this.dismiss()
                }

                findViewById<View>(R.id.project_export).setOnClickListener { v: View ->
                    exportType = EXPORT_TYPE_PROJECT
                    loadExportList(EXPORT_TYPE_PROJECT)
                    this.dismiss()
                }
            }
        }
        // The check marks are refreshed on every show, so only the icon for the current exportType
        // is visible.
        exportTypeDialog?.findViewById<ImageView>(R.id.book_sel)?.visibility =
            if (exportType == EXPORT_TYPE_BOOK) View.VISIBLE else View.GONE
        exportTypeDialog?.findViewById<ImageView>(R.id.project_sel)?.visibility =
            if (exportType == EXPORT_TYPE_PROJECT) View.VISIBLE else View.GONE
        exportTypeDialog?.show()
    }


    /**
     * 显示时间选择器
     * @param timeType 时间类型   TIME_START  TIME_END
     */
    private fun showDatePicker(timeType: Int) {
        // The picker is created once. Its listener is replaced on every call, so the timeType
        // captured last decides which date gets set.
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialog()
            datePickerDialog?.setCancelable(true)
        }

        datePickerDialog?.setOnDateSetListener(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(year: Int, month: Int, day: Int) {
                // The calendar starts from the current moment, so the picked date keeps today's
                // clock time. Picking today is therefore not after a fresh "now", but picking
                // tomorrow is and gets rejected.
                val calendar = DateUtil.currentCalendar()
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = day
                if (calendar.after(DateUtil.currentCalendar())) {
                    ToastUtil.showToast(this@DataExportActivity, "时间不能大于当前时间哦")
                    return
                }
                if (timeType == TIME_START) {
                    // A start date is rejected only if it is after the end date and on a different
                    // day. For example, a start on the same calendar day as the end passes even
                    // when its stored clock time is later.
                    if (endTime != null && calendar.time.after(endTime!!) && !isSameDay(calendar, endTime!!)) {
                        ToastUtil.showToast(this@DataExportActivity, "开始时间不能大于结束时间")
                        return
                    }
                    startTime = calendar.time

                    findViewById<TextView>(R.id.start_time).text = DateUtil.formatDate(calendar.time)
                } else {
                    // An end date is rejected when it is strictly before the stored start moment.
                    // Both values carry the clock time of when they were picked.
                    if (startTime != null && calendar.time.before(startTime!!)) {
                        ToastUtil.showToast(this@DataExportActivity, "开始时间不能大于结束时间")
                        return
                    }
                    endTime = calendar.time
                    findViewById<TextView>(R.id.end_time).text = DateUtil.formatDate(calendar.time)
                }
            }
        })

        // The picker opens on the stored date for this field, or on today if that field is still
        // unset.
        val cal = DateUtil.currentCalendar()
        if (timeType == TIME_START) {
            cal.time = if (startTime != null) startTime else cal.time
        } else {
            cal.time = if (endTime != null) endTime else cal.time

        }

        datePickerDialog?.setDate(
            cal[Calendar.YEAR],
            cal[Calendar.MONTH],
            cal[Calendar.DAY_OF_MONTH]
        )

        datePickerDialog?.show(supportFragmentManager, "DatePickerDialog")
    }

    /**
     * Compares a and b by year and day-of-year in a's time zone. Cloning keeps a itself unchanged,
     * so a stays usable to the caller.
     */
    private fun isSameDay(a: Calendar, b: Date): Boolean {
        val other = (a.clone() as Calendar).apply { time = b }
        return a[Calendar.YEAR] == other[Calendar.YEAR] &&
                a[Calendar.DAY_OF_YEAR] == other[Calendar.DAY_OF_YEAR]
    }

    /**
     * 显示账本选择的对话框
     */
    private fun showBookSetDialog() {

        // The dialog, its list and the item-click handler are set up once. Later calls only show
        // the dialog and reload its data.
        if (bookSetDialog == null) {
            bookSetDialog = Dialog(this, R.style.Dialog_Translucent)
            bookSetDialog?.setContentView(R.layout.dialog_book_set_export)

            if (bookSetDialog?.window != null) {
                val lp = bookSetDialog?.window!!.attributes
                // The width is set to 80% of the screen width, the same as the export-type dialog.
                lp.width = (windowManager.defaultDisplay.width * 0.8).toInt()
                bookSetDialog?.window!!.attributes = lp
            }

            bookSetDialog?.findViewById<RecyclerView>(R.id.book_set_list)?.run {
                layoutManager = LinearLayoutManager(this@DataExportActivity)
                setHasFixedSize(true)

                bookSetAdapter = ExportBookSetListAdapter(R.layout.item_expore_list_book_set)
                adapter = bookSetAdapter
            }
            // Picking a book set updates bookSetId, reloads the book or project list for the
            // current mode and shows the set's name on the page.
            bookSetAdapter?.setOnItemClickListener { adapter, _, position ->
                val bookSet = bookSetAdapter?.getItem(position) ?: return@setOnItemClickListener
                bookSetId = bookSet.bookSetId
                loadExportList(exportType)
                findViewById<TextView>(R.id.book_set).text = bookSet.name
                bookSetDialog?.dismiss()
            }
        }

        // The dialog is shown before the query finishes, so the list may be briefly empty or still
        // hold the previous data.
        bookSetDialog?.show()

        // Every book set in the current group is loaded. After the data is set, the adapter marks
        // the current bookSetId as selected.
        BkDb.instance.bookSetDao().queryAllBookSet(BkApp.currGroupId()).applySchedulers()
            .`as`(autoDisposeScope()).subscribe({
                bookSetAdapter?.setNewData(it)
                bookSetAdapter?.selectBookSet(bookSetId)
            }, {
                ToastUtil.showToast(this@DataExportActivity, "读取数据失败")
                LogUtils.e("queryAllBookSet failed->", it)
            })
    }

    companion object {
        /**
         * These are only used to tell showDatePicker which date field is being edited.
         */
        const val TIME_START = 16
        const val TIME_END = 17

        /**
         * These values match the default of exportType, where 0 means book mode and 1 means
         * project mode.
         */
        const val EXPORT_TYPE_BOOK = 0
        const val EXPORT_TYPE_PROJECT = 1
    }
}
