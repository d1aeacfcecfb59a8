/*
 * Bottom dialog with a three-column grid of the current group's commodity types and an add button.
 * A tap marks the cell, reports the type through onTypeSelected and dismisses. The add button
 * calls onAddType and dismisses. The types are read again each time the view is created. The
 * selection lives in the adapter, which is a field, so it survives between shows of the same
 * instance until reset clears it.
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
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.CommodityTypePickerListAdapter
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.applySingleSchedulers

/**
 * Bottom dialog for picking a commodity type, with an entry for adding a new one.
 */
class CommodityTypePickerDialog : DialogFragment() {

    interface Listener {
        fun onAddType()
        fun onTypeSelected(commodityType: CommodityType)
    }

    private var listener: Listener? = null
    private val adapter = CommodityTypePickerListAdapter(R.layout.item_commodity_type_picker)

    fun setOnSelectListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Clears the selection; the types are read again when the dialog is shown.
     */
    fun reset() {
        // -1 matches no adapterPosition. Nothing is notified here, but the next show's setNewData
        // rebinds every cell.
        adapter.selectedPosition = -1
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.ModernBottomSheetDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.run {
            attributes.windowAnimations = R.style.ModernWindowAnimation
            attributes.gravity = Gravity.BOTTOM
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.dimAmount = .35f
            // Writes the changed params back so the window applies them.
            attributes = attributes
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false; the returned view is the dialog's content.
        val root = inflater.inflate(R.layout.dialog_commodity_type_picker, container, false)
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val type = adapter.getItem(position) ?: return@setOnItemClickListener
            // The highlight is set and redrawn before the listener is called and the dialog is
            // closed.
            adapter.selectedPosition = position
            adapter.notifyDataSetChanged()
            listener?.onTypeSelected(type)
            dismiss()
        }
        root.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
        root.findViewById<View>(R.id.add).setOnClickListener {
            listener?.onAddType()
            dismiss()
        }
        loadTypes()
        return root
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadTypes() {
        // Nothing keeps the subscription. On an error the grid keeps its earlier rows and a toast
        // is shown.
        BkDb.instance.commodityTypeDao().queryAllCommodityTypes(BkApp.currGroupId())
            .applySingleSchedulers()
            .subscribe({ adapter.setNewData(it) }, {
                showFragmentToast("读取失败")
                LogUtils.e("queryAllCommodityTypes failed->", it)
            })
    }
}
