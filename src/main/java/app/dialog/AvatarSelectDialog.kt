/*
 * Bottom dialog with a horizontal avatar list. A tap passes the avatar name to onCoverSelected and
 * then calls refreshAvatars(position), and the dialog stays open. The adapter and its click
 * handler are made when the fragment is built, before any view exists. showAnimation is read only
 * in onCreateDialog, so setShowAnimation must be called before the dialog is created for it to
 * count.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.UserAvatarListAdapter

/**
 * 头像选择: a bottom dialog with the user_avatar list; a tap hands the avatar name to the listener.
 */
class AvatarSelectDialog : DialogFragment() {

    private val adapter = UserAvatarListAdapter(BkApp.appContext, R.layout.item_user_avatar)

    private var selectListener: CoverSelectListener? = null

    private var showAnimation = true

    init {
        // There is no dismiss here, so the user can tap several avatars and the listener gets each
        // one in turn.
        adapter.setOnItemClickListener { _, _, position ->
            val avatar = adapter.getItem(position) ?: return@setOnItemClickListener
            selectListener?.onCoverSelected(avatar)
            adapter.refreshAvatars(position)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.Picker_Date_Dialog_Animation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.run {
            // When this is false, windowAnimations stays as the dialog's theme sets it.
            if (showAnimation) {
                attributes.windowAnimations = R.style.SelectDialogAnimation
            }
            val params = attributes
            params.gravity = Gravity.BOTTOM
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Assigning the params back makes the window apply the gravity and width.
            attributes = params
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dialog_cover_select, container)
        val recyclerView = v.findViewById<RecyclerView>(R.id.cover_select_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter
        return v
    }

    fun setShowAnimation(show: Boolean) {
        showAnimation = show
    }

    fun setOnCoverSelectListener(listener: CoverSelectListener) {
        selectListener = listener
    }

    interface CoverSelectListener {
        fun onCoverSelected(cover: String)
    }
}
