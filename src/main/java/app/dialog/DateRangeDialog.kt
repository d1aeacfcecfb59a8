/*
 * A bottom-anchored picker sheet that lets the user choose a single month, a whole year, or a
 * custom start-to-end month range, and reports the choice through one of three listener
 * interfaces. The caller sets defaults, the range and listeners before showing; the "SHOW_TYPE"
 * argument picks the starting tab. The tab handlers switch `mode` and re-style the tabs through
 * updateTabs, and the month picker callback writes into startDate or endDate depending on
 * `rangeIndex`. Only the listener that matches `mode` at confirm time is called, after which the
 * dialog closes.
 */
package app.dialog

import android.annotation.SuppressLint
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SPStaticUtils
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
import com.bk.datepicker.date.YearMonthPicker
import com.bk.datepicker.date.YearPicker
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import java.util.Calendar
import java.util.Date

class DateRangeDialog : DialogFragment() {
    /**
     * Each listener is optional; confirming in a mode whose listener was never set just closes the
     * dialog without reporting.
     */
    private var rangeListener: DateRangeListener? = null
    private var monthListener: YearMonthListener? = null
    private var yearListener: YearListener? = null
    // 0: year and month, 1: year, 2: custom month range
    private var mode = 0
    // 0: the start month is being edited, 1: the end month
    private var rangeIndex = 0
    private var monthPicker: YearMonthPicker? = null
    private var yearPicker: YearPicker? = null
    private var yearLayout: FrameLayout? = null
    private var yearTab: TextView? = null
    private var monthTab: TextView? = null
    private var rangeTab: TextView? = null
    private var startText: TextView? = null
    private  var endText: TextView? = null
    private var rangeLayout: View? = null
    /**
     * -1 means "not set": the tab handlers and onCreateView only push these into a picker when
     * they are greater than 0.
     */
    private var defaultYear = -1
    private var defaultMonth = -1
    private var selectedYear = -1
    /**
     * Both range ends start as the same value, so an untouched range passes the end-before-start
     * check in the confirm handler.
     */
    private var startDate = DateUtils.getDayZeroDate()
    private var endDate = DateUtils.getDayZeroDate()

    /**
     * The second argument is passed as false here and in showDefaultMonth, while the range
     * handlers call setYearMonth without it.
     */
    private fun selectYearInPicker() {
        yearPicker?.setSelectedYear(selectedYear, false)
    }

    fun setDefaultYearMonth(year: Int, month: Int) {
        // month is 0-based, the picker expects 1-based
        defaultYear = year
        defaultMonth = month + 1
    }

    /**
     * Stored only; it reaches the year picker when the year tab is shown or when the dialog opens
     * in mode 1.
     */
    fun setSelectedYear(year: Int) {
        selectedYear = year
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.dialog_style)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_year_month)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        if (window != null) {
            window.attributes.windowAnimations = R.style.dialogPopupAnim
            val lp = window.attributes
            lp.gravity = Gravity.BOTTOM
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.dimAmount = 0.35f
            window.attributes = lp
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }

    /**
     * Skipping show once state is saved avoids the IllegalStateException that committing a
     * fragment transaction after onSaveInstanceState would raise.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (this.isStateSaved) return
        super.show(manager, tag)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_year_month, container)

        monthPicker = view.findViewById(R.id.ymp)
        yearPicker = view.findViewById(R.id.yp)
        yearLayout = view.findViewById(R.id.flYearLayout)
        yearTab = view.findViewById(R.id.tvYear)
        monthTab = view.findViewById(R.id.tvMonth)
        rangeTab = view.findViewById(R.id.tvCustom)
        startText = view.findViewById(R.id.tvStart)
        endText = view.findViewById(R.id.tvEnd)
        rangeLayout = view.findViewById(R.id.llRangeLayout)

        // Without arguments `mode` keeps its previous value, which is 0 (month) on a fresh
        // instance.
        val bundle = arguments
        if (bundle != null) {
            mode = bundle.getInt("SHOW_TYPE")
        }

        // Editing always restarts on the start month, so the highlighted field and the picker
        // agree on first display.
        rangeIndex = 0
        updateTabs()

        view.findViewById<View>(R.id.btnCancel).setOnClickListener { dismiss() }

        view.findViewById<View>(R.id.tvSure).setOnClickListener {
            // The mode is saved before the branch, so it is stored even when the range check below
            // rejects the confirm.
            SPStaticUtils.put("SP_KEY_LAST_YEAR_MONTH_TYPE", mode)
            when (mode) {
                // The picker month is 1-based and the listener gets it 0-based, e.g. picker month
                // 5 is reported as 4.
                0 -> monthListener?.onYearMonthSelected(
                    monthPicker!!.year,
                    monthPicker!!.month - 1
                )

                2 -> {
                    // Only a strictly earlier end is rejected; the toast leaves the dialog open,
                    // and equal months are accepted.
                    if (endDate.before(startDate)) {
                        showFragmentToast("结束时间不能早于开始时间")
                        return@setOnClickListener
                    }
                    // Only the start month is persisted, formatted like "2024-03".
                    SPStaticUtils.put("SP_KEY_LAST_YEAR_MONTH_START", DateUtils.formatDateWithPattern(startDate, "yyyy-MM"))
                    rangeListener?.onRangeSelected(startDate, endDate)
                }

                else -> yearListener?.onYearSelected(yearPicker!!.selectedYear)
            }
            dismiss()
        }

        // Switching tabs changes only the display and `mode`; earlier selections in the other
        // modes are kept.
        yearTab?.setOnClickListener {
            mode = 1
            updateTabs()
            if (selectedYear > 0) {
                selectYearInPicker()
            }
        }

        monthTab?.setOnClickListener {
            mode = 0
            updateTabs()
            if (defaultYear > 0) {
                showDefaultMonth()
            }
        }

        // Visitors get the login dialog and non-VIP users the upgrade tip; in both cases `mode`
        // stays as it was.
        rangeTab?.setOnClickListener {
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(requireActivity())
                return@setOnClickListener
            }

            if (!BkApp.currUser.isUserVip) {
                BkUtil.showOpenVipTip(requireActivity(), "开通会员才能使用自定义时间功能哦")
                return@setOnClickListener
            }

            mode = 2
            updateTabs()
            // The month-selected callback must be bound before the picker is moved, so later
            // scrolling updates startDate or endDate.
            bindMonthSelection()
            val calendar = DateUtils.zeroTimeCalendar
            // The picker is placed on whichever end is being edited; Calendar.MONTH is 0-based, so
            // +1 converts it for the picker.
            if (rangeIndex == 0) {
                calendar.time = startDate
                monthPicker?.setYearMonth(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH] + 1
                )
            } else {
                calendar.time = endDate
                monthPicker?.setYearMonth(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH] + 1
                )
            }
            startText?.text = DateUtils.formatDateWithPattern(startDate, "yyyy-MM")
            endText?.text = DateUtils.formatDateWithPattern(endDate, "yyyy-MM")
        }

        // Selecting an end highlights its field and loads that date into the picker; later picker
        // changes go to that end through bindMonthSelection.
        startText?.setOnClickListener {
            rangeIndex = 0
            startText?.setBackgroundResource(R.drawable.shape_corners_primary)
            endText?.setBackgroundResource(R.drawable.shape_corners_white)
            val calendar = DateUtils.zeroTimeCalendar
            calendar.time = startDate
            monthPicker?.setYearMonth(
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH] + 1
            )
        }

        endText?.setOnClickListener {
            rangeIndex = 1
            startText?.setBackgroundResource(R.drawable.shape_corners_white)
            endText?.setBackgroundResource(R.drawable.shape_corners_primary)
            val calendar = DateUtils.zeroTimeCalendar
            calendar.time = endDate
            monthPicker?.setYearMonth(
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH] + 1
            )
        }

        // Initial display per mode; any value other than 0 or 1 falls to the range branch, which
        // fills both fields and shows the start month.
        when (mode) {
            0 -> if (defaultYear > 0) {
                showDefaultMonth()
            }

            1 -> if (selectedYear > 0) {
                selectYearInPicker()
            }

            else -> {
                startText?.text = DateUtils.formatDateWithPattern(startDate, "yyyy-MM")
                endText?.text = DateUtils.formatDateWithPattern(endDate, "yyyy-MM")
                showStartDate()
            }
        }

        // The month-selected callback is bound only when opening in range mode; the range tab
        // binds it on later switches.
        if (mode == 2) {
            bindMonthSelection()
        }

        return view
    }

    /**
     * Colours and backgrounds mark the active tab; the month picker serves both mode 0 and mode 2,
     * and only range mode shows the start/end fields.
     */
    private fun updateTabs() {
        yearTab?.setTextColor(ColorUtils.getColor(if (mode == 1) R.color.orange else R.color.gray_666))
        monthTab?.setTextColor(ColorUtils.getColor(if (mode == 0) R.color.orange else R.color.gray_666))
        rangeTab?.setTextColor(ColorUtils.getColor(if (mode == 2) R.color.orange else R.color.gray_666))
        yearTab?.setBackgroundResource(if (mode == 1) R.drawable.shape_corners_left_primary_top_primary else R.drawable.shape_corners_left_white_top_white)
        monthTab?.setBackgroundResource(if (mode == 0) R.drawable.shape_corners_bottom_left_primary_bottom_right_primary else R.drawable.shape_corners_middle_white)
        rangeTab?.setBackgroundResource(if (mode == 2) R.drawable.shape_corners_right_primary_top_primary else R.drawable.shape_corners_right_white_top_white)
        monthPicker?.visibility = if (mode == 0 || mode == 2) View.VISIBLE else View.GONE
        yearLayout?.visibility = if (mode == 1) View.VISIBLE else View.GONE
        rangeLayout?.visibility = if (mode == 2) View.VISIBLE else View.GONE
    }

    /**
     * The callback checks `mode` on each call, so after leaving range mode picker changes no
     * longer alter the range.
     */
    private fun bindMonthSelection() {
        monthPicker?.setOnMonthSelectedListener { year, month ->
            if (mode == 2) {
                val calendar = DateUtils.zeroTimeCalendar
                calendar[Calendar.YEAR] = year
                // The 1-based picker month becomes a 0-based calendar month pinned to day 1, e.g.
                // (2024, 3) becomes March 1, 2024.
                calendar[Calendar.MONTH] = month - 1
                calendar[Calendar.DAY_OF_MONTH] = 1
                if (rangeIndex == 0) {
                    startDate = calendar.time
                    startText?.text = DateUtils.formatDateWithPattern(calendar.time, "yyyy-MM")
                } else {
                    endDate = calendar.time
                    endText?.text = DateUtils.formatDateWithPattern(calendar.time, "yyyy-MM")
                }
            }
        }
    }

    private fun showStartDate() {
        val calendar = DateUtils.zeroTimeCalendar
        calendar.time = startDate
        monthPicker?.setYearMonth(
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH] + 1
        )
    }

    private fun showDefaultMonth() {
        monthPicker?.setYearMonth(defaultYear, defaultMonth, false)
    }

    fun setRangeListener(listener: DateRangeListener) {
        this.rangeListener = listener
    }

    fun setMonthListener(listener: YearMonthListener) {
        this.monthListener = listener
    }

    fun setYearListener(listener: YearListener) {
        this.yearListener = listener
    }

    /**
     * Called before showing so the range tab and range mode start from these months.
     */
    fun setDateRange(startMonth: Date, endMonth: Date) {
        this.startDate = startMonth
        this.endDate = endMonth
    }

    interface YearMonthListener {
        fun onYearMonthSelected(year: Int, month: Int)
    }

    interface YearListener {
        fun onYearSelected(year: Int)
    }

    interface DateRangeListener {
        fun onRangeSelected(startMonth: Date, endMonth: Date)
    }
}
