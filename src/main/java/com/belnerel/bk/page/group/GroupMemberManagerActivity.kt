/*
 * Shows the members of one group read from the local database. It lets the group admin invite
 * members or hand the admin role to another member, and lets other members quit the group.
 * onCreate reads the group id from the launching intent, loads the group, builds the views and
 * starts loading members, and a GroupChangedEvent from the app event bus reloads the list. Each
 * database or network step runs inside a Single passed through applySingleSchedulers and
 * autoDisposeScope, and its success or error callback updates the UI. The group field is shared by
 * all of these steps and must be set before initViews runs.
 */
package com.belnerel.bk.page.group

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import decoration.SpacingItemDecoration
import app.dialog.GroupMemberPickerDialog
import app.dialog.VerifyCodeDialog
import app.dialog.WeChatInviteDialog
import app.event.GroupChangedEvent
import app.event.GroupSelectedEvent
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.GroupMemberListAdapter
import com.belnerel.bk.bean.db.GroupMemberItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.GroupDao
import com.belnerel.bk.db.dao.GroupMemberNewDao
import com.belnerel.bk.db.dao.UserExtraDao
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * ### 群成员管理页面：群成员管理，转让管理员，退出群
 *
 */
class GroupMemberManagerActivity : BaseActivity() {
    companion object Launcher {
        private const val PARAM_GROUP_ID = "PARAM_GROUP_ID"

        /**
         * Builds the intent from the application context, so callers need no Activity. groupId
         * must be non-empty, or the page finishes right after it is created.
         */
        fun newIntent(groupId: String): Intent {
            val intent = Intent(BkApp.appContext, GroupMemberManagerActivity::class.java)
            intent.putExtra(PARAM_GROUP_ID, groupId)
            return intent
        }
    }

    /**
     * Null until initViews creates it. Every use goes through ?., so calls made before then do
     * nothing.
     */
    private var adapter: GroupMemberListAdapter? = null
    /**
     * The group shown on this page. readGroupFromIntent sets it, a reload with showLoading=true
     * replaces it, and its adminId is changed in place during a transfer.
     */
    private lateinit var group: Group


    /**
     * 订阅EventBus事件，群组改变时更新成员列表
     *
     */
    private fun subscribeEvents() {
        // Events of any type arrive here and onGroupEvent filters them. This is subscribed last in
        // onCreate, after the adapter exists.
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe { event -> onGroupEvent(event) }
    }

    /**
     * 群组事件处理，结果更新群组成员列表
     *
     * @param event
     */
    private fun onGroupEvent(event: Any?) {
        // Reloads with the default showLoading=false, so the cached group is kept and only the
        // member rows are read again.
        if (event is GroupChangedEvent) {
            loadData()
        }
    }


    /**
     * 群成员超过一个，并且用户不是VIP，则显示提示成为VIP，然后才能添加多个群成员
     *
     */
    private fun showVipRequiredTip() {
        // Reached only for non-VIP users, and it returns silently before the adapter exists. The
        // count uses the rows shown now: with 0 or 1 member the invite dialog still opens, while 2
        // or more show the membership toast instead.
        val currGroupMembers = adapter?.data ?: return
        val currGroupMemberCount = currGroupMembers.size
        if (currGroupMemberCount >= 2) {
            showActivityToast("开通会员可以添加任意多个群组成员哦")
        } else {
            showAddMemberDialog()
        }
    }


    /**
     * 退群后切换到其他群组
     *
     */
    private fun switchToNextGroup() {
        // Runs after the current user has left the group. The emitted Boolean drives
        // onQuitFinished: true closes this page, and false means the user has no group left.
        val single = Single.create<Boolean> { emitter ->
            switchCurrentGroup(emitter)
        }

        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->

                onQuitFinished(result)
            }, { throwable ->
                LogUtils.e("switchToNextGroup failed->", throwable)
                showActivityToast("切换群组失败")
            })
    }


    /**
     * Uses blockingGet on the database and API calls, so each result is awaited in turn on
     * whatever scheduler applySingleSchedulers chose. It picks the first listed group of the user
     * and the first book set and first book in it. It records them in the UserExtra, sends that to
     * the server and, on success, stores the returned copy locally.
     */
    private fun switchCurrentGroup(emitter: SingleEmitter<Boolean>) {
        val bkDb: BkDb = BkDb.getInstance()
        val userGroups: List<Group> = bkDb.groupDao().getCurrUserGroups(BkApp.currUserId()).blockingGet()

        // Compared with the group this page shows. Quitting a group other than the selected one
        // needs no switch, so the page just closes.
        val selGroupId: String = BkApp.currGroup.groupId

        // 只有退出的是当前选中的群组，才需要切换到其他群组
        if (selGroupId != group.groupId) {
            emitter.onSuccess(true)
            return
        }


        // An empty list means no group is left, and emitting false sends onQuitFinished to the
        // login page.
        if (userGroups.isNotEmpty()) {
            val nextGroup = userGroups[0]

            val userExtra: UserExtra = BkApp.currUser.userExtra
            userExtra.currGroupId = nextGroup.groupId
            val bookSetList: MutableList<BookSet> = bkDb.bookSetDao().queryAllBookSet(nextGroup.groupId).blockingGet()
            // Index 0 throws if the group has no book set, and the same holds below for a book set
            // with no book. Single.create turns the exception into an error, which ends in the
            // 切换群组失败 toast.
            val nextBookSet: BookSet = bookSetList[0]
            userExtra.currBookSetId = nextBookSet.bookSetId

            val bookList: MutableList<Book> = bkDb.bookDao().queryAllBookInBookSet(nextGroup.groupId, nextBookSet.bookSetId).blockingGet()
            val nextBook: Book = bookList[0]
            userExtra.currBookId = nextBook.bookId
            userExtra.currType = 1

            val apiResult: ApiResult<UserExtra> = BkApp.apiService.updateUserExtra(userExtra).blockingGet()
            val serviceDataOk: Boolean = apiResult.isResultOk
            if (serviceDataOk) {
                //                        切换账本：更新数据库中userExtra
                val userExtraDao: UserExtraDao = bkDb.userExtraDao()
                // The server's copy goes to the database, while the in-memory user keeps the
                // locally edited object.
                userExtraDao.update(apiResult.data!!)
                BkApp.currUser.userExtra = userExtra

                showActivityToast("退出成功")

                BkApp.eventBus.post(GroupSelectedEvent(nextGroup))
            } else {
                // A server-side failure only shows desc. Execution still reaches onSuccess(true)
                // below, so the page closes in both branches.
                showActivityToast(apiResult.desc)
            }

            emitter.onSuccess(true)
        } else {
            // 退出了身上最后一个群组
            emitter.onSuccess(false)
        }

    }

    /**
     * On false, every activity is finished and LoginByWX is started on its own.
     */
    private fun onQuitFinished(result: Boolean) {
        if (result) {
            finish()
        } else {
            ActivityUtils.finishAllActivities()

            val intent = LoginByWX.createIntent(1)
            startActivity(intent)
        }
    }


    /**
     * A missing or empty id finishes the activity and leaves group uninitialized, which onCreate
     * checks before touching views. The lookup runs on the calling thread, and the !! throws if no
     * row exists for the id.
     */
    private fun readGroupFromIntent() {
        val groupId = intent.getStringExtra(Launcher.PARAM_GROUP_ID) ?: ""
        val isGroupIdEmpty = TextUtils.isEmpty(groupId)
        if (isGroupIdEmpty) {
            finish()
            return
        }

//        从本地是数据库中取出群组
        val groupDao: GroupDao = BkDb.getInstance().groupDao()
        group = groupDao.getGroupById(groupId)!!
    }

    /**
     * Needs group set. The current user's admin status picks the layout: the admin sees the add
     * icon and a transfer-admin button, and everyone else sees no icon and a quit button.
     */
    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)

        setupToolbar(toolbar)

        ToolbarHelper.setTitleText(group.groupName)

        adapter = GroupMemberListAdapter()


        //        设置群成员列表
        findViewById<RecyclerView>(R.id.member_list).layoutManager = LinearLayoutManager(this)

        val spacingItemDecoration = SpacingItemDecoration()
        spacingItemDecoration.setDefaults()
        val itemSpacing = ConvertUtils.dp2px(16f)
        spacingItemDecoration.setMargin(itemSpacing, 0, 0, 0)
        findViewById<RecyclerView>(R.id.member_list).addItemDecoration(spacingItemDecoration)

        findViewById<RecyclerView>(R.id.member_list).adapter = adapter
        adapter?.setOnItemClickListener { adapter, view, position ->
            onMemberClick(adapter, view, position)
        }


//        设置添加成员图标
        val currUserId = BkApp.currUserId()
        val isGroupAdmin = currUserId == group.adminId
        if (isGroupAdmin) {
            findViewById<ImageView>(R.id.add_group_member).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.add_group_member).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.add_group_member).setOnClickListener { view -> onAddMemberClick(view) }


//        设置退出群组按钮 修改底部按钮
        if (isGroupAdmin) {
            findViewById<TextView>(R.id.quit_group).text = "转让管理员"
        } else {
            findViewById<TextView>(R.id.quit_group).text = "退出群组"
        }

        // isGroupAdmin is captured at this moment. onTransferSuccess therefore installs a new
        // listener, because this captured value would stay true after a transfer.
        findViewById<TextView>(R.id.quit_group).setOnClickListener { view -> onQuitClick(isGroupAdmin, view) }
    }


    /**
     * Ignores positions without an item and the admin's own row. For any other member it reads the
     * full record from the database on the main thread, and the !! throws if that row is missing.
     */
    private fun onMemberClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val groupMemberItem = this.adapter?.getItem(position)
        if (groupMemberItem == null) {
            return
        }
        if (groupMemberItem.isGroupAdmin) {
            return
        }

        val groupMemberNewDao = BkDb.getInstance().groupMemberNewDao()
        val groupMember = groupMemberNewDao.getGroupMember(groupMemberItem.groupId, groupMemberItem.memberId)


        val intent = GroupMemberAuthorityManagerActivity.Launcher.newIntent(group, groupMember!!)
        startActivity(intent)
    }

    /**
     * VIP users can always invite, while others go through the member-count check.
     */
    private fun onAddMemberClick(view: View) {
        if (BkApp.currUser.isUserVip) {
            showAddMemberDialog()
        } else {
            showVipRequiredTip()
        }
    }

    private fun onQuitClick(isGroupAdmin: Boolean, view: View) {
        if (isGroupAdmin) {
            showSetAdminDialog()
        } else {
            showQuitDialog()
        }

    }

    /**
     * showLoading=true also re-reads the group before listing members. The removal and transfer
     * paths use it so that a changed adminId shows up.
     */
    private fun loadData(showLoading: Boolean = false) {
        val single = Single.create<List<GroupMemberItem>> { emitter ->
            queryMembers(showLoading, emitter)
        }

        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                bindMembers(result)
            }, { throwable ->
                onLoadError(throwable)
            })

    }

    private fun queryMembers(showLoading: Boolean, emitter: SingleEmitter<List<GroupMemberItem>>) {
        if (showLoading) {
            val groupDao = BkDb.getInstance().groupDao()
            // Replaces group with the stored row, so an admin saved by saveTransferredGroup
            // reaches the flags below.
            group = groupDao.getGroupById(group.groupId)!!
        }

        val groupMemberNewDao = BkDb.getInstance().groupMemberNewDao()
        val members = groupMemberNewDao.getGroupMemberList(group.groupId)
        // Each row gets the group's adminId. Only the row whose memberId equals it is flagged
        // isGroupAdmin, and onMemberClick and showSetAdminDialog rely on that flag.
        for (member in members) {
            member.groupAdminId = group.adminId
            if (group.adminId == member.memberId) {
                member.isGroupAdmin = true
            }
        }

        emitter.onSuccess(members)
    }

    private fun bindMembers(result: List<GroupMemberItem>) {
        adapter?.setNewData(result)


        val memberCount = result.size
        // With one member or none, the quit/transfer area is hidden. For example, an admin alone
        // in the group has nobody to transfer to.
        if (memberCount <= 1) {
            // 只有一个群成员，不显示退出群组按钮
            findViewById<FrameLayout>(R.id.quit_group_layout).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.quit_group_layout).visibility = View.VISIBLE
        }
    }

    private fun onLoadError(throwable: Throwable) {
        LogUtils.e("loadData failed->", throwable)
        showActivityToast("加载失败")
    }


    /**
     * 移除群成员或退出群组，position为0时表示退出群组
     *
     * @param groupId
     */
    private fun removeMember(groupId: String, memberId: String, position: Int) {
        // Checked before any work, so without a connection no request is made.
        val isNetConnected = NetworkUtils.isConnected()
        if (!isNetConnected) {
            showActivityToast("请检查网络连接")
            return
        }

        val single = Single.create<Boolean> { emitter ->
            removeMemberFromDb(groupId, memberId, emitter)
        }

        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                onMemberRemoved(position, result)
            }, { throwable ->

                onRemoveError(position, throwable)
            })
    }

    /**
     * The member record is read locally and sent whole to the delete API. On success the server's
     * returned record overwrites the local row through update, not a delete, and the !! throws if
     * the row is missing.
     */
    private fun removeMemberFromDb(groupId: String, memberId: String, emitter: SingleEmitter<Boolean>) {
        val bkDb = BkDb.getInstance()
        val groupMemberNewDao: GroupMemberNewDao = bkDb.groupMemberNewDao()
        val groupMember: GroupMemberNew = groupMemberNewDao.getGroupMember(groupId, memberId)!!

        val apiResult: ApiResult<GroupMemberNew> = BkApp.apiService.deleteGroupMember(groupMember).blockingGet()

        val serviceDataOk: Boolean = apiResult.isResultOk
        if (serviceDataOk) {
//            更新数据库中的群成员
            groupMemberNewDao.update(apiResult.data!!)

            emitter.onSuccess(true)
        } else {
            // A server-side failure emits false, which onMemberRemoved ignores. Only thrown
            // exceptions reach onRemoveError.
            emitter.onSuccess(false)
        }
    }

    private fun onMemberRemoved(position: Int, result: Boolean) {
        if (result) {
            // Position 0 marks the current user quitting, as onQuitConfirmed passes it. Any other
            // position reloads the list with the group re-read.
            if (position == 0) {
                switchToNextGroup()
            } else {
                showActivityToast("移除成功")

                loadData(true)
            }

            // Posted on every successful removal, in both branches.
            BkApp.eventBus.post(GroupChangedEvent())
        }
    }

    private fun onRemoveError(position: Int, throwable: Throwable) {
        LogUtils.e("quitGroup failed->", throwable)
        // Uses the same position-0 marker to pick the message.
        val text = if (position == 0) "退出失败" else "移除失败"
        showActivityToast(text)
    }


    /**
     * 显示邀请群成员弹窗
     *
     */
    private fun showAddMemberDialog() {
        // The dialog gets the group id through its arguments bundle under the key GROUP_ID.
        val groupMemberDialog = WeChatInviteDialog()
        val args = Bundle()
        args.putString("GROUP_ID", group.groupId)
        groupMemberDialog.arguments = args
        groupMemberDialog.show(this@GroupMemberManagerActivity.supportFragmentManager, "AddGroupMemberDialog")
    }


    /**
     * 显示退出群组弹窗
     *
     */
    private fun showQuitDialog() {
        val verifyCodeDialog = VerifyCodeDialog(this)
        verifyCodeDialog.setMessage("您正在退出群组“${group.groupName}”，退出后，将不能再查看该群组的数据，继续退出，请输入验证码：")
            .setDeleteAction("退出") { view ->
                onQuitConfirmed(view)
            }.show()
    }

    private fun onQuitConfirmed(view: View) {
        // Passes position 0 so that the success path switches groups instead of reloading.
        removeMember(group.groupId, BkApp.currUserId(), 0)
    }

    /**
     * Show the dialog for choosing a new group admin
     *
     */
    private fun showSetAdminDialog() {
        val setGroupAdminDialog = GroupMemberPickerDialog()
        setGroupAdminDialog.setOnMemberSelectedListener(object : GroupMemberPickerDialog.OnMemberSelectedListener {

            override fun onMemberSelected(groupAdminId: String) {
                transferGroupAdmin(groupAdminId)
            }
        })
        setGroupAdminDialog.show(supportFragmentManager, "SetGroupAdminDialog")

        //        找出当前群组成员，复制一份，不改动列表的数据
        val allGroupMembers = adapter?.data?.toMutableList() ?: return
        for (member in allGroupMembers) {
            val isCurrGroupAdmin = member.isGroupAdmin
            if (isCurrGroupAdmin) {
                // 去除群主
                allGroupMembers.remove(member)
                break
            }
        }
        // Handler.post defers the call to a later main-thread message, so it runs after show() has
        // been issued.
        BkApp.mainHandler.post {
            refreshSetAdminDialog(setGroupAdminDialog, allGroupMembers)
        }
    }

    private fun refreshSetAdminDialog(setGroupAdminDialog: GroupMemberPickerDialog, allGroupMembers: MutableList<GroupMemberItem>) {
        // 更新选择管理员的数据
        setGroupAdminDialog.setGroupMembers(allGroupMembers)
    }


    /**
     * 群主转让管理员
     *
     * @param groupAdminId
     */
    private fun transferGroupAdmin(groupAdminId: String) {
        // adminId is changed in place before the request because modifyGroup sends the whole
        // group. Both the false result and the error path restore the old id.
        val oldAdminId = group.adminId
        group.adminId = groupAdminId
        val single = BkApp.apiService.modifyGroup(group)
            .map { apiResult -> saveTransferredGroup(apiResult) }

        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                if (!result) group.adminId = oldAdminId
                onTransferSuccess(result)
            }, { throwable ->
                group.adminId = oldAdminId
                onTransferError(throwable)
            })
    }

    /**
     * 更新群组，并返回结果
     *
     * @param apiResult
     * @return
     */
    private fun saveTransferredGroup(apiResult: ApiResult<Group>): Boolean {
        val result: Boolean
        val serviceDataOk: Boolean = apiResult.isResultOk
        if (serviceDataOk && apiResult.data != null) {
//            转让管理员：更新数据库中group
            BkDb.getInstance().groupDao().update(apiResult.data!!)

            // Both the stored row and BkApp.currGroup take the server's copy.
            BkApp.currGroup = apiResult.data!!
            result = true
        } else {
            result = false
        }
        return result
    }

    /**
     * A false result shows nothing. After a success the current user is no longer admin, so the
     * icon hides and the button switches to quitting with a listener that passes false.
     */
    private fun onTransferSuccess(result: Boolean) {
        if (result) {
            showActivityToast("转让成功")
            findViewById<ImageView>(R.id.add_group_member).visibility = View.GONE
            findViewById<TextView>(R.id.quit_group).text = "退出群组"
            findViewById<TextView>(R.id.quit_group).setOnClickListener { view -> onQuitClick(false, view) }
            loadData(true)
            BkApp.eventBus.post(GroupChangedEvent())
        }
    }

    private fun onTransferError(throwable: Throwable) {
        LogUtils.e("transferGroupAdmin failed->", throwable)
        showActivityToast("转让失败")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_member_manager)


        readGroupFromIntent()
        // readGroupFromIntent may have finished the activity without setting group. Returning here
        // keeps the lateinit field from being read.
        if (!::group.isInitialized) return

        initViews()

        // Both follow initViews because their callbacks use the adapter and the views.
        loadData()
        subscribeEvents()
    }

}
