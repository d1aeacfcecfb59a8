/*
 * A bottom-anchored sheet offering four entry types; tapping one records it, reports it to the
 * listener, and moves the visible marker to it without closing the sheet. The "TYPE" argument sets
 * which type starts as selected, and onCreateView keeps the inflated view so onClick can refresh
 * the markers later. The cancel entry notifies the listener before closing, while the close icon
 * just dismisses.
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
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.belnerel.bk.R

class TypeDialog : DialogFragment(), View.OnClickListener {

    companion object {
        /**
         * Values passed to onTypeSelected and read from the "TYPE" argument; 4 is not used.
         */
        const val ITEM_BILL = 1
        const val ITEM_RECORD = 2
        const val ITEM_TRANSFER = 3
        const val ITEM_INVEST_RECORD = 5
    }

    interface TypeListener {
        fun onTypeSelected(type: Int)

        fun onCancel()
    }

    private var listener: TypeListener? = null
    /**
     * Marked as selected when no "TYPE" argument is given.
     */
    private var type = ITEM_RECORD
    /**
     * When true, onCreateDialog attaches the popup animation to the window.
     */
    private var animated = true
    private var rootView: View? = null

    /**
     * Exactly one marker is visible when `type` matches a constant; any other value hides all
     * four.
     */
    private fun refreshSelection(view: View) {
        view.findViewById<View>(R.id.vBill).visibility =
            if (type == ITEM_BILL) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.vRecord).visibility =
            if (type == ITEM_RECORD) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.vTransfer).visibility =
            if (type == ITEM_TRANSFER) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.vInvestRecord).visibility =
            if (type == ITEM_INVEST_RECORD) View.VISIBLE else View.GONE
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity.
        val dialog = Dialog(activity!!, R.style.dialog_style)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_type)
        dialog.setCanceledOnTouchOutside(true)

        val window = dialog.window
        if (window != null) {
            if (animated)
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
     * Returning early once state is saved avoids the exception a fragment commit would raise after
     * onSaveInstanceState.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (this.isStateSaved) return
        super.show(manager, tag)
    }

    fun setListener(listener: TypeListener) {
        this.listener = listener
    }

    /**
     * The listener fires before the markers are redrawn, and rootView is set in onCreateView,
     * which must have run first.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvBill -> {
                this.type = ITEM_BILL
                listener?.onTypeSelected(type)
                refreshSelection(rootView!!)
            }
            R.id.tvRecord -> {
                this.type = ITEM_RECORD
                listener?.onTypeSelected(type)
                refreshSelection(rootView!!)
            }
            R.id.tvTransfer -> {
                this.type = ITEM_TRANSFER
                listener?.onTypeSelected(type)
                refreshSelection(rootView!!)
            }
            R.id.tvInvestRecord -> {
                this.type = ITEM_INVEST_RECORD
                listener?.onTypeSelected(type)
                refreshSelection(rootView!!)
            }
            // Only cancel calls onCancel; the close icon dismisses without notifying the listener.
            R.id.tvCancel -> {
                listener?.onCancel()
                dismiss()
            }
            R.id.ivClose -> {
                dismiss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //加载布局
        val view = inflater.inflate(R.layout.dialog_type, container)

        // An argument bundle lacking "TYPE" yields 0, which matches no constant and hides every
        // marker.
        if (arguments != null) {
            type = requireArguments().getInt("TYPE")
        }

        view.findViewById<View>(R.id.tvBill).setOnClickListener(this)
        view.findViewById<View>(R.id.tvRecord).setOnClickListener(this)
        view.findViewById<View>(R.id.tvTransfer).setOnClickListener(this)
        view.findViewById<View>(R.id.tvInvestRecord).setOnClickListener(this)
        view.findViewById<View>(R.id.ivClose).setOnClickListener(this)
        view.findViewById<View>(R.id.tvCancel).setOnClickListener(this)
        rootView = view
        refreshSelection(view)
        return view
    }

}
