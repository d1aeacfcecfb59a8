/*
 * Shows a picker for a day of the month, limited to 1 through 28, as a full-width dialog at the
 * bottom of the screen. On confirm it passes the chosen day to OnDaySelectedListener and
 * dismisses. A day set before the view exists is kept in selectedDay and pushed into the picker in
 * onCreateView; later calls update the picker at once. The animation flag is read only in
 * onCreateDialog.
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
import com.bk.datepicker.date.DayPicker
import com.belnerel.bk.R

/**
 * <p>描述：按月账单的日子选择对话框。</p>
 */
class DayPickerDialogFragment : DialogFragment() {

    // region Callback

    interface OnDaySelectedListener {
        /**
         * 日期选择回调。
         *
         * @param day 日[1,28]
         */
        fun onDaySelected(day: Int)
    }

    /**
     * While null, confirm only dismisses.
     */
    private var listener: OnDaySelectedListener? = null

    // endregion

    // region View

    private var dayPicker: DayPicker? = null

    /**
     * Bound to the view whose id is dp_cancel, which here shows the title text rather than acting
     * as a button.
     */
    private var titleView: TextView? = null
    // endregion

    // region Data

    /**
     * 日[1,28]
     */
    private var selectedDay: Int = -1

    private var showAnimation: Boolean = true

    // endregion

    // region Listener

    private fun onCancelClicked(v: View) {
        dismiss()
    }

    private fun onConfirmClicked(v: View) {
        if (listener != null) {
            // Reads the picker's current selection at the moment of the tap, not the value last
            // passed to setSelectedDay.
            listener!!.onDaySelected(dayPicker!!.selectedDay)
        }

        dismiss()
    }


    // endregion

    // region Logic

    private fun updatePicker() {
        if (dayPicker != null) {
            dayPicker!!.setSelectedDay(selectedDay, false)
        }

    }

    // endregion

    // region Override

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.BottomPickerDialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_day_pick)
            setCanceledOnTouchOutside(true)
            // window is nullable here, so each access below goes through a safe call and does
            // nothing when there is no window.
            with(window) {
                if (showAnimation) {
                    this?.attributes?.windowAnimations = R.style.BottomPickerDialogAnimation
                }
                this?.attributes?.gravity = Gravity.BOTTOM
                this?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
                this?.attributes?.dimAmount = 0.35f
                this?.setAttributes(this?.attributes)
                this?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_day_pick, container).apply {
            dayPicker = findViewById<View>(R.id.date_picker) as DayPicker?
            dayPicker?.setMaxDay(28)
            titleView = findViewById<View>(R.id.dp_cancel) as TextView?
            titleView?.text = "选择账单日"
            // cancelButton
            findViewById<View>(R.id.dp_clear).setOnClickListener(this@DayPickerDialogFragment::onCancelClicked)
            // confirmButton
            findViewById<View>(R.id.dp_confirm).setOnClickListener(this@DayPickerDialogFragment::onConfirmClicked)
            // selectedDay starts at -1; a positive value means setSelectedDay ran before the view
            // was created.
            if (selectedDay > 0) {
                updatePicker()
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (isAdded) {
            return
        }
        super.show(manager, tag)
    }

    // endregion

    // region Property

    fun setOnDaySelectedListener(listener: OnDaySelectedListener) {
        this.listener = listener
    }

    /**
     * Before the view exists only the field changes; onCreateView applies it later.
     */
    fun setSelectedDay(day: Int) {
        this.selectedDay = day
        updatePicker()
    }

    /**
     * Has an effect only after onCreateView has bound titleView. A call made earlier does nothing,
     * and onCreateView sets its own fixed title text in any case.
     */
    fun setTitle(title: String) {
        if (titleView != null) {
            titleView!!.text = title
        }
    }
    // endregion

    companion object {
    }

}
