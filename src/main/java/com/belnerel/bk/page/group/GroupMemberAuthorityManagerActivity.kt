/*
 * Shows one group member's permissions and lets the user toggle them, rename the member, or leave
 * or remove them from the group. onCreate loads the group and member from the intent, then
 * initViews binds them to the layout. Each switch writes its flag into the shared groupMember,
 * stores an undo lambda in pendingRevert and calls updateGroupMember. That method sends the whole
 * member, saves the server's copy to the local database on success and posts GroupChangedEvent, or
 * runs the undo on refusal or error. Admin status of the current user decides what is editable and
 * which removal dialog appears.
 */
package com.belnerel.bk.page.group

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.BkImageView
import com.belnerel.bk.view.ClearEditText
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import app.event.GroupChangedEvent

import app.dialog.VerifyCodeDialog

import io.reactivex.Single

class GroupMemberAuthorityManagerActivity : BaseActivity(), View.OnClickListener {

    /**
     * Passed to BkApp.isAdmin to pick the title, whether the switches are enabled, the quit label
     * and which confirm dialog opens.
     */
    private var group: Group? = null
    /**
     * Mutated in place before each request, so the request body carries the pending change;
     * rollbacks write the old value back here.
     */
    private var groupMember: GroupMemberNew? = null
    /**
     * Undo for the most recent switch change: it restores the flag on groupMember and flips the
     * switch back. updateGroupMember copies it at call time, so a later switch change cannot swap
     * the rollback of a request already in flight.
     */
    private var pendingRevert: (() -> Unit)? = null

    private fun readIntentExtras() {
        group = intent?.getParcelableExtra(PARAM_GROUP)
        groupMember = intent?.getParcelableExtra(PARAM_GROUP_MEMBER)
        if (groupMember == null) {
            finish()
        }
    }

    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        // Admins see a management title, other users a view of their own permissions.
        ToolbarHelper.setTitleText(if (BkApp.isAdmin(group!!)) "权限管理" else "我的权限")
        Glide.with(this).load(groupMember!!.memberIcon)
            .placeholder(if (BkUtil.isDarkMode()) R.drawable.ic_launcher_foreground_bk_white else R.drawable.ic_launcher_foreground_bk)
            .into(findViewById<CircleImageView>(R.id.member_icon))
        findViewById<TextView>(R.id.member_name).text = groupMember?.memberName
        // Only admins can toggle; for others the switches just display the stored flags.
        findViewById<SwitchCompat>(R.id.bk_authority_switch).isEnabled = BkApp.isAdmin(group!!)
        // Flags are Ints where 1 means on; any other value shows the switch as off.
        findViewById<SwitchCompat>(R.id.bk_authority_switch).isChecked = groupMember!!.hasBkAuthority == 1
        findViewById<SwitchCompat>(R.id.bk_authority_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if ((groupMember!!.hasBkAuthority == 1) == isChecked) return@setOnCheckedChangeListener
            if (!NetworkUtils.isConnected()) {
                showActivityToast("请检查网络连接")
                // The flag stays untouched while offline, so the guard above absorbs the callback
                // from this flip.
                buttonView.isChecked = !isChecked
            } else {
                // Must be written before the request, since updateGroupMember sends the whole
                // member object.
                groupMember!!.hasBkAuthority = if (isChecked) 1 else 0
                // The lambda restores the flag before flipping the switch, so the listener's guard
                // sees a match and no second request is sent.
                pendingRevert = { groupMember!!.hasBkAuthority = if (isChecked) 0 else 1; buttonView.isChecked = !isChecked }
                updateGroupMember(isChecked)
            }
        }
        findViewById<SwitchCompat>(R.id.bk_verify_switch).isEnabled = BkApp.isAdmin(group!!)
        findViewById<SwitchCompat>(R.id.bk_verify_switch).isChecked = groupMember!!.bkVerify == 1
        findViewById<SwitchCompat>(R.id.bk_verify_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if ((groupMember!!.bkVerify == 1) == isChecked) return@setOnCheckedChangeListener
            if (!NetworkUtils.isConnected()) {
                showActivityToast("请检查网络连接")
                buttonView.isChecked = !isChecked
            } else {
                groupMember!!.bkVerify = if (isChecked) 1 else 0
                pendingRevert = { groupMember!!.bkVerify = if (isChecked) 0 else 1; buttonView.isChecked = !isChecked }
                updateGroupMember(isChecked)
            }
        }
        findViewById<SwitchCompat>(R.id.query_other_member_switch).isEnabled = BkApp.isAdmin(group!!)
        findViewById<SwitchCompat>(R.id.query_other_member_switch).isChecked = groupMember!!.queryOtherMemberTrade == 1
        findViewById<SwitchCompat>(R.id.query_other_member_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if ((groupMember!!.queryOtherMemberTrade == 1) == isChecked) return@setOnCheckedChangeListener
            if (!NetworkUtils.isConnected()) {
                showActivityToast("请检查网络连接")
                buttonView.isChecked = !isChecked
            } else {
                groupMember!!.queryOtherMemberTrade = if (isChecked) 1 else 0
                pendingRevert = { groupMember!!.queryOtherMemberTrade = if (isChecked) 0 else 1; buttonView.isChecked = !isChecked }
                updateGroupMember(isChecked)
            }
        }
        findViewById<SwitchCompat>(R.id.update_other_member_switch).isEnabled = BkApp.isAdmin(group!!)
        findViewById<SwitchCompat>(R.id.update_other_member_switch).isChecked =
            groupMember!!.updateOtherMemberTrade == 1
        findViewById<SwitchCompat>(R.id.update_other_member_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if ((groupMember!!.updateOtherMemberTrade == 1) == isChecked) return@setOnCheckedChangeListener
            if (!NetworkUtils.isConnected()) {
                showActivityToast("请检查网络连接")
                buttonView.isChecked = !isChecked
            } else {
                groupMember!!.updateOtherMemberTrade = if (isChecked) 1 else 0
                pendingRevert = { groupMember!!.updateOtherMemberTrade = if (isChecked) 0 else 1; buttonView.isChecked = !isChecked }
                updateGroupMember(isChecked)
            }
        }
        // One button serves both cases; onClick picks the matching confirm dialog.
        findViewById<TextView>(R.id.quit_group).text = if (BkApp.isAdmin(group!!)) "移出群组" else "退出群组"

        // The name text and the icon beside it both open the rename dialog through onClick.
        findViewById<TextView>(R.id.member_name).setOnClickListener(this)
        findViewById<BkImageView>(R.id.iv_member_name).setOnClickListener(this)

        findViewById<FrameLayout>(R.id.quit_group_layout).setOnClickListener(this)
    }

    private fun updateMemberName(name: String) {
        // Kept so the local object can be rolled back if the server refuses or the call fails.
        val oldName = groupMember!!.memberName
        // The name is written and the request is blocked on inside the Single, so both run
        // wherever applySingleSchedulers subscribes it.
        val single = Single.create<Boolean> { emitter ->
                groupMember!!.memberName = name
                val apiResult =
                    BkApp.apiService.modifyGroupMember(groupMember!!).blockingGet()
                if (apiResult.isResultOk) {
                    val db = BkDb.instance
                    // The member returned by the server is written to the database, not the local
                    // object; an ok result is expected to carry data.
                    db.groupMemberNewDao().update(apiResult.data!!)
                    emitter.onSuccess(true)
                } else {
                    emitter.onSuccess(false)
                }
            }
        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ success ->
                if (success) {
                    showActivityToast("修改昵称成功")
                    // The visible name changes only after the server accepts it.
                    findViewById<TextView>(R.id.member_name).text = name
                    BkApp.eventBus.post(
                        GroupChangedEvent()
                    )
                } else {
                    // A refusal only restores the local name and shows no toast, unlike the error
                    // path below.
                    groupMember!!.memberName = oldName
                }
            }, { e ->
                LogUtils.e("opMemberName failed->", e)
                groupMember!!.memberName = oldName
                showActivityToast("修改昵称失败")
            })
    }

    /**
     * Runs for both an admin removing a member and a member leaving; either way it deletes
     * groupMember on the server.
     */
    private fun quitGroup() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val single = Single.create<Boolean> { emitter ->
                val apiResult =
                    BkApp.apiService.deleteGroupMember(groupMember!!).blockingGet()
                if (apiResult.isResultOk) {
                    val db = BkDb.instance
                    // Stores the returned member record with an update, as the other requests do.
                    db.groupMemberNewDao().update(apiResult.data!!)
                    emitter.onSuccess(true)
                } else {
                    emitter.onSuccess(false)
                }
            }
        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ success ->
                if (success) {
                    showActivityToast("移除成功")
                    BkApp.eventBus.post(
                        GroupChangedEvent()
                    )
                    // Closes the page once the member is gone; a refusal does nothing and leaves
                    // the page open.
                    finish()
                }
            }, { e ->
                LogUtils.e("quitGroup failed->", e)
                showActivityToast("移除失败")
            })
    }

    /**
     * Sends the whole member object, so the flag a switch just changed must already be written to
     * groupMember. The message prefix follows the new state: turning a switch on shows "开启成功" on
     * success or "开启失败" on a refusal or error.
     */
    private fun updateGroupMember(open: Boolean, tipMessage: String = if (open) "开启" else "关闭") {
        // Read now, before any later switch change can replace pendingRevert.
        val revert = pendingRevert
        // Unlike the other two requests, the API Single is mapped directly rather than blocked on
        // inside Single.create.
        val single = BkApp.apiService.modifyGroupMember(groupMember!!)
            .map<Boolean> { apiResult ->
                if (apiResult.isResultOk) {
                    val db: BkDb = BkDb.instance
                    db.groupMemberNewDao().update(apiResult.data!!)
                    true
                } else {
                    false
                }
            }
        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ success ->
                if (success) {
                    showActivityToast(tipMessage + "成功")
                    BkApp.eventBus.post(
                        GroupChangedEvent()
                    )
                } else {
                    showActivityToast(tipMessage + "失败")
                    // Puts both the flag and the switch back to what they showed before the tap.
                    revert?.invoke()
                }
            }, { e ->
                LogUtils.e("updateGroupMember failed->", e)
                showActivityToast(tipMessage + "失败")
                revert?.invoke()
            })
    }

    private fun showEditNameDialog() {
        // A centered dialog whose field starts with the current name and the cursor at its end.
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.dialog_edit_name, isBottom = false)
        val etName = dialog.findViewById<ClearEditText>(R.id.et_name)
        etName.setText(groupMember!!.memberName)
        etName.setSelection(etName.length())
        dialog.findViewById<TextView>(R.id.cancel).setOnClickListener { view ->
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.save).setOnClickListener { view ->
            val newName = etName.text.toString().trim()
            // The name is trimmed first, so a name of only spaces is rejected and the dialog stays
            // open.
            if (newName.isEmpty()) {
                showActivityToast("昵称不能为空哦")
                return@setOnClickListener
            }
            updateMemberName(newName)
            // The dialog closes right away; the result comes later as a toast from
            // updateMemberName.
            dialog.dismiss()
        }
        dialog.show()
        // The keyboard is requested 200 ms after show(), once the dialog is on screen.
        BkApp.mainHandler.postDelayed({
            KeyboardUtils.showSoftInput(
                etName
            )
        }, 200)
    }

    private fun showQuitConfirmDialog() {
        // Non-admin path: the message names the group, and the dialog's delete action calls
        // quitGroup.
        VerifyCodeDialog(this)
            .setMessage("您正在退出群组“" + group!!.groupName + "”，退出后，将不能再查看该群组的数据，继续退出，请输入验证码：")
            .setDeleteAction("退出") { v -> quitGroup() }
            .show()
    }

    private fun showRemoveMemberDialog() {
        // Admin path: the message names the member being removed, and the action also calls
        // quitGroup.
        VerifyCodeDialog(this)
            .setMessage("您正在将“" + groupMember!!.memberName + "”移除群组，移除后，将不能再查看该群组的数据，继续移除，请输入验证码：")
            .setDeleteAction("移除") { v -> quitGroup() }
            .show()
    }

    override fun onClick(v: View) {
        val id = v.id
        // Clicks from any other view registered here are ignored.
        when (id) {
            R.id.member_name, R.id.iv_member_name -> showEditNameDialog()
            R.id.quit_group_layout -> {
                if (BkApp.isAdmin(group!!)) {
                    showRemoveMemberDialog()
                } else {
                    showQuitConfirmDialog()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews looks up its views, and the extras must be read
        // before initViews dereferences group and groupMember.
        setContentView(R.layout.activity_group_member_authority_manager)
        readIntentExtras()
        initViews()
    }

    companion object Launcher {

        private const val PARAM_GROUP = "PARAM_GROUP"
        private const val PARAM_GROUP_MEMBER = "PARAM_GROUP_MEMBER"

        /**
         * Builds the intent from the application context; with private keys this is the only way
         * to supply both parcelables.
         */
        fun newIntent(
            group: Group,
            groupMemberNew: GroupMemberNew
        ): Intent {
            val intent = Intent(
                BkApp.appContext,
                GroupMemberAuthorityManagerActivity::class.java
            )
            intent.putExtra(PARAM_GROUP, group)
            intent.putExtra(PARAM_GROUP_MEMBER, groupMemberNew)
            return intent
        }
    }
}
