/*
 * Creates a new group, renames an existing one, or joins one by key, all through a single text
 * field, with the mode set by intent extras from the companion factories. onCreate parses the
 * extras first because the title, the hint, the length cap and the initial Group all depend on
 * type and isModify. The right toolbar action runs saveGroup, which validates the input, writes
 * the text into mGroup and calls one API request. On success each request shows a toast, posts a
 * GroupEvent and finishes; a rename also updates the local database.
 */
package com.belnerel.bk.page.group

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.net.AddJoinResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import app.event.GroupEvent
import kotlinx.android.synthetic.main.activity_group.*

class GroupActivity : BaseActivity() {

    // TYPE_ADD covers both new groups and renames, while TYPE_JOIN means the field holds a group
    // key. The default is used when the extra is absent.
    private var type: Int = TYPE_ADD
    // When true, mGroup comes from the intent, and saving goes to modifyGroup instead of addGroup.
    private var isModify: Boolean = false
    // Set by parseIntent when renaming and by initNewGroup otherwise; saveGroup reads it.
    private lateinit var mGroup: Group

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        parseIntent(intent)
        initViews()
        // In rename mode mGroup already exists, so only the field is filled.
        if (isModify) {
            fillGroupName()
        } else {
            initNewGroup()
        }
    }

    private fun fillGroupName() {
        name.setText(mGroup.groupName)
        // Puts the cursor after the existing name.
        name.setSelection(name.length())
    }

    // Adding creates the group id on the device; the name stays empty until saved. Joining starts
    // from an empty Group whose groupId is later set from the typed key.
    private fun initNewGroup() {
        mGroup = if (type == TYPE_ADD) {
            Group(UuidUtil.generateUuid(), "", BkApp.currUserId())
        } else {
            Group()
        }
    }

    private fun parseIntent(intent: Intent) {
        isModify = intent.getBooleanExtra(PARAM_IS_MODIFY, false)
        type = intent.getIntExtra(PARAM_TYPE, TYPE_ADD)
        if (isModify) {
            // If the extra is missing or is not a Group, the activity finishes and parsing stops.
            mGroup = intent.getParcelableExtra<Parcelable>(PARAM_GROUP) as? Group ?: run {
                finish()
                return
            }
        }
    }

    private fun initViews() {
        setupToolbar(toolbar)
        // isModify is checked first because createModifyIntent always sets TYPE_ADD, which would
        // otherwise give the new-group title.
        ToolbarHelper.setTitleText(
            if (isModify) {
                "修改群组"
            } else {
                if (type == TYPE_ADD) {
                    "新建群组"
                } else {
                    "加入群组"
                }
            }
        )
        ToolbarHelper.showRightText(if (type == TYPE_ADD) "保存" else "加入")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                saveGroup()
            }
        })
        // No hint is set when renaming, because the field is prefilled with the real name.
        if (!isModify) {
            if (type == TYPE_ADD) {
                name.hint = "请输入群组名称"
            } else {
                name.hint = "请输入群组秘钥"
            }
        }

        if (type == TYPE_ADD) {
            // Only names get the 9-character cap; a key needs 32 characters, so capping it would
            // block every join.
            BkUtil.setMaxInputLength(name, 9)
        }
        name.requestFocus()
        BkApp.mainHandler.postDelayed({ KeyboardUtils.showSoftInput(name) }, 200)
    }

    private fun saveGroup() {
        // The network check comes first, so taps while offline never reach validation or the API.
        if (!NetworkUtils.isConnected()) {
            this@GroupActivity.showActivityToast("请检查网络连接")
            return
        }

        // The text is trimmed, so input made only of whitespace counts as empty; for example "  ab
        // " becomes "ab".
        val str = name.text.toString().trim()
        if (TextUtils.isEmpty(str)) {
            this@GroupActivity.showActivityToast(if (type == TYPE_ADD) "请输入群组名称" else "请输入群组秘钥")
            return
        }
        // a group key is expected to be 32 characters long
        if (type == TYPE_JOIN && str.length != 32) {
            this@GroupActivity.showActivityToast("您输入的秘钥格式不正确")
            return
        }

        // In add mode the text is a name, and isModify picks rename or create. In any other mode
        // the text replaces groupId.
        if (type == TYPE_ADD) {
            mGroup.groupName = str
            if (isModify) {
                modifyGroup()
            } else {
                addGroup()
            }
        } else {
            mGroup.groupId = str
            joinGroup()
        }
    }

    private fun addGroup() {
        val currUser = BkApp.currUser
        // Sends the groupId made on the device together with the name and the user's profile; a
        // null nickname or icon is sent as an empty string.
        BkApp.apiService.addGroup(
                mGroup.groupId,
                mGroup.groupName,
                currUser.userId,
                currUser.nickname ?: "",
                currUser.icon ?: ""
            ).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                if (result.isResultOk) {
                    this@GroupActivity.showActivityToast("添加成功")
                    // The event carries the groupId from the server's AddJoinResult with 0 as its
                    // second value, the same as joinGroup posts.
                    BkApp.eventBus.post(GroupEvent((result.data!! as AddJoinResult).groupId, 0))
                    finish()
                } else {
                    // If the server rejects the request, its desc is shown and the screen stays
                    // open for another try.
                    this@GroupActivity.showActivityToast(result.desc)
                }
            }, { e ->
                this@GroupActivity.showActivityToast("添加失败")
                LogUtils.e("add group failed->", e)
            })
    }

    private fun modifyGroup() {
        BkApp.apiService.modifyGroup(mGroup).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                if (result.isResultOk) {
                    // The Group returned by the server, not mGroup, is stored locally and compared
                    // below.
                    BkDb.getInstance().groupDao().update(result.data!! as Group)
                    this@GroupActivity.showActivityToast("修改成功")
                    // The cached current group is replaced only when the renamed group is the
                    // active one.
                    if ((result.data as Group).groupId == BkApp.currGroupId()) {
                        BkApp.currGroup = result.data as Group
                    }
                    // Posts 1 as the second value, where add and join post 0.
                    BkApp.eventBus.post(GroupEvent((result.data as Group).groupId, 1))
                    finish()
                } else {
                    this@GroupActivity.showActivityToast(result.desc)
                }
            }, { e ->
                this@GroupActivity.showActivityToast("修改失败")
                LogUtils.e("modify group failed->", e)
            })
    }

    private fun joinGroup() {
        val user = BkApp.currUser
        // Only the typed key goes out as the group id, along with the user's profile.
        BkApp.apiService.joinGroup(
                mGroup.groupId,
                user.userId,
                user.nickname ?: "",
                user.icon ?: ""
            ).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                if (result.isResultOk) {
                    this@GroupActivity.showActivityToast("加入成功")
                    BkApp.eventBus.post(GroupEvent((result.data!! as AddJoinResult).groupId, 0))
                    finish()
                } else {
                    this@GroupActivity.showActivityToast(result.desc)
                }
            }, { e ->
                this@GroupActivity.showActivityToast("加入失败")
                LogUtils.e("join group failed->", e)
            })
    }

    companion object {
        private const val TYPE_ADD = 0
        private const val TYPE_JOIN = 1

        private const val PARAM_TYPE = "PARAM_TYPE"
        private const val PARAM_IS_MODIFY = "PARAM_IS_MODIFY"
        private const val PARAM_GROUP = "PARAM_GROUP"

        fun createAddIntent(type: Int): Intent {
            val intent = Intent(BkApp.appContext, GroupActivity::class.java)
            intent.putExtra(PARAM_TYPE, type)
            intent.putExtra(PARAM_IS_MODIFY, false)
            return intent
        }

        /**
         * Forces TYPE_ADD with isModify true, so the field edits the name and saving calls
         * modifyGroup.
         */
        fun createModifyIntent(group: Group): Intent {
            val intent = Intent(BkApp.appContext, GroupActivity::class.java)
            intent.putExtra(PARAM_TYPE, TYPE_ADD)
            intent.putExtra(PARAM_IS_MODIFY, true)
            intent.putExtra(PARAM_GROUP, group)
            return intent
        }
    }
}
