/*
 * Shows a bottom-anchored list of group members and reports the chosen member's id through
 * OnMemberSelectedListener when save is tapped. onCreateDialog styles the window; onCreateView
 * inflates the list, creates the adapter and wires the cancel and save buttons. setGroupMembers
 * only has an effect after onCreateView has created the adapter. Tapping a row selects it only if
 * the member has bookkeeping authority; otherwise a toast asks for it. Save dismisses the dialog
 * only when a listener is set and a row is selected.
 */
package app.dialog

import android.annotation.SuppressLint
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import decoration.SpacingItemDecoration
import com.bumptech.glide.Glide
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.GroupMemberItem
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GroupMemberPickerDialog : DialogFragment() {
    private var listener: OnMemberSelectedListener? = null
    private var memberAdapter: MemberAdapter? = null
    /**
     * Always true, so the slide-from-bottom animation is always applied.
     */
    private val cancelable = true
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.dialog_full_screen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_group_member_picker)
        dialog.setCanceledOnTouchOutside(true)
        val window: Window? = dialog.window
        if (window != null) {
            if (cancelable) {
                window.attributes.windowAnimations = R.style.dialog_animation_slide_bottom
            }

            // Pins the window to the bottom at full width and dims what lies behind it to 0.35.
            val params = window.attributes
            params.gravity = Gravity.BOTTOM
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.dimAmount = 0.35f
            window.attributes = params
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Skips showing when the fragment is already added, so repeated taps do not open a second
        // copy.
        if (isAdded) {
            return
        }
        super.show(manager, tag)
    }

    @SuppressLint("AutoDispose", "CheckResult")
    fun setGroupMembers(groupMembers: List<GroupMemberItem>) {
        // Does nothing while memberAdapter is null, meaning before onCreateView. Replacing the
        // data does not reset selectedPosition.
        memberAdapter?.setNewData(groupMembers)
    }

    fun setOnMemberSelectedListener(listener: OnMemberSelectedListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.dialog_group_member_picker, container)
        val memberRv: RecyclerView = rootView.findViewById(R.id.member_rv)
        memberRv.setHasFixedSize(true)
        memberRv.layoutManager = LinearLayoutManager(requireContext())
        val itemDecoration = SpacingItemDecoration()
        itemDecoration.setDefaults()
        // Gives each row a 16dp left margin.
        itemDecoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
        memberRv.addItemDecoration(itemDecoration)
        memberAdapter = MemberAdapter(R.layout.adapter_group_member_list_item)
        // The shared empty layout gets its text replaced with a member-specific message.
        memberAdapter?.setEmptyView(R.layout.empty_no_data, memberRv)
        val contentTv =
            memberAdapter?.emptyView?.findViewById<TextView>(R.id.content_tv)
        contentTv?.text = "暂无群组成员"
        memberRv.adapter = memberAdapter
        memberAdapter?.setOnItemClickListener { adapter, view, position ->
            onMemberItemClick(adapter, view, position)
        }
        rootView.findViewById<View>(R.id.cancel).setOnClickListener { v -> onCancelClick(v) }
        rootView.findViewById<View>(R.id.save).setOnClickListener { v -> onConfirmClick(v) }
        return rootView
    }

    private fun onMemberItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A position with no item returns without doing anything.
        val item: GroupMemberItem =
            memberAdapter?.getItem(position) as GroupMemberItem? ?: return
        // Any non-zero hasBkAuthority allows selection; 0 shows the toast instead.
        if (item.hasBkAuthority != 0) {
            memberAdapter?.selectMember(item.memberId)
        } else {
            showFragmentToast("请先授予记账权限")
        }
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    private fun onConfirmClick(v: View) {
        // With no listener, save does nothing and the dialog stays open. Likewise, while
        // selectedPosition is -1 the item is null and nothing happens.
        if (listener != null) {
            val adapter = memberAdapter ?: return
            val item: GroupMemberItem? =
                adapter.getItem(adapter.selectedPosition) as GroupMemberItem?
            if (item != null) {
                listener?.onMemberSelected(item.memberId)
                dismiss()
            }
        }
    }

    interface OnMemberSelectedListener {
        fun onMemberSelected(memberId: String)
    }

    private class MemberAdapter(layoutResId: Int) :
        BaseQuickAdapter<GroupMemberItem, BaseViewHolder>(layoutResId) {
        /**
         * -1 means no selection; otherwise this is an index into data set by selectMember.
         */
        var selectedPosition = -1
            private set

        /**
         * Binds name, avatar and role text, and shows the select indicator only on the row at
         * selectedPosition.
         */
        override fun convert(holder: BaseViewHolder, item: GroupMemberItem) {
            holder.setText(R.id.member_name_tv, item.memberName)
            val memberIconTv = holder.getView<ImageView>(R.id.member_icon_tv)
            Glide.with(memberIconTv)
                .load(item.memberIcon)
                .placeholder(
                    if (BkUtil.isDarkMode()) R.drawable.icon_default_user else R.drawable.icon_default_user_light
                )
                .into(memberIconTv)
            // Admins show the admin label no matter what their authority is. Other members show
            // granted only when hasBkAuthority is exactly 1.
            if (item.isGroupAdmin) {
                holder.setText(R.id.member_account_tx, "管理员")
            } else {
                holder.setText(
                    R.id.member_account_tx,
                    if (item.hasBkAuthority == 1) "已获得记账权限" else "未获得记账权限"
                )
            }
            val selectView = holder.getView<View>(R.id.select_view)
            selectView.visibility =
                if (holder.adapterPosition == selectedPosition) View.VISIBLE else View.GONE
        }

        // Keeps the previous selection when no member matches
        fun selectMember(memberId: String) {
            // Scans in order and stops at the first matching memberId. notifyDataSetChanged then
            // rebinds every row, hiding the indicator on the old selection.
            val memberItems = data
            val count = memberItems.size
            if (count > 0) {
                var i = 0
                do {
                    if (TextUtils.equals(memberItems[i].memberId, memberId)) {
                        selectedPosition = i
                        break
                    }
                    i++
                } while (i < count)
            }
            notifyDataSetChanged()
        }
    }
}
