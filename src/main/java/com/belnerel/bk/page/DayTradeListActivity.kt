/*
 * Shows a month calendar and the trades of one chosen day for the current group and book set, and
 * marks the days of that month that have trades. Both loaders first query the books of the current
 * book set and pass their ids to a trade query. They run on create, again on every TradeEvent from
 * the app event bus, and again when a calendar day is selected. Results arrive through
 * applySingleSchedulers and end with autoDisposeScope. Tapping a trade opens one of two detail
 * pages, chosen by its type.
 */
package com.belnerel.bk.page

import io.reactivex.Flowable
import android.os.Bundle
import android.text.TextUtils
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.event.TradeEvent
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.DayTradeListAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import decoration.SpacingItemDecoration
import kotlinx.android.synthetic.main.activity_day_trade_list.*
import java.util.Date
import java.util.HashMap
import java.util.ArrayList

class DayTradeListActivity : BaseActivity() {
	/**
	 * Day whose trades are listed; the event-bus reload reads it, so it must track the last
	 * calendar selection.
	 */
	private var selectedDate: Date = DateUtils.getDayZeroDate()
	private var adapter: DayTradeListAdapter? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_day_trade_list)

		initViews()
		loadTrades(selectedDate)
		loadCalendarSchemes(selectedDate)
		registerEventBus()
	}

	private fun registerEventBus() {
		// Events other than TradeEvent are ignored, and the subscription ends with the activity's
		// auto-dispose scope.
		BkApp.eventBus.observeEvents().`as`(autoDisposeScope())
			.subscribe {
				if (it is TradeEvent) {
					loadTrades(selectedDate)
					loadCalendarSchemes(selectedDate)
				}
			}
	}

	private fun initViews() {
		setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
		// The first title comes from Date(), not from selectedDate.
		ToolbarHelper.setTitleText(DateUtils.formatDateWithPattern(Date(), "yyyy年MM月"))
		adapter = DayTradeListAdapter(R.layout.item_day_trade_list)
		day_trade_list.adapter = adapter
		day_trade_list.setHasFixedSize(true)
		val itemDecoration =
			SpacingItemDecoration(LinearLayoutManager.VERTICAL)
		itemDecoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
		day_trade_list.addItemDecoration(itemDecoration)
		// set empty view
		adapter?.setEmptyView(R.layout.inflate_empty_view, day_trade_list)
		calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
			override fun onCalendarOutOfRange(calendar: Calendar) {
			}

			override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
				val year = calendar.year
				// The calendar view's month is 1-based, while java.util.Calendar.MONTH is 0-based,
				// so a month that arrives as 3 is set as 2.
				val month = calendar.month - 1
				val day = calendar.day
				val t = DateUtils.getZeroTimeCalendar().apply {
					set(java.util.Calendar.YEAR, year)
					set(java.util.Calendar.MONTH, month)
					set(java.util.Calendar.DAY_OF_MONTH, day)
				}
				setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
				ToolbarHelper.setTitleText(DateUtils.formatDateWithPattern(t.time, "yyyy年MM月"))
				loadTrades(t.time)
				loadCalendarSchemes(t.time)
				// Both loads get t.time directly; selectedDate is stored afterwards so later
				// TradeEvent reloads use this day.
				selectedDate = t.time
			}
		})
		adapter?.setOnItemClickListener { _, _, position ->
			val tradeItemData = adapter?.getItem(position) ?: return@setOnItemClickListener
			// the trade type decides which detail page is opened
			when (tradeItemData.type) {
				// Types 0, 3 and 6 open the one-time detail page.
				0, 3, 6 -> {
					startActivity(
						TradeOneTimeDetailActivity.createTradeIntent(
							tradeItemData
						)
					)
				}
				// Types 1, 2, 4 and 5 open the multi-time page; any other type opens nothing.
				1, 2, 4, 5 -> {
					startActivity(
						TradeMoreOneTimeDetailActivity.newDetailIntent(
							tradeItemData
						)
					)
				}
			}
		}
	}

	private fun loadCalendarSchemes(selectedDate: Date) {
		// The range covers the whole month of selectedDate: day 1, then one month forward and one
		// day back gives the last day, so a day in February of a leap year yields day 1 through
		// day 29.
		val calendar = DateUtils.getZeroTimeCalendar().apply {
			time = selectedDate
			set(java.util.Calendar.DAY_OF_MONTH, 1)
		}
		val startTime = DateUtils.formatDate(calendar.time)
		calendar.add(java.util.Calendar.MONTH, 1)
		calendar.add(java.util.Calendar.DATE, -1)
		val endTime = DateUtils.formatDate(calendar.time)
		val groupId = BkApp.currGroupId()
		val currBookSetId = BkApp.currUser.userExtra.currBookSetId

		BkDb.instance.bookDao().queryAllBookInBookSet(groupId, currBookSetId)
			.flatMap { books: List<Book> ->
				val bookIds = ArrayList<String>()
				for (book in books) {
					bookIds.add(book.bookId)
				}
				BkDb.instance.tradeDao().getMonthTradeDate(groupId, bookIds, startTime, endTime)
			}
			.applySingleSchedulers()
			.`as`(autoDisposeScope())
			.subscribe ({ tradeDays ->
				val map: MutableMap<String, Calendar> = HashMap()
				val schemeColor = ColorUtils.getColor(R.color.appColor1)
				for (tradeDate in tradeDays) {
					// The range calendar is reused to parse each trade date, since start and end
					// are already formatted.
					val curCalendar =
						calendar.apply { time = DateUtils.parseDate(tradeDate) }
					val schemeException =
						createScheme(
							curCalendar.get(java.util.Calendar.YEAR),
							curCalendar.get(java.util.Calendar.MONTH) + 1,
							curCalendar.get(java.util.Calendar.DATE),
							schemeColor,
							""
						)
					// Keys come from the scheme's toString, so a day listed twice ends up as one
					// entry.
					map[schemeException.toString()] = schemeException
				}
				// Old marks are cleared first, so days from another month or from removed trades
				// lose their mark.
				calendarView.clearSchemeDate()
				calendarView.setSchemeDate(map)
			}, {
				LogUtils.e(
					"loadCalSchemeData failed->",
					it
				)
			})
	}

	private fun loadTrades(selectedDate: Date) {
		val groupId = BkApp.currGroupId()
		val currBookSetId = BkApp.currUser.userExtra.currBookSetId
		val bookDao = BkDb.instance.bookDao()
		val tradeDao = BkDb.instance.tradeDao()
		val imageDao = BkDb.instance.imageDao()
		val inventoryRecordDao = BkDb.instance.inventoryRecordDao()
		val commodityDao = BkDb.instance.commodityDao()
		val traderDao = BkDb.instance.traderDao()
		val commodityUnitDao = BkDb.instance.commodityUnitDao()

		bookDao.queryAllBookInBookSet(groupId, currBookSetId)
			.flatMap { books: List<Book> ->
				val bookIds = ArrayList<String>()
				for (book in books) {
					bookIds.add(book.bookId)
				}
				tradeDao.getTradesInDate(
					groupId,
					bookIds,
					DateUtils.formatDate(selectedDate)
				)
			}
			.toFlowable()
			.flatMap { list -> Flowable.fromIterable(list) }
			.filter { tradeItemData -> if (BkApp.isAdmin() || BkApp.canQueryOtherMemberTrade()) true else tradeItemData.userId == BkApp.currUserId() }
			.map { tradeItemData ->
				tradeItemData.imageList = imageDao.getImageByForeignId(tradeItemData.tradeId).blockingGet()
				tradeItemData.backMoney = tradeDao.getTradeTotalBackMoney(
					groupId,
					tradeItemData.tradeId,
					tradeItemData.type,
					tradeItemData.typeId ?: ""
				)

				val records = inventoryRecordDao.queryInventoryRecordByTradeId(groupId, tradeItemData.tradeId).blockingGet()
				// When a trade has no inventory records, inventoryRecordData is left unset.
				if (records.isNotEmpty()) {
					val list: MutableList<Pair<String, String>> = mutableListOf()
					for (tradeCommodity in records) {
						// Records whose commodity is not found are skipped; each kept entry pairs
						// the commodity name with the formatted amount followed by its unit name.
						commodityDao.queryForId(tradeCommodity.groupId, tradeCommodity.commodityId)?.let {
							val unitName = commodityUnitDao.queryUnitNameById(it.unitId)
							list.add(Pair(it.name, BkUtil.formatAmount(tradeCommodity.amount) + unitName))
						}
					}
					tradeItemData.inventoryRecordData = list
				}

				//加载交易人
				if (!TextUtils.isEmpty(tradeItemData.traderId)) {
					// The `!!` relies on the isEmpty check above, which rules out null.
					val traderName = traderDao.queryTraderNameById(tradeItemData.traderId!!)
					tradeItemData.traderName = traderName
				}
				return@map tradeItemData
			}
			.toList()
			.applySingleSchedulers()
			.`as`(autoDisposeScope())
			.subscribe ({ trades ->
				adapter?.setNewData(trades)
			}, {
				// On failure a toast is shown and the list keeps whatever data it held before.
				showActivityToast("读取失败")
				LogUtils.e("getTradesInDate failed->", it)
			})
	}

	/**
	 *
	 * 通过日历插件的方式获取日历数据
	 *
	 * @param year  年
	 * @param month 月
	 * @param day   日
	 * @param color 日历上标记的颜色值
	 * @param text  日历上标记的文字提示内容
	 */
	private fun createScheme(
		year: Int,
		month: Int,
		day: Int,
		color: Int,
		text: String?
	): Calendar {
		// The month stored here is 1-based, which is why the caller adds 1 to
		// java.util.Calendar.MONTH.
		val calendar = Calendar()
		calendar.year = year
		calendar.month = month
		calendar.day = day
		calendar.schemeColor = color
		calendar.scheme = text
		return calendar
	}
}
