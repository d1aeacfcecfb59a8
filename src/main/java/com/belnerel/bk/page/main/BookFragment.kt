/*
 * Shows one book's trades for a chosen period and money type: income, expense and balance totals,
 * a header for types 1, 2, 4 and 5, and a paged trade list. refreshData drives loading.
 * loadTotalMoney fills the totals, while loadTypeTotalMoney rebuilds the header and only then
 * calls loadTradeList, which pages backward by date and fills each row through
 * fillTradeItemDetails. The period lives in startDate and endDate, and its mode in the
 * SP_KEY_LAST_YEAR_MONTH_TYPE preference; the labels show 0 as month, 1 as year and other values
 * as a range. Event-bus events, the popup, the date dialog and clicks change this state, then
 * clear the adapter and call refreshData.
 */
package com.belnerel.bk.page.main

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.DateRangeDialog
import app.event.BookEvent
import app.event.BookOpenedEvent
import app.event.LoginSuccessEvent
import app.event.ProjectEvent
import app.event.SyncDataEvent
import app.event.TradeEditEvent
import app.event.TradeEvent
import sync.SyncTracker
import app.sync.VipRepository
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.MoneyTypeListAdapter
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.MoneyType
import com.belnerel.bk.bean.db.TotalTypeMoney
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.CommodityDao
import com.belnerel.bk.db.dao.CommodityUnitDao
import com.belnerel.bk.db.dao.ImageDao
import com.belnerel.bk.db.dao.InventoryRecordDao
import com.belnerel.bk.db.dao.TradeDao
import com.belnerel.bk.db.dao.TraderDao
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.BaseFragment
import com.belnerel.bk.page.DayTradeListActivity
import com.belnerel.bk.page.RPTradeUnFinishActivity
import com.belnerel.bk.page.SearchActivity
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.view.CircleProgressBar
import com.bossbk.tablayout.OnTabSelectedListener
import com.bossbk.tablayout.QMUITabSegment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import decoration.SpacingItemDecoration
import drawable.PopupBackgroundDrawable
import java.util.Calendar
import java.util.Date
import io.reactivex.Flowable

class BookFragment : BaseFragment(), View.OnClickListener {
    /**
     * Set from the BOOK argument and replaced by BookOpenedEvent or BookEvent. Every query takes
     * its book id from here, so it must be set before initViews runs.
     */
    private lateinit var mBook: Book
    private var bookNameView: TextView? = null
    private var balanceView: TextView? = null
    private var incomeView: TextView? = null
    private var expenseView: TextView? = null
    private var moneyTypeView: TextView? = null
    private var dateView: TextView? = null
    /**
     * End of the selected period: the 1st of the month in month mode, December 31 in year mode,
     * the 1st of the last month in range mode. It stays null until initViews fills it, and the
     * loaders unwrap it with !!, so initViews must run before any load.
     */
    private var endDate: Date? = null
    /**
     * Start of a range only. The month and year listeners clear it, so it is null outside range
     * mode.
     */
    private var startDate: Date? = null
    private var visitorLoginLayout: LinearLayout?=null
    private var headerView:View?=null
    private lateinit var mAdapter: TradeListAdapter
    private lateinit var mBookDataList: RecyclerView
    private var itemDecoration: RecyclerView.ItemDecoration?=null
    private var monthPickerDialog: DateRangeDialog?=null
    /**
     * Entry meaning no money-type filter. One instance is both the per-book default and the
     * popup's first row.
     */
    private val allMoneyType = MoneyType(-1, "全部")
    private var selectedMoneyType = allMoneyType

    /**
     * Type ids whose totals loadTypeTotalMoney requests for the header. The same four ids are
     * checked in updateTypeTotalState and map to the tab labels.
     */
    private val selectedTypeIds = listOf(1, 2, 4, 5)
    /**
     * Latest result of loadTypeTotalMoney. The tab listener reads it when a tab is picked, so a
     * pick after a reload sees the new figures.
     */
    private val totalTypeMoneyList = ArrayList<TotalTypeMoney>()
    private var listenedTabSegment: QMUITabSegment? = null

    /**
     * Money type chosen per book id, kept for the fragment's life, so switching back to a book
     * restores its filter.
     */
    private val moneyTypeMap = HashMap<String,MoneyType>()
    override fun getLayoutRes(): Int {
        return R.layout.main_book_fragment
    }

    override fun onArgumentsRead(bundle:Bundle) {
        // The !! throws if the BOOK parcelable is missing, so the fragment cannot start without a
        // book.
        mBook = bundle.getParcelable<Book>("BOOK")!!
    }

    companion object{
        /**
         * Fills the display fields of tid in place and returns the same object. Each lookup blocks
         * the calling thread, so it should run off the main thread; loadTradeList calls it from
         * the map step of its Rx chain.
         */
        fun fillTradeItemDetails(
            imageDao: ImageDao,
            tradeDao: TradeDao,
            groupId: String,
            inventoryRecordDao: InventoryRecordDao,
            traderDao: TraderDao,
            commodityDao: CommodityDao,
            commodityUnitDao: CommodityUnitDao,
            tid: TradeItemData
        ): TradeItemData {
            // 填充 imageList
            val images = imageDao.getImageByForeignId(tid.tradeId).blockingGet()  // 获取图片列表
            tid.imageList = images

            // 应收、预收、预付、应付类型填充回款金额
            if (tid.type == 1 ||
                    tid.type == 2 ||
                    tid.type == 5 ||
                    tid.type == 4) {
                // A null typeId is sent as an empty string. Back money is looked up only for types
                // 1, 2, 4 and 5, so other types keep whatever backMoney they already had.
                val backAmount = tradeDao.getTradeTotalBackMoney(
                    groupId,
                    tid.tradeId,
                    tid.type,
                    tid.typeId ?: ""
                )
                tid.backMoney = backAmount  // 设置回款金额
            }

            // 填充 inventoryRecordData（如果该交易有库存记录）
            val inventoryRecords = inventoryRecordDao.queryInventoryRecordByTradeId(groupId, tid.tradeId).blockingGet()

            // A trade without inventory records keeps its previous inventoryRecordData; it is not
            // set to an empty list.
            if (inventoryRecords.isNotEmpty()) {
                // 每条库存记录生成（商品名称, 数量+单位）
                val recordData = mutableListOf<Pair<String, String>>()

                inventoryRecords.forEach { record ->
                val commodity = commodityDao.queryForId(record.groupId, record.commodityId) ?: return@forEach  // 获取商品实体

                val unitName = commodityUnitDao.queryUnitNameById(commodity.unitId)

                // Each pair is the commodity name plus the formatted amount with the unit name
                // appended directly, with no separator.
                recordData.add(
                    Pair(
                        commodity.name,  // 商品名称
                        BkUtil.formatAmount(record.amount) + unitName  // 数量+单位
                    )
                )
            }
                tid.inventoryRecordData = recordData  // 设置填充过的库存记录数据
            }

            // 填充 traderName（如果有 traderId）
            if (!tid.traderId.isNullOrEmpty()) {
                // The !! is covered by the isNullOrEmpty check above.
                val traderName = traderDao.queryTraderNameById(tid.traderId!!)  // 获取交易者名称
                tid.traderName = traderName  // 设置交易者名称
            }

            return tid  // 返回填充完毕的 TradeItemData
        }
    }

    override fun initListeners() {
        // The subscription is bound to the scope from createScope. Each branch that changes the
        // shown data clears the adapter before reloading, so loadTradeList starts from an empty
        // list and pages from the period end.
        BkApp.eventBus.observeEvents()
            .`as`(createScope())
            .subscribe { event ->
            when (event) {
                is TradeEvent -> {
                    onTradeChanged(event)
                }
                is BookOpenedEvent -> {
                    val newBook = event.book
                    // Only a different book triggers a reload. initViews then keeps the current
                    // period, because endDate is already set, and restores that book's remembered
                    // money type.
                    if(!TextUtils.equals(mBook.bookId,newBook.bookId)){
                        mBook = event.book
                        mAdapter.clearAll()
                        initViews()
                    }
                }
                is TradeEditEvent -> {
                    mAdapter.clearAll()
                    refreshData()
                }
                is ProjectEvent -> {
                    mAdapter.clearAll()
                    refreshData()
                }
                is SyncDataEvent -> {
                    // State 1 closes the loading dialog and reloads everything; state 0 only
                    // closes the dialog; other values are ignored. These are the only
                    // dismissLoadingDialog calls for the dialog the cloud button opens.
                    when (event.syncState) {
                        1 -> {
                            (activity as BaseActivity).dismissLoadingDialog()
                            mAdapter.clearAll()
                            initViews()
                        }
                        0 -> {
                            (activity as BaseActivity).dismissLoadingDialog()
                        }
                    }
                }
                is BookEvent -> {
                    // Acts only for index 1 on the current book. It updates the name but does not
                    // reload data.
                    if (event.index == 1) {
                        if (event.book?.bookId == mBook.bookId) {
                            mBook = event.book!!
                            refreshBookName()
                        }
                    }
                }
                is LoginSuccessEvent -> {
                    visitorLoginLayout?.visibility = View.GONE
                }
            }
        }
    }

    override fun initViews() {
        // Runs on first load, after a book switch and after sync state 1. It sets the title and
        // money type, sets the period only if none exists yet, and then loads the data.
        refreshBookName()

        // The first visit to a book stores allMoneyType for it. Later visits restore the last
        // choice made in the popup.
        selectedMoneyType = moneyTypeMap.getOrPut(mBook.bookId){
            allMoneyType
        }
        moneyTypeView?.text = selectedMoneyType.typeName
        // The period is built once per fragment instance; later calls reuse endDate and startDate.
        if(endDate == null){
            val tempCalender = DateUtils.getZeroTimeCalendar()
            // Mode 1 gives December 31 of the year from getZeroTimeCalendar, labelled by year.
            // Mode 0 gives the 1st of its month, labelled year.month. Other values give a range
            // ending at that month, with its start read from SP_KEY_LAST_YEAR_MONTH_START.
            when(SPStaticUtils.getInt("SP_KEY_LAST_YEAR_MONTH_TYPE",0)){
                1 -> {
                    tempCalender.set(Calendar.MONTH,Calendar.DECEMBER)
                    tempCalender.set(Calendar.DATE,31)
                    endDate = tempCalender.time
                    dateView?.text = DateUtils.formatDateWithPattern(endDate!!,"yyyy年")
                }
                0 -> {
                    tempCalender.set(Calendar.DATE,1)
                    endDate = tempCalender.time
                    dateView?.text = DateUtils.formatDateWithPattern(endDate!!,"yyyy.MM")
                }
                else -> {
                    tempCalender.set(Calendar.DATE,1)
                    endDate = tempCalender.time
                    val startMonthStr = SPStaticUtils.getString("SP_KEY_LAST_YEAR_MONTH_START")
                    if(startMonthStr!=null){
                        startDate = DateUtils.parseMonth(startMonthStr)
                    }
                    // If no start month is stored, startDate stays null and the label is not set.
                    // endDate is still set, so queries are sent with a null start.
                    if(startDate!=null && endDate!=null){
                        val start = DateUtils.formatDateWithPattern(startDate!!,"yyyy.MM")
                        val end = DateUtils.formatDateWithPattern(endDate!!,"yyyy.MM")
                        dateView?.text = "$start-$end"
                    }
                }
            }
        }
        refreshData()
    }

    override fun onRootViewCreated(rootView: View) {
        val titleBar = rootView.findViewById<View>(R.id.title_bar)
        // Pads the title bar by the status bar height, so its content sits below the status bar.
        titleBar.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)

        val refreshLayout = rootView.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        // Pull-to-refresh syncs and reports the outcome to the layout. After 500 ms it checks for
        // trades waiting for verification.
        refreshLayout.setOnRefreshListener{
            VipRepository.syncData { success->
                refreshLayout.finishRefresh(success)
                BkApp.mainHandler.postDelayed({ checkHasTradeToBeVerify() }, 500)
            }
        }
        // Posted to run after the view is attached. Visitors cannot pull to refresh.
        rootView.post {
            refreshLayout.setEnableRefresh(!BkApp.currUser.userIsVisitor())
        }

        bookNameView = rootView.findViewById(R.id.book_name)
        val titleTextView = rootView.findViewById<TextView>(R.id.book_set_name)
        val backupsBtn = rootView.findViewById<ImageView>(R.id.cover)
        val moreBtn = rootView.findViewById<ImageView>(R.id.cover_mask)
        balanceView = rootView.findViewById(R.id.balance_money)
        incomeView = rootView.findViewById(R.id.income_money)
        expenseView = rootView.findViewById(R.id.expense_money)

        moneyTypeView = rootView.findViewById(R.id.money_type)
        dateView = rootView.findViewById(R.id.book_date)
        val monthPickerBtn = rootView.findViewById<ImageView>(R.id.sync_data)
        visitorLoginLayout = rootView.findViewById(R.id.visitor_login_layout)

        // The header is inflated once with no parent and reused. loadTypeTotalMoney removes it and
        // re-adds it on each reload, and showTypeSegment refills its views.
        headerView = LayoutInflater.from(requireContext())
            .inflate(R.layout.main_trade_list_header_layout, null)
        // The login prompt shows only for visitors, and not when SP_KEY_MODE_AD is true.
        visitorLoginLayout?.visibility = if (SPStaticUtils.getBoolean("SP_KEY_MODE_AD") || !BkApp.currUser.userIsVisitor()) View.GONE else View.VISIBLE

        mBookDataList= rootView.findViewById(R.id.book_data_list)
        mBookDataList.setLayoutManager(LinearLayoutManager(activity))
        mAdapter = TradeListAdapter()
        mBookDataList.setAdapter(mAdapter)
        mAdapter.disableLoadMoreIfNotFullPage(mBookDataList)
        mAdapter.setEmptyView(R.layout.empty_view2, mBookDataList)
        // Rows with null data are ignored. Types 0, 3 and 6 open TradeOneTimeDetailActivity. Types
        // 1, 2, 4 and 5, the types that get back money in fillTradeItemDetails, open
        // TradeMoreOneTimeDetailActivity. Any other type does nothing.
        mAdapter.setOnItemClickListener { _, _, position ->
            val itemData = mAdapter.getItem(position) as TradeListData<TradeItemData>?
                ?: return@setOnItemClickListener
            val data = itemData.data
            if (data == null) {
                return@setOnItemClickListener
            }

            when (data.type) {
                0, 3, 6 -> {
                    startActivity(
                        TradeOneTimeDetailActivity.createTradeIntent(data)
                    )
                }

                1, 2, 4, 5 -> {
                    startActivity(
                        TradeMoreOneTimeDetailActivity.newDetailIntent(data)
                    )
                }
            }
        }

        rootView.findViewById<View>(R.id.book_name).setOnClickListener(this)
        rootView.findViewById<View>(R.id.add_btn).setOnClickListener(this)
        rootView.findViewById<View>(R.id.money_type_layout).setOnClickListener(this)
        rootView.findViewById<View>(R.id.month_picker_btn).setOnClickListener(this)
        rootView.findViewById<View>(R.id.cloud_btn).setOnClickListener(this)
        rootView.findViewById<View>(R.id.search_bar_layout).setOnClickListener(this)
        rootView.findViewById<View>(R.id.backups_btn).setOnClickListener(this)
        rootView.findViewById<View>(R.id.wx_login).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.wx_login->{
                startActivity(Intent(requireContext(),LoginByWX::class.java))
            }
            R.id.book_name -> {
                (activity as MainActivity).openDrawer()
            }
            R.id.add_btn -> {
                // Members barred from bookkeeping get a tip instead of the entry screen.
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(requireActivity())
                } else {
                    startActivity(
                        TakeAccountActivity.createIntent(
                            mBook
                        )
                    )
                }
            }
            R.id.money_type_layout -> {
                showMoneyTypePopup(v)
            }
            R.id.month_picker_btn -> {
                showMonthPicker()
            }
            R.id.cloud_btn -> {
                // Visitors are asked to log in. Others get a loading dialog while the sync runs,
                // and pending verification is checked in the sync callback.
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(requireActivity())
                } else {
                    (activity as BaseActivity).showDialog("数据同步中，请稍后...")
                    val userId: String = BkApp.currUserId()
                    val groupId: String = BkApp.currGroupId()
                    VipRepository.syncData(userId ,groupId) {
                        checkHasTradeToBeVerify()
                    }
                    SyncTracker.track()
                }
            }
            R.id.search_bar_layout->{
                startActivity(Intent(requireContext(), SearchActivity::class.java))
            }
            R.id.backups_btn -> {
                startActivity(Intent(requireContext(), DayTradeListActivity::class.java))
            }
        }
    }

    @SuppressLint("AutoDispose")
    private fun checkHasTradeToBeVerify() {
        // Admins query verify state 1 and everyone else state 3. A non-empty result shows the
        // verification dialog; a failure shows a toast and logs the error.
        BkDb.getInstance().tradeDao()
            .getTradeDataByVerifyState(
                BkApp.currGroupId(),
                if (!BkApp.isAdmin()) 3 else 1
            )
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ tradeIdList ->
                if (tradeIdList.isNotEmpty()) {
                    BkUtil.showTradeToBeVerifyDialog(requireActivity())
                }
            }, { throwable ->
                showFragmentToast("读取失败")
                LogUtils.e("checkHasTradeTobeVerify failed->", throwable)
            })
    }

    private fun refreshBookName() {
        loadBookName()
    }

    @SuppressLint("CheckResult", "AutoDispose")
    private fun loadBookName() {
        // Sets the title from mBook only after the book-set query succeeds. On failure a toast is
        // shown and the old title stays.
        BkDb.getInstance().bookSetDao()
            .queryAllBookSet(BkApp.currGroupId())
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ _ ->
                bookNameView?.text = mBook.name
            }, { throwable ->
                showFragmentToast("读取失败")
                LogUtils.e("initBookName fialed->", throwable)
            })
    }

    private fun refreshData() {
        // The two loads run independently. The trade list is loaded from the success path of
        // loadTypeTotalMoney, so it follows the header rebuild and does not load if that query
        // fails.
        loadTotalMoney()
        loadTypeTotalMoney()
    }

    @SuppressLint("CheckResult", "AutoDispose")
    private fun loadTotalMoney() {
        // endDate!! requires initViews or a picker listener to have set the period.
        BkDb.getInstance().tradeDao()
            .getYearMonthTradeTotalMoney(
                BkApp.currGroupId(),
                mBook.bookId,
                endDate!!,
                selectedMoneyType,
                startDate)
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ result ->
                val income = result.first
                val expense = result.second
                incomeView!!.text = BkUtil.formatMoney(income)
                // The expense view shows the negated value while the balance subtracts it. If
                // income comes back as 500 and expense as 200, the expense view gets
                // formatMoney(-200) and the balance gets formatMoney(300).
                expenseView!!.text = BkUtil.formatMoney(-expense)
                val balance = income - expense
                balanceView!!.text = BkUtil.formatMoney(balance)
            }, { throwable ->
                showFragmentToast("读取失败")
                LogUtils.e("loadTotalMoneyData failed->", throwable)
            })
    }

    @SuppressLint("CheckResult", "AutoDispose")
    private fun loadTradeList(before: String? = null) {
        // Re-registers the load-more listener on every call. The listener passes no cursor, so
        // each further page of 7 rows starts from the date of the last loaded row.
        mAdapter.setOnLoadMoreListener({
            loadTradeList()
        }, mBookDataList)

        //查询分页
        val pageSize = 7
        val groupId: String = BkApp.currGroupId()


        val currentList = mAdapter.data
        // Paging uses before, else the date of the last loaded item, as the cursor, not an offset.
        // The cursor is null when the list is empty or that item carries no data.
        var lastDate: String? = before ?: if (currentList.isNotEmpty()) {
            val lastItem = currentList[currentList.size - 1]
            (lastItem.data as TradeItemData?)?.date
        } else {
            null
        }
        // No cursor means the first page, so the start point is placed just past the end of the
        // period.
        if (lastDate == null) {
            //没有上一页的日期，从所选时间段的末尾开始查
            var currDate = DateUtils.getZeroTimeCalendar()
            currDate.time = endDate
            val tempCalender = DateUtils.getZeroTimeCalendar()
            // Year mode, current year: start from the day after today, so today's trades count.
            // Past year: start from January 1 of the next year, so December 31 becomes January 1
            // of the following year.
            when(SPStaticUtils.getInt("SP_KEY_LAST_YEAR_MONTH_TYPE",0)){
                1 -> {
                    if(currDate[Calendar.YEAR]==tempCalender[Calendar.YEAR]){
                        currDate = DateUtils.getZeroTimeCalendar()
                        currDate.add(Calendar.DATE,1)//如果是当年年份就算到今天
                    } else {
                        currDate.add(Calendar.YEAR,1)
                        currDate.set(Calendar.MONTH,Calendar.JANUARY)
                        currDate.set(Calendar.DATE,1)
                    }
                }
                // Month and range mode start from endDate, the 1st of the last month. In the
                // current month they start from the day after today; otherwise from the 1st of the
                // next month, so the 1st of March becomes the 1st of April.
                0, 2 -> {
                    if(currDate[Calendar.YEAR]==tempCalender[Calendar.YEAR] &&
                        currDate[Calendar.MONTH]==tempCalender[Calendar.MONTH]){
                        currDate = DateUtils.getZeroTimeCalendar()
                        currDate.add(Calendar.DATE,1)//如果是当年月份就算到今天
                    } else {
                        currDate.add(Calendar.MONTH,1)
                    }
                }
            }
            lastDate = DateUtils.formatDate(currDate.time)
        }

        // The DAOs are fetched once here and captured by the map step, which calls
        // fillTradeItemDetails for each row that passes the filter.
        val tradeDao = BkDb.getInstance().tradeDao()
        val imageDao = BkDb.getInstance().imageDao()
        val inventoryRecordDao = BkDb.getInstance().inventoryRecordDao()
        val commodityDao = BkDb.getInstance().commodityDao()
        val traderDao = BkDb.getInstance().traderDao()
        val commodityUnitDao = BkDb.getInstance().commodityUnitDao()
        // The oldest date of the page the query returns, before the member filter below.
        var pageEndDate: String? = null

        tradeDao
            .getYearMonthTradeList(
                groupId,
                mBook.bookId,
                endDate!!,
                selectedMoneyType,
                pageSize,
                lastDate,
                startDate
            )
            .doOnSuccess { pageEndDate = it.lastOrNull()?.date }
            .toFlowable()
            .flatMap { tradeData ->
                Flowable.fromIterable(tradeData)
            }
            .filter { tradeData ->
                if(!BkApp.isAdmin() && !BkApp.canQueryOtherMemberTrade()){
                    // Non-admins without permission to view other members' trades see only their
                    // own. The filter runs after the page query, so a page can come back shorter
                    // than pageSize, or empty. An emptied page loads the next one below.
                    tradeData.userId == BkApp.currUserId()
                }else{
                    true
                }
            }
            .map { tradeData ->
                fillTradeItemDetails(
                    imageDao,
                    tradeDao,
                    groupId,
                    inventoryRecordDao,
                    traderDao,
                    commodityDao,
                    commodityUnitDao,
                    tradeData
                )
            }
            .toList()
            .applySingleSchedulers()
            .`as`(createScope())
            .subscribe({ tradeList ->
                mAdapter.setGroupedData(tradeList)
                // The decoration is rebuilt after every page so its spacing covers the rows just
                // added.
                initItemDecoration()
                // A page the member filter emptied loads the next one from its oldest date. An
                // empty page ends load-more; otherwise more can still be requested.
                val nextDate = pageEndDate
                if (tradeList.isEmpty() && nextDate != null) return@subscribe loadTradeList(nextDate)
                if(tradeList.isEmpty()){
                    mAdapter.loadMoreEnd(true)
                } else {
                    mAdapter.loadMoreComplete()
                }
            }, { throwable ->
                showFragmentToast("读取失败")
                LogUtils.e("loadTradeData failed->", throwable)
            })
    }

    @SuppressLint("CheckResult", "AutoDispose")
    private fun loadTypeTotalMoney(){
        // Totals for types 1, 2, 4 and 5 in the period replace totalTypeMoneyList. The header is
        // removed and re-added only if some type has a positive total.
        BkDb.getInstance().tradeDao().getTotalTypeMoneyInBook(
            BkApp.currGroupId(),
            mBook.bookId,
            selectedTypeIds,
            endDate!!,
            startDate
        ).applySingleSchedulers()
        .`as`(createScope())
        .subscribe({ result ->
            totalTypeMoneyList.clear()
            totalTypeMoneyList.addAll(result)
            val hasType = updateTypeTotalState()
            mAdapter.removeAllHeaderView()
            if (hasType) {
                headerView?.let {
                    mAdapter.addHeaderView(
                    it
                )
                }
            }
            // Called only here, on success and after the header is settled, so headerLayoutCount
            // is final before rows arrive and the decoration offsets them correctly.
            loadTradeList()
        },{ throwable ->
            showFragmentToast("读取失败")
            LogUtils.e("loadTypeTotalMoneyData failed->", throwable)
        })
    }

    /**
     * Unless position is 2, moves the period to the month or year of the changed trade's date. In
     * range mode the period is left as it is. When position is not 2, event.trade and its date
     * must be non-null or the !! throws.
     */
    private fun onTradeChanged(event: TradeEvent ) {
        if (event.position != 2) {
            val date = DateUtils.parseDate(event.trade?.date!!)
            val calendar = DateUtils.getZeroTimeCalendar()
            calendar.time = date
            when(SPStaticUtils.getInt("SP_KEY_LAST_YEAR_MONTH_TYPE",0)){
                1 -> {
                    calendar.set(Calendar.MONTH,Calendar.DECEMBER)
                    calendar.set(Calendar.DATE,31)
                    endDate = calendar.time
                    dateView!!.text = DateUtils.formatDateWithPattern(endDate!!,"yyyy年")
                }
                0 -> {
                    calendar.set(Calendar.DATE,1)
                    endDate = calendar.time
                    dateView!!.text = DateUtils.formatDateWithPattern(endDate!!,"yyyy.MM")
                }
            }

        }
        mAdapter.clearAll()
        refreshData()
    }

    /**
     * A type counts only if its total is above zero, so zero or negative totals add no tab.
     * Returns whether any of the four qualifies, and builds the tabs when one does.
     */
    private fun updateTypeTotalState(): Boolean {
        var hasType1 = false
        var hasType2 = false
        var hasType4 = false
        var hasType5 = false
        for (totalTypeMoney in totalTypeMoneyList) {
            when (totalTypeMoney.type) {
                1 -> {
                    if (totalTypeMoney.money > 0) {
                        hasType1 = true
                    }
                }
                2 -> {
                    if (totalTypeMoney.money > 0) {
                        hasType2 = true
                    }
                }
                4 -> {
                    if (totalTypeMoney.money > 0) {
                        hasType4 = true
                    }
                }
                5 -> {
                    if (totalTypeMoney.money > 0) {
                        hasType5 = true
                    }
                }
            }
        }
        val has = (hasType1 || hasType2 || hasType4 || hasType5)
        if (has) {
            showTypeSegment(hasType1, hasType2, hasType4, hasType5)
        }
        return has
    }

    private fun showTypeSegment(hasType1: Boolean, hasType2: Boolean, hasType4: Boolean, hasType5: Boolean) {
        val rpYearLayout = headerView?.findViewById<QMUITabSegment>(R.id.rp_year_layout)
        // Set on every call, before the null check, replacing the previous listener. It opens the
        // unfinished list for the selected tab's type with the start and end strings from
        // getDateRange.
        headerView?.findViewById<View>(R.id.rp_detail_layout)?.setOnClickListener(View.OnClickListener {
            val moneyType: Int = getMoneyTypeFromTab(rpYearLayout!!, rpYearLayout.selectedIndex)
            startActivity(
                RPTradeUnFinishActivity.createBookIntent(mBook.bookId, moneyType, getDateRange()[0], getDateRange()[1])
            )
        })

        if (rpYearLayout == null) {
            return
        }
        // Tabs are rebuilt in the order receivable (1), payable (4), advance received (2),
        // prepayment (5). This is not id order, so tab indexes are mapped back through
        // getMoneyTypeFromTab.
        rpYearLayout.reset()
        if (hasType1) {
            val receivable = QMUITabSegment.Tab("应收款")
            rpYearLayout.addTab(receivable)
        }
        if (hasType4) {
            val payable = QMUITabSegment.Tab("应付款")
            rpYearLayout.addTab(payable)
        }
        if (hasType2) {
            val preReceived = QMUITabSegment.Tab("预收款")
            rpYearLayout.addTab(preReceived)
        }
        if (hasType5) {
            val prePayment = QMUITabSegment.Tab("预付款")
            rpYearLayout.addTab(prePayment)
        }

        val textSize = R.dimen.qmui_tab_text_size

        @ColorInt val selectColor =
            ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_selected_alt else R.color.tab_selected)
        @ColorInt val unSelectColor =
            ColorUtils.getColor(if (BkUtil.isDarkMode()) R.color.tab_normal_alt else R.color.tab_normal)
        rpYearLayout.setDefaultSelectedColor(selectColor)
        rpYearLayout.setDefaultNormalColor(unSelectColor)
        rpYearLayout.setTabTextSize(rpYearLayout.getResources().getDimension(textSize).toInt())
        val selectedBlueIndicatorDrawable =
            rpYearLayout.getContext().getResources().getDrawable(R.drawable.qmui_tabbar_top_line_blue)
        rpYearLayout.setIndicatorDrawable(selectedBlueIndicatorDrawable)
        // 绑定事件监听器
        if (listenedTabSegment !== rpYearLayout) rpYearLayout.addOnTabSelectedListener(object : OnTabSelectedListener {
            @SuppressLint("SetTextI18n")
            override fun onTabSelected(i: Int) {
                val moneyType: Int = getMoneyTypeFromTab(rpYearLayout, i)
                val totalMoney = findTotalMoney(totalTypeMoneyList, moneyType)
                if (totalMoney != null) {
                    val money = BkUtil.formatMoney(totalMoney.first)
                    val backMoney = BkUtil.formatMoney(totalMoney.second)
                    // Remaining is total minus back money; a total of 1000 with 400 back shows
                    // 600.
                    val remainMoney = BkUtil.formatMoney(totalMoney.first - totalMoney.second)

                    val progressType: Int
                    val remainText: String
                    // Types 1 and 2 pass colour type 0 and types 4 and 5 pass colour type 1. Any
                    // other type returns and leaves the header unchanged.
                    when (moneyType) {
                        1 -> {
                            progressType = 0
                            remainText = "剩余应收款："
                        }
                        2 -> {
                            progressType = 0
                            remainText = "剩余预收款："
                        }
                        4 -> {
                            progressType = 1
                            remainText = "剩余应付款："
                        }
                        5 -> {
                            progressType = 1
                            remainText = "剩余预付款："
                        }
                        else -> return
                    }
                    updateProgress(totalMoney, progressType)
                    val text = headerView?.findViewById<TextView>(R.id.balance_money)
                    text?.text = "$remainText$remainMoney"
                    val total: TextView? = headerView?.findViewById(R.id.total_rp)
                    total?.text = "总款：$money"
                    val backTotal: TextView? = headerView?.findViewById(R.id.total_back_rp)
                    backTotal?.text = "已入账：$backMoney"
                }
            }

        })
        // Recording the segment makes the check above skip adding a second listener on later
        // refreshes. The single listener reads totalTypeMoneyList when a tab is picked, so it
        // serves every reload.
        listenedTabSegment = rpYearLayout
        // Selects the first added tab each time, so the shown type resets to it after every
        // reload.
        rpYearLayout.selectTab(0)
        rpYearLayout.notifyDataChanged()
    }

    @SuppressLint("SetTextI18n")
    private fun updateProgress(yearTotal: Pair<Double?, Double?>, progressType: Int) {
        val progressBar: CircleProgressBar? =
            headerView?.findViewById<CircleProgressBar>(R.id.yearProgress)
        progressBar?.setColor(BkUtil.getTradeTypeColor(progressType))

        val a: Double = yearTotal.second!!
        val b: Double = yearTotal.first!!
        val result = a / b * 100

        progressBar?.setProgress(
            BkUtil.keepDecimalPlaces(1, result).toFloat()
        )


        val progressText: TextView? = headerView?.findViewById(R.id.progress_text)
        if (progressBar == null) {
            progressText?.text = "0%"
        } else {
            progressText?.text = progressBar.getProgress().toString() + "%"
        }
    }

    /**
     * Builds a new popup on every click, listing getMoneyTypes with the current choice marked.
     */
    private fun showMoneyTypePopup(anchorView: View) {
        // 创建 PopupWindow 的内容视图
        val inflater = LayoutInflater.from(activity)
        val popupView = inflater.inflate(R.layout.popup_money_types, null)

        // 设置 RecyclerView
        val recyclerView = popupView.findViewById<RecyclerView>(R.id.popup_recycler_view)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        val moneyTypes: List<MoneyType> = getMoneyTypes()
        // 创建适配器并设置数据
        val adapter = MoneyTypeListAdapter(R.layout.item_money_type2, moneyTypes)
        recyclerView.setAdapter(adapter)

        adapter.setSelectedType(selectedMoneyType)

        // 设置列表项之间的间隔
        val itemDecoration = SpacingItemDecoration()
        itemDecoration.setDefaults()
        recyclerView.addItemDecoration(itemDecoration)

        // 创建 PopupWindow 并设置其宽高
        // 动态调整高度
        val popupHeight: Int
        // More than six entries get a fixed 255dp height so the list scrolls inside it; six or
        // fewer wrap their content.
        if (adapter.getItemCount() > 6) {
            // 超过六个item，窗口的高度设置为固定值
            popupHeight = SizeUtils.dp2px(255f)
        } else {
            // 少于或等于六个item，窗口的高度设置为 WRAP_CONTENT
            popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        val popupWindow = PopupWindow(
            popupView,
            SizeUtils.dp2px(120f), popupHeight, true
        )

        // 设置背景和阴影

        @ColorInt val color: Int =
            resources.getColor(R.color.qmui_config_color_gray_8)
        val radius = SizeUtils.dp2px(15f)
        val offsetX = SizeUtils.dp2px(9f)
        val shadowAlpha = 0.25f
        val shapeDirection = 3


        val drawable = PopupBackgroundDrawable(
            color,
            radius,
            offsetX,
            shadowAlpha,
            Gravity.TOP,
            shapeDirection,
            8F
        )


        val shadowOffset = SizeUtils.dp2px(16f) // 阴影偏移量
        drawable.setOffset(
            shadowOffset
        )
        popupView.setBackground(drawable)

        // 设置点击事件，当选择某个类型时更新布局
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // Choosing a different type saves it for this book, clears the list and reloads.
            // Choosing the current one only closes the popup.
            if(item!=null && selectedMoneyType != item){
                selectedMoneyType = item
                moneyTypeView?.text = selectedMoneyType.typeName
                moneyTypeMap[mBook.bookId] = selectedMoneyType
                mAdapter.clearAll()
                refreshData()
            }
            //关闭弹窗
            popupWindow.dismiss()
        }

        // 设置 PopupWindow 的其他属性
        popupWindow.setTouchable(true)
        popupWindow.setOutsideTouchable(true)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // 背景透明

        // 调暗背景
        BkUtil.setBackgroundAlpha(activity,0.7f)


        val dy = SizeUtils.dp2px(1f)


        // 显示 PopupWindow
        popupWindow.showAsDropDown(anchorView, 0, dy)

        // 在弹出窗口被关闭时，恢复背景亮度
        popupWindow.setOnDismissListener(PopupWindow.OnDismissListener {
            // Restores full opacity and clears FLAG_DIM_BEHIND on any dismissal, undoing the 0.7
            // dim applied before the popup showed.
            BkUtil.setBackgroundAlpha(activity,1f)
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        })
    }

    private fun getMoneyTypes(): List<MoneyType> {

        // The list order sets the popup rows. The income and expense entries both carry id 0 and
        // differ only by name.
        return listOf(
            allMoneyType,
            MoneyType(0, "收入"),
            MoneyType(0, "支出"),
            MoneyType(1, "应收款"),
            MoneyType(4, "应付款"),
            MoneyType(2, "预收款"),
            MoneyType(5, "预付款")
        )
    }


    private fun showMonthPicker() {
        // The dialog and its three listeners are created once and reused. The listeners read
        // startDate and endDate when they fire, not when they are created.
        if (monthPickerDialog == null) {
            // 初始化日期选择对话框
            monthPickerDialog = DateRangeDialog()
            monthPickerDialog?.setMonthListener(object: DateRangeDialog.YearMonthListener{
                override fun onYearMonthSelected(year: Int, month: Int) {

                    // A picked year and month whose time equals endDate skips the reload.
                    // Otherwise the period becomes the 1st of the picked month, and startDate is
                    // cleared.
                    val tempCalender = DateUtils.getZeroTimeCalendar()
                    tempCalender[Calendar.YEAR] = year
                    tempCalender[Calendar.MONTH] = month
                    val otherCalender = DateUtils.getZeroTimeCalendar()
                    otherCalender.time = endDate
                    if(tempCalender.time == otherCalender.time){
                        return
                    }
                    tempCalender.set(Calendar.MONTH,month)
                    tempCalender.set(Calendar.DATE,1)
                    startDate = null
                    endDate = tempCalender.time
                    dateView?.let {
                        it.text = DateUtils.formatDateWithPattern(endDate!!,"yyyy.MM")
                    }
                    mAdapter.clearAll()
                    refreshData()
                }

            })
            monthPickerDialog?.setYearListener(object :   DateRangeDialog.YearListener{
                override fun onYearSelected(year: Int) {
                    // A picked year becomes December 31 of that year, the form endDate takes in
                    // year mode. Picking the current year again does nothing.
                    val tempCalender = DateUtils.getZeroTimeCalendar()
                    tempCalender[Calendar.YEAR] = year
                    tempCalender.set(Calendar.MONTH,Calendar.DECEMBER)
                    tempCalender.set(Calendar.DATE,31)
                    val otherCalender = DateUtils.getZeroTimeCalendar()
                    otherCalender.time = endDate
                    if(tempCalender.time == otherCalender.time){
                        return
                    }
                    startDate = null
                    endDate = tempCalender.time
                    dateView?.let {
                        it.text = DateUtils.formatDateWithPattern(endDate!!,"yyyy年")
                    }
                    mAdapter.clearAll()
                    refreshData()
                }

            })
            monthPickerDialog?.setRangeListener(object :   DateRangeDialog.DateRangeListener{
                @SuppressLint("SetTextI18n")
                override fun onRangeSelected(startMonth: Date, endMonth: Date) {

                    // Skips the reload only when both ends match the current range; otherwise both
                    // ends are stored as the dialog gives them.
                    if(startDate!=null && startDate==startMonth && endDate!=null && endDate==endMonth){
                        return
                    }
                    startDate = startMonth
                    endDate = endMonth
                    val start = DateUtils.formatDateWithPattern(startMonth,"yyyy.MM")
                    val end = DateUtils.formatDateWithPattern(endMonth,"yyyy.MM")
                    dateView?.text = "$start-$end"
                    mAdapter.clearAll()
                    refreshData()
                }

            })
        }

        // 更新日期选择对话框的默认日期
        val tempCalender = DateUtils.getZeroTimeCalendar()
        // Presets the dialog from the current period by mode. Month mode uses endDate's year and
        // month. Year mode uses January to December of endDate's year. Range mode uses the stored
        // range and restores startDate from SP_KEY_LAST_YEAR_MONTH_START when it is null.
        tempCalender.time = endDate?: Date()
        val type = SPStaticUtils.getInt("SP_KEY_LAST_YEAR_MONTH_TYPE",0)
        when (type) {
            0 -> {
                monthPickerDialog!!.setDefaultYearMonth(tempCalender[Calendar.YEAR], tempCalender[Calendar.MONTH])
                monthPickerDialog!!.setSelectedYear(tempCalender[Calendar.YEAR])
                monthPickerDialog!!.setDateRange(tempCalender.getTime(),tempCalender.getTime())

            }
            1 -> {
                monthPickerDialog!!.setSelectedYear(tempCalender[Calendar.YEAR])
                tempCalender.set(Calendar.MONTH,Calendar.JANUARY)
                monthPickerDialog!!.setDefaultYearMonth(tempCalender[Calendar.YEAR],tempCalender[Calendar.MONTH])

                tempCalender.set(Calendar.MONTH,Calendar.JANUARY)
                val startYear: Date = tempCalender.time
                tempCalender.set(Calendar.MONTH,Calendar.DECEMBER)
                val endYear: Date = tempCalender.time
                monthPickerDialog!!.setDateRange(startYear,endYear)
            }
            else -> {
                if(startDate==null){
                    val startMonthStr = SPStaticUtils.getString("SP_KEY_LAST_YEAR_MONTH_START")
                    if(startMonthStr!=null){
                        startDate = DateUtils.parseMonth(startMonthStr)
                    }
                }
                if(startDate!=null && endDate!=null){
                    monthPickerDialog!!.setDateRange(startDate!!,endDate!!)
                }
                tempCalender.time = startDate?: Date()
                monthPickerDialog!!.setSelectedYear(tempCalender[Calendar.YEAR])
                monthPickerDialog!!.setDefaultYearMonth(tempCalender[Calendar.YEAR], tempCalender[Calendar.MONTH])
            }
        }

        val bundle = Bundle();
        // SHOW_TYPE passes the current mode to the dialog, and the arguments are replaced before
        // each show. Without an attached activity the method returns before showing.
        bundle.putInt("SHOW_TYPE", type)
        monthPickerDialog?.arguments = bundle

        // 显示对话框
        val manager = activity?.supportFragmentManager?:return
        monthPickerDialog?.show(manager, "MonthPickerDialog")
    }

    /**
     * Returns the total and back money of the first entry with the given type, or null if none
     * matches.
     */
    private fun findTotalMoney(
        totalTypeMoneyList: List<TotalTypeMoney>,
        moneyType: Int
    ): Pair<Double, Double>? {
        for (totalTypeMoney in totalTypeMoneyList) {
            if (totalTypeMoney.type == moneyType) {
                return Pair(totalTypeMoney.money, totalTypeMoney.backMoney)
            }
        }
        return null
    }

    /**
     * Returns the start and end of the period as formatDate strings. Month mode runs from the 1st
     * to the last day of endDate's month; March 1 plus one month minus one day gives March 31.
     * Year mode runs from January 1 to December 31. Range mode runs from the 1st of startDate's
     * month to the last day of endDate's month. A null date falls back to the current time.
     */
    private fun getDateRange(): Array<String> {
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = endDate ?: Date()

        var startYearMonthStr: String
        var endYearMonthStr: String

        val type = SPStaticUtils.getInt("SP_KEY_LAST_YEAR_MONTH_TYPE",0)
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        when (type) {
            0 -> {
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DATE] = 1
                startYearMonthStr = DateUtils.formatDate(calendar.time)
                calendar.add(Calendar.MONTH, 1)
                calendar.add(Calendar.DATE, -1)
                endYearMonthStr = DateUtils.formatDate(calendar.time)
            }
            1 -> {
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = Calendar.JANUARY
                calendar[Calendar.DATE] = 1
                startYearMonthStr = DateUtils.formatDate(calendar.time)
                calendar[Calendar.MONTH] = Calendar.DECEMBER
                calendar[Calendar.DATE] = 31
                endYearMonthStr = DateUtils.formatDate(calendar.time)
            }
            else ->{
                calendar.time = startDate?: Date()
                calendar[Calendar.DATE] = 1
                startYearMonthStr = DateUtils.formatDate(calendar.time)
                calendar.time = endDate?: Date()
                calendar[Calendar.DATE] = 1
                calendar.add(Calendar.MONTH, 1)
                calendar.add(Calendar.DATE, -1)
                endYearMonthStr = DateUtils.formatDate(calendar.time)
            }
        }

        return arrayOf<String>(startYearMonthStr, endYearMonthStr)
    }

    /**
     * Maps tab text back to its type id; any text other than the first three labels gives 5.
     */
    private fun getMoneyTypeFromTab(tabLayout: QMUITabSegment, index: Int): Int {
        val v = tabLayout.getTab(index).getText()
        return if (v == "应收款") {
            1
        } else if (v == "应付款") {
            4
        } else if (v == "预收款") {
            2
        } else {
            5
        }
    }
    /**
     * Replaces the previous decoration so repeated page loads do not stack their spacing.
     */
    private fun initItemDecoration(){
        // 如果有旧的，移除旧的
        if(itemDecoration!=null){
            mBookDataList.removeItemDecoration(itemDecoration!!)
            itemDecoration = null
        }
        // 在 itemType 为 2 的项之后留出间距
        itemDecoration = object: RecyclerView.ItemDecoration(){
            // Read from mAdapter.data when the decoration is built, which happens after each page
            // loads.
            private val dataList:List<TradeListData<TradeItemData>> = mAdapter.data as List<TradeListData<TradeItemData>>
            private val divider = ColorDrawable(Color.TRANSPARENT)
            private val dividerHeight = SizeUtils.dp2px(12f)

            override fun getItemOffsets(outRect: Rect,
                           view: View,
                           parent: RecyclerView,
                           state: RecyclerView.State) {
                super.getItemOffsets(
                    outRect,
                    view,
                    parent,
                    state
                )
                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                val position = layoutParams.viewAdapterPosition
                // Adapter positions include header views, so subtracting headerLayoutCount gives
                // the data index. With one header, adapter position 3 is data index 2 and checks
                // dataList[1].
                val adjustPosition = position - mAdapter.headerLayoutCount

                if(adjustPosition>-1){
                    if(adjustPosition==0){
                        outRect.set(0, 0,0, 0)
                    } else {
                        // A row right after an itemType 2 row gets a 12dp top gap. The first data
                        // row and header views get none.
                        if(dataList[adjustPosition-1].getItemType()==2){
                            val top = dividerHeight
                            val bottom = 0
                            outRect.set(0, top,0, bottom)
                        } else {
                            outRect.set(0, 0,0, 0)
                        }
                    }
                }
            }

            override fun onDraw(c: Canvas,
                           parent: RecyclerView,
                           state: RecyclerView.State) {
                val left = parent.paddingLeft
                val right = parent.width - parent.paddingRight

                for (index in 0 until dataList.size) {
                    val data = dataList[index]
                    if(data.getItemType()!=2){
                        continue
                    }
                    val child = parent.getChildAt(index) ?: return
                    val layoutParams = child.layoutParams as RecyclerView.LayoutParams
                    val top = child.bottom + layoutParams.bottomMargin
                    val bottom = top + dividerHeight
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(c)
                }
            }
        }
        mBookDataList.addItemDecoration(itemDecoration!!)
    }
}
