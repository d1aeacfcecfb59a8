/*
 * Lists the warehouses of the current group in a bottom dialog, hands the tapped warehouse to
 * OnWarehouseSelectedListener, then dismisses. onCreateView builds the list and takes the id to
 * mark as selected from setSelectedWarehouseId, or else from the SEL_WAREHOUSE_ID argument. It
 * then starts loadWarehouses. That load queries the database inside a Single, and the result fills
 * the adapter and marks the matching row through selectWarehouseById. The adapter is kept across
 * view recreation, so a rebuilt list reuses the same instance.
 */
package app.dialog

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.page.commodity.WarehouseActivity
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.Single
import io.reactivex.SingleEmitter
import decoration.SpacingItemDecoration

/**
 * <p>描述：选择仓库对话框。</p>
 */
class WarehousePickerDialogFragment : DialogFragment() {

    // region Callback

    interface OnWarehouseSelectedListener {
        /**
         * 仓库选择回调。
         */
        fun onWarehouseSelected(warehouse: Warehouse)
    }

    /**
     * With no listener set, tapping a row neither reports anything nor dismisses.
     */
    private var listener: OnWarehouseSelectedListener? = null

    // endregion

    // region View

    private var adapter: WarehouseAdapter? = null

    // endregion

    // region Data

    /**
     * 已选择仓库ID
     */
    private var selectedWarehouseId: String? = null

    // endregion

    // region Listener

    private fun onCancelClicked(v: View) {
        dismiss()
    }

    private fun onManageClicked(v: View) {
        // Opens the warehouse screen while this dialog stays open.
        startActivity(WarehouseActivity.createAddIntent())
    }

    // endregion

    // region Logic

    /**
     * 加载仓库数据
     */
    @SuppressLint("AutoDispose", "CheckResult")
    fun loadWarehouses(selectedWarehouseId: String?) {
        // The query runs on subscription, on the schedulers set by applySingleSchedulers. Success
        // goes to onWarehousesLoaded, and any error goes to onLoadError.
        Single
                .create<OptionalValue<List<Warehouse>>> { e ->
                    queryWarehouses(e)
                }
                .applySingleSchedulers()
                .subscribe({ result ->
                    onWarehousesLoaded(selectedWarehouseId, result)
                }, { e ->
                    onLoadError(e)
                })
    }

    private fun queryWarehouses(e: SingleEmitter<OptionalValue<List<Warehouse>>>) {
        val list = BkDb.getInstance().warehouseDao().getAllWarehouses(BkApp.currGroupId())
        // Each load emits one value wrapped in OptionalValue; an exception thrown by the query
        // ends the Single with an error instead.
        e.onSuccess(OptionalValue.of(list))
    }

    private fun onWarehousesLoaded(selectedWarehouseId: String?, result: OptionalValue<List<Warehouse>>) {
        if (result.isPresent()) {
            adapter?.also {
                // The new list replaces the old one before the selection is looked up, because
                // selectWarehouseById searches the current data.
                it.setNewData(result.get())
                it.selectWarehouseById(selectedWarehouseId)
            }
        }
    }

    private fun onLoadError(e: Throwable) {
        // Shows a toast and logs the throwable; the list keeps whatever it held before.
        showFragmentToast("读取失败")
        LogUtils.e("getAllWarehouse failed->", e)
    }

    // endregion

    // region Override

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.BottomPickerDialog)
        with(dialog) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_warehouse_picker)
            setCanceledOnTouchOutside(true)
            window?.run {
                // Unlike the date pickers, this dialog sets the window animation unconditionally.
                with(attributes) {
                    windowAnimations = R.style.BottomPickerDialogAnimation
                    gravity = Gravity.BOTTOM
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    dimAmount = 0.35f
                }
                setAttributes(attributes)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (isAdded) {
            return
        }
        super.show(manager, tag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_warehouse_picker, container)

        val mRecyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        val decoration = SpacingItemDecoration()
        decoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
        mRecyclerView.addItemDecoration(decoration)

        // Created once per fragment instance, so rows loaded earlier remain until new data
        // replaces them.
        if (adapter == null) {
            adapter = WarehouseAdapter(R.layout.view_warehouse_item)
        }
        with(mRecyclerView) {
            this.adapter = this@WarehousePickerDialogFragment.adapter
        }
        adapter?.setOnItemClickListener({ adapter, view, position ->
            onItemClicked(adapter, view, position)
        })

        // isEmpty treats both null and an empty string as unset. In either case the id comes from
        // the arguments bundle, which may itself be absent and give null.
        val selWarehouseId: String? = if (TextUtils.isEmpty(selectedWarehouseId)) {
            arguments?.getString(SEL_WAREHOUSE_ID)
        } else {
            selectedWarehouseId
        }
        loadWarehouses(selWarehouseId)

        view.findViewById<View>(R.id.cancel).setOnClickListener { onCancelClicked(it) }
        view.findViewById<View>(R.id.ll_manager).setOnClickListener { onManageClicked(it) }
        return view
    }

    private fun onItemClicked(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Reads the row from the fragment's own adapter and returns when the position has no item.
        val item = this.adapter?.getItem(position) ?: return
        // Dismissal sits inside run, so it happens only when a listener exists.
        listener?.run {
            onWarehouseSelected(item)
            dismiss()
        }
    }

    // endregion

    // region Property

    /**
     * 设置仓库选取监听
     */
    fun setOnWarehouseSelectedListener(listener: OnWarehouseSelectedListener) {
        this.listener = listener
    }

    /**
     * 设置已选仓库ID
     */
    fun setSelectedWarehouseId(selectedWarehouseId: String?) {
        // Must be set before the view is created, because it is read only in onCreateView.
        this.selectedWarehouseId = selectedWarehouseId
    }

    // endregion

    private class WarehouseAdapter(
            @LayoutRes layoutResId: Int
    ) : BaseQuickAdapter<Warehouse, BaseViewHolder>(layoutResId) {

        /**
         * -1 means no row is marked. It is not reset when a later search finds no match, so the
         * previous mark stays.
         */
        private var selectedPosition = -1

        override fun convert(helper: BaseViewHolder, item: Warehouse) {
            with(helper) {
                setText(R.id.name, item.name)
                val view = helper.getView<View>(R.id.selected)
                // Only the row whose adapter position equals selectedPosition shows the selected
                // view; every other row hides it with GONE.
                view.visibility = if (selectedPosition == helper.adapterPosition) View.VISIBLE else View.GONE
            }
        }

        /**
         * 根据ID选择仓库。
         *
         * @param id 仓库ID
         */
        fun selectWarehouseById(id: String?) {
            // Scans for the first row whose warehouseId equals id; with ids [a, b, c] and id b,
            // the loop stops at index 1. TextUtils.equals counts two nulls as equal, so a null id
            // matches a row with a null warehouseId.
            val count = data.size
            if (count > 0) {
                var selectCount = 0
                while (true) {
                    if (TextUtils.equals(data[selectCount].warehouseId, id)) {
                        selectedPosition = selectCount
                        break
                    }
                    if (++selectCount >= count) {
                        break
                    }
                }
            }
            // Runs even for empty data or no match, so every row is rebound against the current
            // selectedPosition.
            notifyDataSetChanged()
        }

    }

    companion object {

        /**
         * Bundle key for a preselected warehouse id, used when setSelectedWarehouseId supplied
         * none.
         */
        private const val SEL_WAREHOUSE_ID = "SEL_WAREHOUSE_ID"

    }

}
