/*
 * Shows a full-width dialog pinned to the bottom of the screen, listing covers in a horizontal
 * RecyclerView and reporting the tapped cover. The adapter is built once in init, seeded with the
 * preselected cover name, so it exists before onCreateView attaches it to the list. A tap goes
 * through onItemClick, which passes the cover string to the CoverSelectListener and then moves the
 * adapter's selection to that row. showAnimation is read only in onCreateDialog, so
 * setShowAnimation has to be called before the dialog is created.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.CoverListAdapter
import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * 封面选择
 */
class CoverSelectDialog(selCoverName: String) : DialogFragment() {

    /**
     * Fragments are recreated by the framework through a public no-argument constructor; this one
     * delegates with an empty name, so a recreated dialog has no preselected cover.
     */
    constructor() : this("")

    /**
     * Built with the application context rather than the activity, so it can be created in init
     * before the fragment is attached.
     */
    private val adapter: CoverListAdapter

    private var selectListener: CoverSelectListener? = null

    private var showAnimation = true

    init {
        adapter = CoverListAdapter(
            BkApp.appContext,
            R.layout.item_cover_layout,
            selCoverName
        )
        adapter.setOnItemClickListener { adapter1, view, position ->
            onItemClick(adapter1, view, position)
        }
    }

    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A null item makes the tap a no-op: no callback and no selection change.
        val cover = this.adapter.getItem(position) ?: return
        selectListener?.onCoverSelected(cover)
        this.adapter.setSelectedIndex(position)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.Picker_Date_Dialog_Animation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cover_select)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.run {
            if (showAnimation) {
                attributes.windowAnimations = R.style.SelectDialogAnimation
            }
            // Writing the copy back through attributes pushes every change to the window,
            // including the animation set just above.
            val params = attributes
            params.gravity = Gravity.BOTTOM
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The dim level only applies because FLAG_DIM_BEHIND is added below.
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
        // Committing the show transaction after the host has saved its state would throw
        // IllegalStateException, so the call is dropped instead.
        if (isStateSaved) {
            return
        }
        super.show(manager, tag)
    }

    fun setSelectListener(listener: CoverSelectListener) {
        selectListener = listener
    }

    interface CoverSelectListener {
        fun onCoverSelected(cover: String)
    }

    fun setShowAnimation(show: Boolean) {
        showAnimation = show
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.dialog_cover_select, container)
        val coverRecyclerView = v.findViewById<RecyclerView>(R.id.cover_select_recycler_view)
        coverRecyclerView.layoutManager = LinearLayoutManager(
            requireContext(),
            RecyclerView.HORIZONTAL, false
        )
        // The list's own size never depends on its contents, so adapter changes do not force the
        // RecyclerView to re-measure itself.
        coverRecyclerView.setHasFixedSize(true)
        coverRecyclerView.adapter = adapter
        return v
    }
}
