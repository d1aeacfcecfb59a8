/*
 * Shows the current user's groups in a list and lets them select, create, edit, manage or delete
 * one. On start it makes sure the current group has a member record, asking the server to generate
 * one if the local table has none. Only after that does it load the groups from the local
 * database, attach each group's members and pass the result to the adapter. Later reloads come
 * from the app event bus. Switching groups rewrites the user's current group, book set and book or
 * project, sends them to the server, and puts the saved values back if anything fails.
 */
package com.belnerel.bk.page.group

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.VerifyCodeDialog
import app.event.GroupEvent
import app.event.GroupRefreshEvent
import app.event.GroupSelectedEvent
import app.event.SyncDataEvent
import app.sync.VipRepository
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.GroupListAdapter
import com.belnerel.bk.bean.db.GroupListItem
import com.belnerel.bk.bean.db.GroupMemberItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import io.reactivex.Single
import decoration.SpacingItemDecoration

class GroupListActivity : BaseActivity() {

    /**
     * Created in initView and filled by loadData. deleteGroup also removes rows from it; other
     * callbacks reach it through safe calls.
     */
    private var adapter: GroupListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_manage)
        // initView must run first so the adapter exists when loadData's result arrives; otherwise
        // the safe call in loadData would silently drop the list.
        initView()
        checkAndLoadData()
        subscribeEvents()
    }

    private fun subscribeEvents() {
        // Bound to autoDisposeScope. Event types not matched below are ignored.
        BkApp.eventBus.observeEvents()
                .`as`(autoDisposeScope())
                .subscribe {
                    when (it) {
                        is GroupEvent -> {
                            when (it.state) {
                                // State 0 shows a loading dialog and starts a member sync for the
                                // group. The dialog is only closed when a SyncDataEvent arrives.
                                0 -> {
                                    showDialog("数据同步中，请稍后...")
                                    VipRepository.syncGroupMembers(BkApp.currUserId(), it.groupId, false)
                                }
                                1 -> {
                                    loadData()
                                }
                            }
                        }

                        is SyncDataEvent -> {
                            when (it.syncState) {
                                // Sync state 0 only closes the dialog; state 1 also reloads the
                                // list. Any other state leaves the dialog showing.
                                0 -> {
                                    dismissLoadingDialog()
                                }

                                1 -> {
                                    dismissLoadingDialog()
                                    loadData()
                                }
                            }
                        }

                        is GroupRefreshEvent -> {
                            loadData()
                        }

                        is GroupSelectedEvent -> {
                            // switchCurrentGroup posts this event after a successful switch, so
                            // each switch made here ends in a group sync for the new group.
                            VipRepository.syncGroup(BkApp.currUserId(), it.group.groupId)
                        }
                    }
                }
    }

    private fun checkAndLoadData() {
        // The database query and the blocking server call both run inside the Single body, on
        // whatever scheduler applySingleSchedulers assigns.
        Single.create<Boolean> {
            val groupMembers = BkDb.instance.groupMemberNewDao().getCurrGroupMembersIgnoreDelete(BkApp.currGroupId())
            // A null member list and an empty one both take the server path.
            if (groupMembers?.isNotEmpty() == true) {
                it.onSuccess(true)
            } else {
                val result = BkApp.apiService.generateDefGroupMemberNew(BkApp.currGroupId(), BkApp.currUserId(),
                        BkApp.currUser.nickname ?: "", BkApp.currUser.icon ?: "").blockingGet()
                if (result.isResultOk) {
                    // The member is inserted only when the server returns data. Success is still
                    // reported without data, so the list loads anyway.
                    result.data?.let {
                        BkDb.instance.groupMemberNewDao().insert(it)
                    }
                    it.onSuccess(true)
                } else {
                    // On a server-side failure the list is not loaded. Thrown errors, such as
                    // network errors, only reach the error consumer below, which just logs them.
                    this@GroupListActivity.showActivityToast(result.desc)
                    it.onSuccess(false)
                }
            }
        }.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    if (it) {
                        loadData()
                    }
                }, {
                    LogUtils.e("checkAndLoadData failed->", it)
                })
    }

    private fun initView() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText("我的群组")
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            // This callback only ends the refresh animation with the success flag; it does not
            // call loadData itself.
            VipRepository.pullGroupList { success: Boolean ->
                val refreshLayout: SmartRefreshLayout = findViewById(R.id.refresh_layout)
                refreshLayout.finishRefresh(success)
            }
        }
        adapter = GroupListAdapter()
        findViewById<RecyclerView>(R.id.group_list).layoutManager = LinearLayoutManager(getContext())
        val dec = SpacingItemDecoration(1, 0)
        dec.setSpacing(SizeUtils.dp2px(9f))
        findViewById<RecyclerView>(R.id.group_list).addItemDecoration(dec)
        findViewById<RecyclerView>(R.id.group_list).adapter = adapter
        adapter?.setOnGroupClickListener(object : GroupListAdapter.OnGroupClickListener {
            override fun onGroupClick(item: GroupListItem) {
                showGroupOptions(item)
            }
        })
        findViewById<ImageView>(R.id.add_group).setOnClickListener {
            showCreateGroupDialog()
        }
    }

    private fun loadData() {
        // map comes before applySingleSchedulers, so buildGroupListItems and its per-group DAO
        // queries run on the same scheduler as the query, not on the subscriber's thread.
        BkDb.instance.groupDao().getCurrUserGroups(BkApp.currUserId())
                .map {
                    buildGroupListItems(it)
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    adapter?.setNewData(it)
                }, {
                    LogUtils.e("loadData failed->", it)
                    this@GroupListActivity.showActivityToast("读取数据失败")
                })
    }

    /**
     * Wraps each group and attaches its members, flagging as admin every member whose memberId
     * equals the group's adminId. For example, with adminId "u1" and members u1 and u2, only u1 is
     * flagged.
     */
    private fun buildGroupListItems(dataList: List<Group>): List<GroupListItem> {
        val resultList = ArrayList<GroupListItem>()
        val memberDao = BkDb.instance.groupMemberNewDao()
        dataList.forEach { group ->
            val item = GroupListItem(group)
            val members = memberDao.getGroupMemberList(group.groupId) as ArrayList<GroupMemberItem>
            //update group admin
            members.forEach {
                if (group.adminId == it.memberId) {
                    it.isGroupAdmin = true
                }
            }
            item.groupMembers = members
            resultList.add(item)
        }
        return resultList
    }

    private fun showCreateGroupDialog() {
        // Creating a group (mode 0) requires VIP, while the other button (mode 1) opens
        // GroupActivity without that check. The dialog stays open when the VIP tip is shown.
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.p_dlg_create_group)
        dialog.findViewById<View>(R.id.create).setOnClickListener {
            if (BkApp.currUser.isUserVip()) {
                startActivity(GroupActivity.createAddIntent(0))
                dialog.dismiss()
            } else {
                BkUtil.showOpenVipTip(this, "开通会员才能创建群组哦")
            }
        }
        dialog.findViewById<View>(R.id.delete).setOnClickListener {
            startActivity(GroupActivity.createAddIntent(1))
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showGroupOptions(item: GroupListItem) {
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.p_dlg_group_list_options)
        // Admin status comes only from comparing the current user id with the group's adminId.
        // Non-admins lose the modify and delete entries and their separators, and the manage entry
        // is relabelled.
        val currUserIsAdmin = BkApp.currUserId() == item.group.adminId
        dialog.findViewById<View>(R.id.line_2).visibility = if (currUserIsAdmin) View.VISIBLE else View.GONE
        dialog.findViewById<TextView>(R.id.modify_group).visibility = if (currUserIsAdmin) View.VISIBLE else View.GONE
        dialog.findViewById<View>(R.id.line_3).visibility = if (currUserIsAdmin) View.VISIBLE else View.GONE
        dialog.findViewById<TextView>(R.id.delete_group).visibility = if (currUserIsAdmin) View.VISIBLE else View.GONE
        dialog.findViewById<TextView>(R.id.manage_group).text = if (currUserIsAdmin) "管理群组" else "查看权限"
        dialog.findViewById<TextView>(R.id.select_group)?.setOnClickListener {
            // Picking the group that is already current just closes the dialog, with no server
            // call.
            if (TextUtils.equals(BkApp.currUser.userExtra.currGroupId, item.group.groupId)) {
                dialog.dismiss()
            } else {
                switchCurrentGroup(item.group)
                dialog.dismiss()
            }
        }
        dialog.findViewById<TextView>(R.id.manage_group)?.setOnClickListener {
            if (currUserIsAdmin) {
                startActivity(GroupMemberManagerActivity.newIntent(item.group.groupId))
            } else {
                // This is the non-admin path. The !! throws if no member row exists for this user
                // in the group.
                val groupMemberNew = BkDb.instance.groupMemberNewDao().getGroupMember(item.group.groupId, BkApp.currUserId())
                startActivity(GroupMemberAuthorityManagerActivity.newIntent(item.group, groupMemberNew!!))
            }
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.modify_group)?.setOnClickListener {
            // Visitors get a login prompt, and the options dialog stays open.
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(this)
                return@setOnClickListener
            }
            startActivity(GroupActivity.createModifyIntent(item.group))
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.delete_group)?.setOnClickListener {
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(this)
                return@setOnClickListener
            }
            // Deletion is refused for the group in current use, and when more than one member
            // remains. For example, an admin alone gives a size of 1 and is allowed.
            if (BkApp.currUser.userExtra.currGroupId == item.group.groupId) {
                this@GroupListActivity.showActivityToast("群组正在使用中，不可删除")
                return@setOnClickListener
            }
            val members = BkDb.instance.groupMemberNewDao().getGroupMemberList(item.group.groupId)
            if (members.size > 1) {
                this@GroupListActivity.showActivityToast("请先移除群组成员再删除")
                return@setOnClickListener
            }
            // The group is only deleted from the confirmation dialog's delete action.
            showDeleteConfirm(item)
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showDeleteConfirm(item: GroupListItem) {
        val dlg = VerifyCodeDialog(this)
        val showDlg = dlg.setDeleteAction {
            deleteGroup(item)
        }
        showDlg.show()
    }

    /**
     * On success the server returns the group and it is written back with update, not deleted, so
     * the local row stays. Only the adapter row is removed.
     */
    private fun deleteGroup(item: GroupListItem) {
        BkApp.apiService.deleteGroup(item.group)
                .map {
                    if (it.isResultOk) {
                        BkDb.instance.groupDao().update(it.data!!)
                        true
                    } else {
                        false
                    }
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    if (it) {
                        // The index is found by groupId before the removal, because
                        // notifyItemRemoved needs the position the row held.
                        val indexToRemove = adapter!!.data.indexOfFirst { element -> element.group.groupId == item.group.groupId }
                        adapter?.data?.remove(item)
                        adapter?.notifyItemRemoved(indexToRemove)
                        this@GroupListActivity.showActivityToast("删除群组成功")
                    }
                }, {
                    LogUtils.e("deleteGroup failed->", it)
                    this@GroupListActivity.showActivityToast("删除群组失败")
                })
    }

    /**
     * The lint suppression is needed because this subscription is not bound to autoDisposeScope.
     */
    @SuppressLint("AutoDispose", "CheckResult")
    private fun switchCurrentGroup(group: Group) {
        // The current group, book set, book, project and type go back to these on a failure.
        val saved = BkApp.currUser.userExtra.copy()
        // Called on a failed result, on success with null data and from the error callback. All
        // three therefore leave userExtra as it was before the switch.
        fun restoreCurrent() = BkApp.currUser.userExtra.let {
            it.currGroupId = saved.currGroupId
            it.currBookSetId = saved.currBookSetId
            it.currBookId = saved.currBookId
            it.currProjectId = saved.currProjectId
            it.currType = saved.currType
        }
        Single.create<OptionalValue<GroupSelectedEvent>> {
            if (!NetworkUtils.isConnected()) {
                this@GroupListActivity.showActivityToast("请检查网络连接")
                return@create
            }
            // userExtra is changed in place before the server call, so the new selection is
            // visible elsewhere until the call succeeds or restoreCurrent runs.
            val userExtra = BkApp.currUser.userExtra
            userExtra.currGroupId = group.groupId
            // Takes the first book set of the group. An empty list makes [0] throw, which goes to
            // the error callback and restores the old values.
            val firstBookSet = BkDb.instance.bookSetDao().queryAllBookSet(group.groupId).blockingGet()[0]
            userExtra.currBookSetId = firstBookSet.bookSetId
            // With currType 1 the first book is chosen. Otherwise the first project is chosen, and
            // if the book set has no projects, currType is forced to 1 and the first book is used.
            if (userExtra.currType == 1) {
                val firstBook = BkDb.instance.bookDao().queryAllBookInBookSet(group.groupId, firstBookSet.bookSetId)
                        .blockingGet()[0]
                userExtra.currBookId = firstBook.bookId
            } else {
                val firstProject = BkDb.instance.projectDao().queryAllProjectInBookSet(
                        group.groupId, firstBookSet.bookSetId
                ).blockingGet()
                if (firstProject.isEmpty()) {
                    userExtra.currType = 1
                    val firstBook = BkDb.instance.bookDao().queryAllBookInBookSet(group.groupId, firstBookSet.bookSetId)
                            .blockingGet()[0]
                    userExtra.currBookId = firstBook.bookId
                } else {
                    userExtra.currProjectId = firstProject[0].projectId
                }
            }
            // On success the returned record is saved locally. The app's current group and the
            // user's member info for it are then set, in that order.
            val result = BkApp.apiService.updateUserExtra(userExtra).blockingGet()
            if (result.isResultOk) {
                if (result.data != null) {
                    BkDb.instance.userExtraDao().update(result.data!!)
                    BkApp.currGroup = group
                    BkApp.currUserGroupMemberInfo = BkDb.instance
                            .groupMemberNewDao().getCurrGroupMember(group.groupId, BkApp.currUserId())
                    // OptionalValue lets the Single report "no switch" without signalling an
                    // error, so the success toast and event are skipped.
                    it.onSuccess(OptionalValue.of(GroupSelectedEvent(group)))
                } else {
                    restoreCurrent()
                    it.onSuccess(OptionalValue.empty())
                }
            } else {
                restoreCurrent()
                this@GroupListActivity.showActivityToast(result.desc)
                it.onSuccess(OptionalValue.empty())
            }
        }.applySingleSchedulers()
                .subscribe({ result ->
                    if (result.isPresent) {
                        this@GroupListActivity.showActivityToast("切换群组成功")
                        // Posting this event leads back to subscribeEvents, which starts syncGroup
                        // for the new group.
                        BkApp.eventBus.post(result.get())
                    }
                }, {
                    // Any thrown error, such as a missing book set or book, lands here and
                    // restores the saved selection.
                    restoreCurrent()
                    LogUtils.e("updateCurrSelGroup failed->", it)
                    this@GroupListActivity.showActivityToast("切换群组失败")
                })
    }
}
