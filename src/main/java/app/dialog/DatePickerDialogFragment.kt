/*
 * Shows a year-month-day picker as a full-width dialog at the bottom of the screen and reports the
 * chosen date through OnDateSetListener when confirm is tapped. Callers pass a month in [0,11] to
 * setDate. The fragment stores it as [1,12] for the picker, and confirm subtracts one again before
 * calling the listener. A date given before the view exists is held in the fields and applied in
 * onCreateView; later calls go straight to the picker. Call setShowAnimation before the dialog is
 * created, because onCreateDialog is the only place that reads it.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bk.datepicker.date.DatePicker
import com.belnerel.bk.R

/**
 * <p>描述：日期选择对话框。</p>
 */
class DatePickerDialogFragment : DialogFragment() {

    // region Callback

    interface OnDateSetListener {
        /**
         * 日期设置回调。
         *
         * @param year  年
         * @param month 月[0,11]
         * @param day   日
         */
        fun onDateSet(year: Int, month: Int, day: Int)
    }

    /**
     * Stays null until setOnDateSetListener is called; confirm then still dismisses but reports
     * nothing.
     */
    private var listener: OnDateSetListener? = null

    // endregion

    // region View

    private var datePicker: DatePicker? = null
    private var cancelButton: TextView? = null
    private var confirmButton: TextView? = null
    /**
     * Clear has its own handler, but that handler only dismisses, just as cancel does.
     */
    private var clearButton: TextView? = null

    // endregion

    // region Data

    /**
     * 年
     */
    private var year: Int = -1
    /**
     * 月[1,12]
     */
    private var month: Int = -1
    /**
     * 日
     */
    private var day: Int = -1

    /**
     * Read only in onCreateDialog, so changing it after the dialog exists does not affect the
     * window animation.
     */
    private var showAnimation: Boolean = true

    // endregion

    // region Listener

    private fun onCancelClicked(v: View) {
        dismiss()
    }

    private fun onConfirmClicked(v: View) {
        // The picker's month is in [1,12]; subtracting one gives the [0,11] range the listener
        // promises, so picker month 3 is reported as 2.
        listener?.onDateSet(datePicker!!.year, datePicker!!.month - 1, datePicker!!.day)
        dismiss()
    }

    private fun onClearClicked(v: View) {
        dismiss()
    }

    // endregion

    // region Logic

    private fun updatePicker() {
        // Does nothing while the view is not yet inflated; onCreateView calls this again once the
        // picker exists.
        datePicker?.setDate(year, month, day, false)
    }

    // endregion

    // region Override

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.BottomPickerDialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_date_pick)
            setCanceledOnTouchOutside(true)
            window?.run {
                if (showAnimation) {
                    attributes?.windowAnimations = R.style.BottomPickerDialogAnimation
                }
                attributes?.run {
                    gravity = Gravity.BOTTOM
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    dimAmount = 0.35f
                }
                // The attribute object is edited in place, so it is handed back through
                // setAttributes for the window to apply the new gravity, width and dim amount.
                setAttributes(attributes)
                // dimAmount only darkens what lies behind the dialog while this flag is set.
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_date_pick, container).apply {
            datePicker = findViewById<View>(R.id.date_picker) as DatePicker?
            cancelButton = findViewById<View>(R.id.dp_cancel) as TextView?
            confirmButton = findViewById<View>(R.id.dp_confirm) as TextView?
            clearButton = findViewById<View>(R.id.dp_clear) as TextView?

            cancelButton?.setOnClickListener(this@DatePickerDialogFragment::onCancelClicked)
            confirmButton?.setOnClickListener(this@DatePickerDialogFragment::onConfirmClicked)
            clearButton?.setOnClickListener(this@DatePickerDialogFragment::onClearClicked)

            // year starts at -1, so a positive year means setDate ran before the view existed and
            // its values must now go into the new picker.
            if (year > 0) {
                updatePicker()
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Returns early when the fragment is already added, so a second show call does not add it
        // again.
        if (isAdded) {
            return
        }
        super.show(manager, tag)
    }

    // endregion

    // region Property

    fun setOnDateSetListener(listener: OnDateSetListener) {
        this.listener = listener
    }

    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year
        // Shifts the caller's [0,11] month to the picker's [1,12]; month 0 is stored as 1.
        this.month = month + 1
        this.day = day
        updatePicker()
    }

    fun setShowAnimation(showAnimation: Boolean) {
        this.showAnimation = showAnimation
    }

    // endregion

    companion object {
    }
}
