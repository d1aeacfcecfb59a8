/*
 * Bottom-sheet dialog offering three date choices: a year, a year and month, or a custom start–end
 * range. The shared showType field decides which picker container is visible, which tab is
 * highlighted and which listener onConfirmClick calls. Callers set the initial values
 * (setYearMonth, setSelectedYear, setDateRange) and the listeners before the view is created.
 * onCreateView and the tab handlers then push those values into the pickers. In range mode, the
 * dates typed into the date picker flow through onDatePicked back into startDate or endDate,
 * depending on which end selectedIndex points at. Only the range tab is gated, by visitor and VIP
 * checks.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.bk.datepicker.date.DatePicker
import com.bk.datepicker.date.YearMonthPicker
import com.bk.datepicker.date.YearPicker
import com.blankj.utilcode.util.ColorUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils

import java.util.Calendar
import java.util.Date

/**
 * 日期选择器
 */
class DatePickerFragment : DialogFragment() {
    private var yearMonthPicker: YearMonthPicker? = null
    private var datePicker: DatePicker? = null
    private var yearPicker: YearPicker? = null
    private var yearContainer: FrameLayout? = null

    private var yearTab: TextView? = null
    private var monthTab: TextView? = null
    private var rangeTab: TextView? = null

    private var startDateText: TextView? = null
    private var endDateText: TextView? = null
    private var rangeContainer: View? = null

    /**
     * -1 means "not set"; the year/month picker is only synced when the year is positive.
     */
    private var selectedYear: Int = -1
    /**
     * Stored one-based for the picker: setYearMonth adds 1 to the caller's zero-based month.
     */
    private var selectedMonth: Int = -1

    /**
     * 0 means the date picker edits startDate, 1 means it edits endDate; reset to 0 whenever the
     * view is created.
     */
    private var selectedIndex: Int = 0

    /**
     * Holds one of the TYPE_ constants; set first from arguments and then by tab clicks.
     */
    private var showType: Int = 0

    /**
     * -1 means "not set"; syncYearPicker is only called when the year is positive.
     */
    private var pickedYear: Int = -1

    private var yearMonthListener: YearMonthListener? = null
    private var dateRangeListener: DateRangeListener? = null
    private var yearListener: YearListener? = null

    /**
     * Both stay at DateUtils.getDayZeroDate() unless setDateRange is called.
     */
    private var startDate = DateUtils.getDayZeroDate()
    private var endDate = DateUtils.getDayZeroDate()

    companion object {
        const val TYPE_YEAR_MONTH = 0
        const val TYPE_YEAR = 1
        const val TYPE_RANGE = 2
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.Picker_Date_Dialog_Animation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_date_picker)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.run {
            attributes.windowAnimations = R.style.SelectDialogAnimation
            val params = attributes
            params.gravity = Gravity.BOTTOM
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.dimAmount = 0.35f
            attributes = params
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }

    /**
     * super.show is skipped whenever isStateSaved is true.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (isStateSaved) {
            return
        }
        super.show(manager, tag)
    }

    fun setYearMonthListener(listener: YearMonthListener) {
        yearMonthListener = listener
    }

    interface YearMonthListener {
        fun onYearMonthSelected(year: Int, monthOfYear: Int)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.dialog_date_picker_layout, container)

        yearMonthPicker = v.findViewById(R.id.date_picker_year_month_picker)
        yearPicker = v.findViewById(R.id.date_picker_year_picker)
        datePicker = v.findViewById(R.id.date_picker_date_picker)
        yearContainer = v.findViewById(R.id.date_picker_year_container)

        yearTab = v.findViewById(R.id.date_picker_year_tab)
        monthTab = v.findViewById(R.id.date_picker_month_tab)
        rangeTab = v.findViewById(R.id.date_picker_range_tab)

        startDateText = v.findViewById(R.id.date_picker_range_start)
        endDateText = v.findViewById(R.id.date_picker_range_end)
        rangeContainer = v.findViewById(R.id.date_picker_range_container)

        arguments?.let {
            // A missing SHOW_TYPE key yields 0, which is TYPE_YEAR_MONTH.
            showType = it.getInt("SHOW_TYPE")
        }

        selectedIndex = 0
        // Runs before the pickers are synced, so only the container matching showType is visible
        // when a value is pushed into it.
        updateTabs()

        v.findViewById<View>(R.id.date_picker_cancel_btn).setOnClickListener { onCancelClick(it) }
        v.findViewById<View>(R.id.date_picker_confirm_btn).setOnClickListener { onConfirmClick(it) }
        yearTab?.setOnClickListener { onYearTabClick(it) }
        monthTab?.setOnClickListener { onMonthTabClick(it) }
        rangeTab?.setOnClickListener { onRangeTabClick(it) }
        startDateText?.setOnClickListener { onStartDateClick(it) }
        endDateText?.setOnClickListener { onEndDateClick(it) }

        when (showType) {
            TYPE_YEAR_MONTH -> {
                if (selectedYear > 0) {
                    syncYearMonthPicker()
                }
            }
            TYPE_YEAR -> {
                if (pickedYear > 0) {
                    syncYearPicker()
                }
            }
            else -> {
                endDateText?.text = DateUtils.formatDate(endDate)
                startDateText?.text = DateUtils.formatDate(startDate)
                syncDatePicker()
            }
        }
        if (showType == TYPE_RANGE) {
            // Listeners are attached only once range mode is reached, either here or from the
            // range tab.
            bindPickerListeners()
        }

        return v
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    private fun onConfirmClick(v: View) {
        when (showType) {
            TYPE_RANGE -> {
                // Equal dates are accepted; only an end strictly before the start keeps the dialog
                // open with a toast.
                if (endDate.before(startDate)) {
                    showFragmentToast("结束时间不能早于开始时间")
                    return
                }
                dateRangeListener?.onDateRangeSelected(startDate, endDate)
            }
            TYPE_YEAR_MONTH -> {
                // The picker's month is one-based, and one is subtracted before reporting. For
                // example, a picker month of 1 reaches the listener as 0, the same value a caller
                // would pass to setYearMonth for that month.
                yearMonthListener?.onYearMonthSelected(
                    yearMonthPicker!!.year,
                    yearMonthPicker!!.month - 1
                )
            }
            else -> {
                // Reached for TYPE_YEAR and any other showType that is not a range or year-month.
                yearListener?.onYearSelected(yearPicker!!.selectedYear)
            }
        }
        dismiss()
    }

    private fun onYearTabClick(v: View) {
        // The year and month tabs switch mode without the visitor/VIP checks that guard the range
        // tab.
        showType = TYPE_YEAR
        updateTabs()
        if (pickedYear > 0) {
            syncYearPicker()
        }
    }

    private fun onMonthTabClick(v: View) {
        showType = TYPE_YEAR_MONTH
        updateTabs()
        if (selectedYear > 0) {
            syncYearMonthPicker()
        }
    }

    private fun onRangeTabClick(v: View) {

        // Visitors are sent to login and non-VIP users get an upgrade tip; either way showType
        // stays unchanged.
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(requireActivity())
            return
        }
        if (!BkApp.currUser.isUserVip()) {
            BkUtil.showOpenVipTip(requireActivity(), "开通会员才能使用自定义时间功能哦")
            return
        }

        showType = TYPE_RANGE
        updateTabs()
        bindPickerListeners()

        // Restores whichever end of the range was being edited. Calendar.MONTH is zero-based while
        // setDate takes one-based months, so a January date gives MONTH 0 and is passed as 1.
        val calendar = DateUtils.getZeroTimeCalendar()
        if (selectedIndex == 0) {
            calendar.time = startDate
            datePicker?.setDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        } else {
            calendar.time = endDate
            datePicker?.setDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        }
        startDateText?.text = DateUtils.formatDate(startDate)
        endDateText?.text = DateUtils.formatDate(endDate)
    }

    /**
     * Makes the picker edit the start date: highlights the start label and loads startDate into
     * the picker.
     */
    private fun onStartDateClick(v: View) {
        selectedIndex = 0
        startDateText?.setBackgroundResource(R.drawable.date_range_txt_select_bg)
        endDateText?.setBackgroundResource(R.drawable.date_range_txt_un_select_bg)
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = startDate
        datePicker?.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Same as the start-date handler, but targets endDate and highlights the end label.
     */
    private fun onEndDateClick(v: View) {
        selectedIndex = 1
        startDateText?.setBackgroundResource(R.drawable.date_range_txt_un_select_bg)
        endDateText?.setBackgroundResource(R.drawable.date_range_txt_select_bg)
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = endDate
        datePicker?.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Each tab is drawn as selected only when showType equals its constant, and only the matching
     * container is shown. A value outside the three constants leaves all three containers gone.
     */
    private fun updateTabs() {
        yearTab?.setTextColor(
            ColorUtils.getColor(
                when (showType) {
                    TYPE_YEAR -> R.color.color_common_text_main
                    else -> R.color.color_gray
                }
            )
        )
        monthTab?.setTextColor(
            ColorUtils.getColor(
                when (showType) {
                    TYPE_YEAR_MONTH -> R.color.color_common_text_main
                    else -> R.color.color_gray
                }
            )
        )
        rangeTab?.setTextColor(
            ColorUtils.getColor(
                when (showType) {
                    TYPE_RANGE -> R.color.color_common_text_main
                    else -> R.color.color_gray
                }
            )
        )

        yearTab?.setBackgroundResource(
            when (showType) {
                TYPE_YEAR -> R.drawable.dialog_bg_white_tab_left
                else -> R.drawable.dialog_bg_white_tab_left_un_select
            }
        )
        monthTab?.setBackgroundResource(
            when (showType) {
                TYPE_YEAR_MONTH -> R.drawable.dialog_bg_white_tab_right
                else -> R.drawable.dialog_bg_white_tab_right_un_select
            }
        )
        rangeTab?.setBackgroundResource(
            when (showType) {
                TYPE_RANGE -> R.drawable.dialog_bg_white_tab_center
                else -> R.drawable.dialog_bg_white_tab_center_un_select
            }
        )

        yearMonthPicker?.visibility = when (showType) {
            TYPE_YEAR_MONTH -> View.VISIBLE
            else -> View.GONE
        }
        // The container is toggled rather than yearPicker itself.
        yearContainer?.visibility = when (showType) {
            TYPE_YEAR -> View.VISIBLE
            else -> View.GONE
        }
        rangeContainer?.visibility = when (showType) {
            TYPE_RANGE -> View.VISIBLE
            else -> View.GONE
        }
    }

    private fun bindPickerListeners() {

        datePicker?.setOnDateSelectedListener { year, month, day ->
            onDatePicked(year, month, day)
        }
        yearMonthPicker?.setOnMonthSelectedListener { year, month ->
            onYearMonthPicked(year, month)
        }
    }

    private fun onDatePicked(year: Int, month: Int, day: Int) {
        // Picker events outside range mode are ignored, so listeners left bound after switching
        // tabs have no effect.
        if (showType == TYPE_RANGE) {
            val calendar = DateUtils.getZeroTimeCalendar()
            calendar.set(Calendar.YEAR, year)
            // Converts the picker's one-based month back to Calendar's zero-based MONTH; on a
            // zero-time calendar the result is midnight of the picked day.
            calendar.set(Calendar.MONTH, month - 1)
            calendar.set(Calendar.DAY_OF_MONTH, day)

            if (selectedIndex == 0) {
                startDate = calendar.time
                startDateText?.text = DateUtils.formatDate(
                    calendar.time
                )
            } else {
                endDate = calendar.time
                endDateText?.text = DateUtils.formatDate(calendar.time)
            }
        }
    }

    /**
     * Always loads startDate, which suits the reset of selectedIndex to 0 in onCreateView.
     */
    private fun syncDatePicker() {
        val calendar = DateUtils.getZeroTimeCalendar()
        calendar.time = startDate
        datePicker?.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun syncYearMonthPicker() {
        // The one-based selectedMonth is passed straight through; the false flag is taken from the
        // call as given.
        yearMonthPicker?.setYearMonth(selectedYear, selectedMonth, false)
    }

    private fun syncYearPicker() {
        yearPicker?.setSelectedYear(pickedYear, false)
    }

    private fun onYearMonthPicked(year: Int, month: Int) {
    }

    interface DateRangeListener {
        fun onDateRangeSelected(startDate: Date, endDate: Date)
    }

    interface YearListener {
        fun onYearSelected(year: Int)
    }

    fun setDateRangeListener(listener: DateRangeListener) {
        dateRangeListener = listener
    }

    fun setYearListener(listener: YearListener) {
        yearListener = listener
    }

    /**
     * Only fills the fields; the labels and picker pick the values up in onCreateView or when the
     * range tab is clicked.
     */
    fun setDateRange(startMonth: Date, endMonth: Date) {
        this.startDate = startMonth
        this.endDate = endMonth
    }

    fun setYearMonth(year: Int, month: Int) {
        selectedYear = year
        // Example: a caller's month 0 is stored as 1 here and reported back as 0 on confirm.
        selectedMonth = month + 1
    }

    fun setSelectedYear(year: Int) {
        pickedYear = year
    }

}
