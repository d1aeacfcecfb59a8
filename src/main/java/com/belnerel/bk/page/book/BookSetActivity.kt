/*
 * Lets the user add a new book set or rename an existing one, depending on the operation type that
 * the companion's intent builders put into the launching intent. onCreate reads the intent and
 * sets up the toolbar, whose right action calls saveName. It then either shows the existing name
 * or builds a fresh BookSet. saveName trims and checks the name, and submitBookSet sends it to the
 * server, stores the returned result locally, posts a BookSetEvent and closes the screen.
 */
package com.belnerel.bk.page.book

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.RelativeLayout
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.view.ClearEditText
import app.event.BookSetEvent

class BookSetActivity : BaseActivity() {

    /**
     * True only when the intent carries the modify op type. It picks the API call, the local write
     * mode, the toast wording and the event code.
     */
    private var isEditMode = false
    /**
     * In edit mode this is the parcelable from the intent, and in add mode createNewBookSet builds
     * it. saveName overwrites its name just before submission.
     */
    private lateinit var bookSet: BookSet

    /**
     * Requires a network connection. With none it only toasts and returns, without showing the
     * loading dialog.
     */
    private fun submitBookSet() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        showDialog("数据存储中，请稍后...")
        val observable = if (!isEditMode) {
            BkApp.apiService.addBookSet(bookSet)
        } else {
            BkApp.apiService.updateBookSet(bookSet)
        }
        observable.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ result ->
                if (result.isResultOk) {
                    // A successful result with null data does nothing here beyond dismissing the
                    // dialog, so the screen stays open.
                    result.data?.let {
                        // The server reports a name clash through this flag rather than through a
                        // failed result. Nothing is stored and the screen stays open so the user
                        // can change the name.
                        if (it.hasSameNameBookSet) {
                            showActivityToast("已存在同名账套")
                        } else {
                            // The local database is written only after the server accepts the
                            // change, passing the server's data along with isEditMode.
                            BkDb.instance.bookSetDao()
                                .addModifyBookSet(it, isEditMode)
                            showActivityToast("${if (isEditMode) "修改" else "添加"}成功")
                            // 发送事件
                            BkApp.eventBus.post(
                                BookSetEvent(
                                    it.bookSet,
                                    if (isEditMode) 1 else 0
                                )
                            )
                            // The event sent just above carries the server-returned book set with
                            // code 1 for an edit or 0 for an add. The screen closes only on this
                            // path.
                            finish()
                        }
                    }
                } else {
                    showActivityToast(result.desc)
                }
                dismissLoadingDialog()
            }, {
                // Transport or parsing errors land here. Unlike a not-ok result, which shows the
                // server's desc, this shows a generic add or modify failure.
                showActivityToast("${if (isEditMode) "修改" else "添加"}失败")
                LogUtils.e("addModifyBookSet failed->", it)
                dismissLoadingDialog()
            })
    }

    /**
     * Trims characters at or below the space code from both ends, the rule Java's String.trim
     * applies, before validating.
     */
    private fun saveName() {
        var name = findViewById<ClearEditText>(R.id.name).text.toString()
        var st = 0
        var end = name.length - 1
        var isChar = false

        // The scan first advances st past leading blanks, then, once a visible character is met,
        // walks end back. For "  ab " (length 5), st goes 0→2, isChar turns true at 'a', end goes
        // 4→3, and 'b' breaks the loop, giving subSequence(2, 4) = "ab".
        while (st <= end) {
            val check = if (isChar) end else st

            if (name[check] <= ' ') {
                if (isChar) end--
                else st++
            } else {
                if (!isChar) isChar = true
                else break
            }
        }

        // For all-blank input st passes end (st = length, end = length - 1), and for empty input
        // the loop never runs. Both yield an empty string that the check below rejects.
        name = name.subSequence(st, end + 1).toString()

        if (TextUtils.isEmpty(name)) {
            showActivityToast("名称不能为空哦")
            return
        }

        bookSet.name = name
        submitBookSet()
    }

    /**
     * A missing or unknown op type reads as -1 and falls back to add mode.
     */
    private fun readIntent(intent: Intent) {
        val opType = intent.getIntExtra(IntentFactory.PARAM_OP_TYPE, -1)
        isEditMode = (opType == IntentFactory.PARAM_OP_TYPE_MODIFY)

        if (isEditMode) {
            val bs: BookSet? =
                intent.getParcelableExtra<BookSet>(IntentFactory.PARAM_BOOK_SET)

            // An edit request without a book set has nothing to edit, so the activity closes.
            if (bs == null) {
                finish()
                return
            }

            bookSet = bs
        }
    }

    /**
     * Gives the new set a fresh id and ties it to the current user and group. Its name stays unset
     * until saveName fills it.
     */
    private fun createNewBookSet() {
        val bsId = UuidUtil.generateUuid()
        bookSet = BookSet(
            bsId,
            userId = BkApp.currUserId(),
            groupId = BkApp.currGroupId()
        )
    }

    private fun showBookSetName() {
        findViewById<ClearEditText>(R.id.name).setText(bookSet.name)
    }

    private fun initToolbar() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText(if (isEditMode) "修改账套" else "添加账套")
        ToolbarHelper.showRightText("保存")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                saveName()
            }
        })

        // Focuses the name field and opens the keyboard at once so the user can type the name
        // right away.
        findViewById<ClearEditText>(R.id.name).requestFocus()
        KeyboardUtils.showSoftInput(findViewById<ClearEditText>(R.id.name))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_set)

        val intent = intent
        readIntent(intent)

        initToolbar()

        if (isEditMode) {
            showBookSetName()
        } else {
            createNewBookSet()
        }
    }

    /**
     * Callers build launch intents here instead of filling extras themselves. The keys and op-type
     * values are private, so readIntent only sees what these two builders write.
     */
    companion object IntentFactory {
        private const val PARAM_OP_TYPE = "PARAM_OP_TYPE"
        private const val PARAM_OP_TYPE_ADD = 0
        private const val PARAM_OP_TYPE_MODIFY = 1

        private const val PARAM_BOOK_SET = "PARAM_BOOK_SET"

        fun createAddIntent(): Intent {
            return Intent(BkApp.appContext, BookSetActivity::class.java)
                .apply {
                    putExtra(PARAM_OP_TYPE, PARAM_OP_TYPE_ADD)
                }
        }

        fun createModifyIntent(bookSet: BookSet): Intent {
            return Intent(BkApp.appContext, BookSetActivity::class.java)
                .apply {
                    putExtra(PARAM_BOOK_SET, bookSet)
                    putExtra(PARAM_OP_TYPE, PARAM_OP_TYPE_MODIFY)
                }
        }
    }
}
