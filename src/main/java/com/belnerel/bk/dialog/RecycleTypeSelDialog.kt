/*
 * A bottom-anchored, full-width dialog fragment lists recycle-bin types and reports the id of the
 * tapped row to a TypeSelectListener. The list holds an "全部" entry with id -1, followed by one
 * entry per pair read from the recycle_bin_type_id and recycle_bin_type_name arrays. onCreateView
 * builds the adapter and list only while adapter is null, then marks the preselected row. That row
 * comes from the "SEL_TYPE_ID" argument when arguments exist, and from selectedTypeId otherwise. A
 * row tap notifies the listener and dismisses; the done button only dismisses.
 */
package com.belnerel.bk.dialog

import android.app.Dialog
import com.blankj.utilcode.util.SizeUtils
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.RecycleBinTypeData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import decoration.SpacingItemDecoration

class RecycleTypeSelDialog : DialogFragment(), View.OnClickListener {

    /**
     * Filled in the same order as the adapter's data, so an index here is also the adapter
     * position that selectType marks.
     */
    private val typeList = ArrayList<RecycleBinTypeData>()
    private var adapter: RecycleBinTypeListAdapter? = null

    /**
     * While this is null, a row tap does nothing at all and the dialog stays open.
     */
    private var listener: TypeSelectListener? = null

    // 记录当前选中的类型
    private var selectedTypeId = 0
    
    /**
     * 类型选择监听器
     */
    interface TypeSelectListener {
        /**
         * Receives -1 for the "全部" row, or a value taken from recycle_bin_type_id.
         */
        fun onTypeSelected(typeId: Int)
    }
    
    /**
     * 设置类型选择监听器
     */
    fun setOnTypeSelectListener(listener: TypeSelectListener) {
        this.listener = listener
    }
    
    override fun onClick(v: View) {
        when (v.id) {
            R.id.done -> dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.MenuDialogStyleFullScreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_recycle_type_sel)
        dialog.setCanceledOnTouchOutside(true)

        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            // 设置动画
            if (animateDialog) dialogWindow.attributes.windowAnimations =
                R.style.MenuDialogAnimation

            // 设置宽度为全屏，并设置底部对齐
            val lp = dialogWindow.attributes
            lp.gravity = Gravity.BOTTOM // 设置底部对齐
            lp.width = -1
            // The dim amount only takes effect because FLAG_DIM_BEHIND is added just below.
            lp.dimAmount = 0.35f
            dialogWindow.attributes = lp
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Skips a second show on an instance that is already attached, since adding the same
        // fragment again would throw.
        if (isAdded) return
        super.show(manager, tag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_recycle_type_sel, container)

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val spacingItemDecoration = SpacingItemDecoration()
        spacingItemDecoration.setDefaults()
        spacingItemDecoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
        recyclerView.addItemDecoration(spacingItemDecoration)
        
        // Runs once per dialog instance, so a recreated view reuses the existing adapter and
        // selection instead of appending the types to typeList a second time.
        if (adapter == null) {
            adapter = RecycleBinTypeListAdapter(R.layout.item_recycle_bin_type)
            adapter!!.apply {
                val typeValues = requireContext().resources.getIntArray(R.array.recycle_bin_type_id)
                val typeNames = requireContext().resources.getStringArray(R.array.recycle_bin_type_name)
                
                // 添加全部选项
                typeList.add(RecycleBinTypeData(-1, "全部"))
                
                // 添加其他类型
                for (i in typeValues.indices) {
                    // Both arrays are indexed by the ids array, so the names array needs at least
                    // as many entries. If it is shorter, this throws; if it is longer, the extra
                    // names are ignored.
                    typeList.add(RecycleBinTypeData(typeValues[i], typeNames[i]))
                }
                addData(typeList)
                
                // 如果有预选类型，设置选中状态
                val selectedType = if (arguments != null) requireArguments().getInt("SEL_TYPE_ID") else selectedTypeId
                selectType(selectedType)
            }
        }

        recyclerView.adapter = adapter
        // The click listener is set again on every view creation, so it always routes to this
        // fragment's onItemClicked.
        adapter!!.setOnItemClickListener { a: BaseQuickAdapter<*, *>, v: View, pos: Int -> onItemClicked(a, v, pos) }

        // 添加确定按钮点击事件
        view.findViewById<View>(R.id.done).setOnClickListener(this)
        return view
    }

    private fun onItemClicked(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        // A position with no item is ignored.
        val item = this.adapter!!.getItem(i) ?: return
        
        // 获取选中的类型值
        val typeId = item.typeId
        
        // 通知监听器并关闭对话框
        if (listener != null) {
            // Dismissing happens only after the listener has handled the id.
            listener!!.onTypeSelected(typeId)
            dismiss()
        }
    }


    /**
     * Read in onCreateDialog to decide whether MenuDialogAnimation is applied to the window.
     */
    private var animateDialog = true



    /**
     * 设置预选的类型
     */
    fun selectType(typeId: Int) {
        // 将typeId存储到selectedTypeId变量中
        selectedTypeId = typeId
        
        // 遍历列表找到对应的类型并设置选中状态
        for (i in typeList.indices) {
            // The first matching row wins. With no match, the adapter keeps its previous mark;
            // initially that is row 0, "全部". For example, selectType(-1) marks index 0.
            if (typeList[i].typeId == typeId) {
                // typeList is filled only after adapter is created. A call made before
                // onCreateView therefore loops over nothing and just records the id for later use.
                adapter!!.setSelectedPosition(i)
                break
            }
        }
    }

    class RecycleBinTypeListAdapter(layout: Int) : BaseQuickAdapter<RecycleBinTypeData, BaseViewHolder>(layout) {
        /**
         * Starts at 0, so the first row shows the check mark until another position is set.
         */
        private var selectedPosition = 0
        
        fun setSelectedPosition(position: Int) {
            selectedPosition = position
            // Rebinding every row hides the mark on the previously selected row as well as showing
            // it on the new one.
            notifyDataSetChanged()
        }
        
        override fun convert(helper: BaseViewHolder, item: RecycleBinTypeData) {
            helper.setText(R.id.type_name, item.typeName)
            
            // 根据选择状态显示或隐藏选中标记
            val checkImage = helper.getView<View>(R.id.check_image)
            // Exactly one row, the one at selectedPosition, shows check_image; every other row
            // hides it with GONE.
            if (helper.adapterPosition == selectedPosition) {
                checkImage.visibility = View.VISIBLE
            } else {
                checkImage.visibility = View.GONE
            }
        }
    }

    companion object {
    }
}
