/*
 * Shows a dialog where the user picks a start and end date and chooses filter entries (trade
 * types, books, projects, traders) held by SearchFilterListAdapter. On confirm, it hands both
 * dates and the adapter to the callback set through setSelectedCallback. The dates live as
 * formatted strings in startDate and endDate and are mirrored into two TextViews. Each date picked
 * is checked against DateUtils.getZeroTimeCalendar and the other bound before it is stored.
 * loadFilterData builds the filter lists inside a Single and then fills the adapter, optionally
 * restoring earlier dates and a book selection from InitData.
 */
package app.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.SearchFilterListAdapter
import com.belnerel.bk.bean.db.BookItem
import com.belnerel.bk.bean.db.FilterData
import com.belnerel.bk.bean.db.FilterType
import com.belnerel.bk.bean.db.ProjectItem
import com.belnerel.bk.bean.db.TradeTypeItem
import com.belnerel.bk.bean.db.TraderItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.applySingleSchedulers
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.Calendar

class DateRangeFilterDialog(
    private val context: BaseActivity,
    private val layoutId: Int = R.layout.dialog_search_filter
) : BaseDialog(context) {
    /**
     * Assigned once in init and never set back to null, which is why onConfirmClick can pass it
     * with `!!`.
     */
    var filterAdapter: SearchFilterListAdapter? = null
        private set
    private var startDateView: TextView? = null
    private var endDateView: TextView? = null
    /**
     * A null date means that bound has not been picked. Non-null values come from
     * DateUtils.formatDate and are read back with DateUtils.parseDate for comparisons.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * Receives the start date, the end date and the adapter. onConfirmClick guarantees the two
     * dates are either both null or both set.
     */
    private var filterCallback: ((String?, String?, SearchFilterListAdapter) -> Unit)? = null
    /**
     * Created lazily on the first pick and reused afterwards. Its listener is replaced on every
     * showDatePicker call, so the captured pickType always matches the field tapped last.
     */
    private var datePicker: DatePickerDialogFragment? = null

    init {
        setContentView(layoutId)
        val rv = findViewById<RecyclerView>(R.id.search_filter_rv)
        filterAdapter = SearchFilterListAdapter()
        rv?.adapter = filterAdapter

        // 取消
        val cancel = findViewById<View>(R.id.cancel)
        cancel?.setOnClickListener { v: View -> onCancelClick(v) }
        // 确定
        val confirm = findViewById<View>(R.id.confirm)
        confirm?.setOnClickListener { v: View -> onConfirmClick(v) }
        // 开始日期
        startDateView = findViewById(R.id.start_date_tv)
        // startDate and endDate are still null while init runs, so these lines show the
        // placeholder texts.
        startDateView?.text = startDate ?: "开始时间"
        startDateView?.setOnClickListener { v: View -> onStartDateClick(v) }
        // 结束日期
        endDateView = findViewById(R.id.end_date_tv)
        endDateView?.text = endDate ?: "结束时间"
        endDateView?.setOnClickListener { v: View -> onEndDateClick(v) }
    }

    override fun show() {
        super.show()
    }

    // 清空筛选条件
    fun reset() {
        // Clears the adapter's selections, the labels and both dates, then closes without invoking
        // filterCallback.
        filterAdapter?.clearByType(0)
        startDateView?.text = "开始时间"
        endDateView?.text = "结束时间"
        startDate = null
        endDate = null
        dismiss()
    }

    fun setSelectedCallback(selFilterResultCallback: (String?, String?, SearchFilterListAdapter) -> Unit) {
        filterCallback = selFilterResultCallback
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    private fun onConfirmClick(v: View) {
        // Rejects the case where exactly one bound is set. When both are null, the check passes
        // and the callback receives two nulls.
        if (startDate == null && endDate != null
            || startDate != null && endDate == null
        ) {
            showToast("必须同时选择开始时间和结束时间")
            return
        }

        filterCallback?.invoke(startDate, endDate, filterAdapter!!)
        dismiss()
    }

    private fun onStartDateClick(v: View) {
        showDatePicker(0)
    }

    private fun onEndDateClick(v: View) {
        showDatePicker(1)
    }

    /**
     * pickType 0 edits the start date; any other value edits the end date.
     */
    private fun showDatePicker(pickType: Int) {
        if (datePicker == null) {
            datePicker = DatePickerDialogFragment()
            datePicker?.setShowAnimation(true)
        }

        datePicker?.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
            override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                // The calendar starts from DateUtils.getZeroTimeCalendar and then has its year,
                // month and day overwritten. The picker's month is passed straight into
                // Calendar.MONTH, so it must already be 0-based.
                val calendar = DateUtils.getZeroTimeCalendar()
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth

                // after() is strict, so a pick equal to a fresh getZeroTimeCalendar value is
                // accepted and only a later one is refused.
                if (calendar.after(DateUtils.getZeroTimeCalendar())) {
                    showToast("不能大于当前时间哦")
                    return
                }

                // A new start is checked against an existing end, and a new end against an
                // existing start. Because after() and before() are strict, the same day may be
                // both start and end. For example, with start on day 10, an end on day 10 passes
                // and an end on day 9 is refused. If the other bound is unset, no ordering check
                // is made.
                if (pickType == 0) {
                    if (endDate != null) {
                        val calendar1: Calendar = DateUtils.getZeroTimeCalendar()
                        calendar1.setTime(DateUtils.parseDate(endDate))
                        if (calendar.after(calendar1)) {
                            showToast("开始时间不能大于结束时间")
                            return
                        }
                    }
                } else {
                    if (startDate != null) {
                        val calendar1: Calendar = DateUtils.getZeroTimeCalendar()
                        calendar1.setTime(DateUtils.parseDate(startDate))
                        if (calendar.before(calendar1)) {
                            showToast("开始时间不能大于结束时间")
                            return
                        }
                    }
                }

                // State is written only after every check passes. On a rejected pick, the previous
                // date and label stay as they were.
                val newDate: String = DateUtils.formatDate(calendar.getTime())
                if (pickType == 0) {
                    startDate = newDate
                    startDateView?.text = newDate
                } else {
                    endDate = newDate
                    endDateView?.text = newDate
                }
            }
        })

        // Opens the picker at the field's current date, or at DateUtils.formatToday when that
        // field is unset.
        val calendar = DateUtils.getZeroTimeCalendar()
        if (pickType == 0) {
            calendar.time = DateUtils.parseDate(startDate ?: DateUtils.formatToday())
        } else {
            calendar.time = DateUtils.parseDate(endDate ?: DateUtils.formatToday())
        }
        datePicker?.setDate(
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        datePicker?.show(context.supportFragmentManager, "DatePickerDialog")
    }

    @SuppressLint("CheckResult")
    fun loadFilterData(initData: InitData? = null) {
        Single.create<List<FilterData>> { buildFilterData(it) }
            .applySingleSchedulers()
            .subscribe({
                applyInitData(initData, it)
            }, {
                logUpdateError(it)
            })
    }

    private fun applyInitData(
        initData: InitData?,
        it: List<FilterData>
    ) {
        // Writing initData into both the fields and the labels keeps them consistent, so a later
        // confirm passes the both-set check.
        if (initData != null) {
            startDate = initData.startDate
            endDate = initData.endDate
            startDateView?.text = initData.startDate
            endDateView?.text = initData.endDate
            filterAdapter?.setFilterData(it, initData.selBookItem)
        } else {
            filterAdapter?.setFilterData(it)
        }
    }

    /**
     * Emits exactly eight entries in a fixed order: each "all" entry is followed by its list, for
     * trade types, then books, then projects, then traders.
     */
    private fun buildFilterData(it: SingleEmitter<List<FilterData>>) {
        val filterDataList: MutableList<FilterData> = ArrayList()
        // 类型列表-全选
        filterDataList.add(FilterData(FilterType.TYPE_TRADE_TYPE_LIST_ALL))

        // 类型列表
        val tradeTypeItems: MutableList<TradeTypeItem> = ArrayList()
        // The ids are passed as they stand. The two prepayment types are appended only when
        // SP_KEY_USE_PREPAYMENT reads true, so this list holds four or six items.
        tradeTypeItems.add(TradeTypeItem(-1, "支出"))
        tradeTypeItems.add(TradeTypeItem(-2, "收入"))

        tradeTypeItems.add(TradeTypeItem(4, "应付款"))
        tradeTypeItems.add(TradeTypeItem(1, "应收款"))
        val usePrepayment: Boolean = SPStaticUtils.getBoolean("SP_KEY_USE_PREPAYMENT")
        if (usePrepayment) {
            tradeTypeItems.add(
                TradeTypeItem(
                    5,
                    "预付款"
                )
            )
            tradeTypeItems.add(
                TradeTypeItem(
                    2,
                    "预收款"
                )
            )
        }
        filterDataList.add(FilterData(FilterType.TYPE_TRADE_TYPE_LIST, tradeTypeItems = tradeTypeItems))

        // 账本列表-全选
        filterDataList.add(FilterData(FilterType.TYPE_BOOK_LIST_ALL))

        // 账本列表
        val groupId: String = BkApp.currGroupId()
        val bookSetId: String = BkApp.currUser.userExtra.currBookSetId
        val queryAllBookInBookSet: List<Book> = BkDb.getInstance().bookDao().queryAllBookInBookSet(
            groupId,
            bookSetId
        ).blockingGet()
        val bookItemLists: MutableList<BookItem> = ArrayList(queryAllBookInBookSet.size)
        for (book in queryAllBookInBookSet) {
            val bookItem = BookItem(book.bookId, book.name)
            bookItemLists.add(bookItem)
        }
        filterDataList.add(FilterData(FilterType.TYPE_BOOK_LIST, bookItemLists))

        // 项目列表-全选
        filterDataList.add(FilterData(FilterType.TYPE_PROJECT_LIST_ALL))

        // 项目列表
        val projects: List<Project> = BkDb.getInstance()
            .projectDao()
            .getProjectsInBookSet(groupId, bookSetId)
            .blockingGet()
        val items: MutableList<ProjectItem> = ArrayList(projects.size + 1)
        for (project in projects) {
            items.add(ProjectItem(project.projectId, project.projectName))
        }
        filterDataList.add(FilterData(FilterType.TYPE_PROJECT_LIST, projectItems = items))

        // 商家列表-全选
        filterDataList.add(FilterData(FilterType.TYPE_TRADER_LIST_ALL))
        // 商家列表
        val traderLists = BkDb.getInstance().traderDao().queryHasTradeTrader(groupId, bookSetId)
        val traderItems = ArrayList<TraderItem>(traderLists.size + 1)
        for (trader in traderLists) {
            val traderItem = TraderItem(trader.traderId, trader.name)
            traderItems.add(traderItem)
        }
        filterDataList.add(FilterData(FilterType.TYPE_TRADER_LIST, traderItems = traderItems))
        // onSuccess is reached only if every query succeeded. A throw earlier in this method is
        // caught by Single.create and delivered to the error branch of loadFilterData.
        it.onSuccess(filterDataList)
    }

    private fun logUpdateError(it: Throwable?) {
        // Failures are only logged, and the adapter keeps whatever data it held before.
        LogUtils.e("updateFilterData failed->", it)
    }

    /**
     * All three fields are non-null, so a restore always sets both dates and one selected book.
     */
    data class InitData(
        val startDate: String,
        val endDate: String,
        val selBookItem: BookItem
    )
}
