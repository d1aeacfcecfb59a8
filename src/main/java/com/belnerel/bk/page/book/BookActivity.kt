/*
 * Provides a screen for adding or editing a book: the user enters a name and memo, picks a cover,
 * and the book is saved to the server and then to the local database. onCreate reads the intent to
 * choose add or edit mode, sets up the toolbar and views, and then either fills the form from the
 * passed Book or builds a fresh one. The shared book field is changed by the cover dialog and by
 * saveBook. saveBook sends it through the API, stores the server's result through the book DAO,
 * posts a BookEvent and closes the screen.
 */
package com.belnerel.bk.page.book

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.net.BookAddModifyResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.CoverNameProvider
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import app.dialog.CoverSelectDialog
import app.event.BookEvent

/**
 *
 * 添加/修改账本界面
 *
 */
class BookActivity : BaseActivity(), View.OnClickListener {

    /**
     * Both factories set PARAM_OP_TYPE: 0 opens an empty form to add a book, and 1 opens the form
     * to edit the Book passed as PARAM_BOOK. A new book takes the type in PARAM_BOOK_TYPE_ID, or
     * "-1" without one.
     */
    companion object {

        fun createAddIntent(): Intent {
            val intent = Intent(BkApp.appContext, BookActivity::class.java)
            intent.putExtra("PARAM_OP_TYPE", 0)
            return intent
        }

        fun createEditIntent(book: Book): Intent {
            val intent = Intent(BkApp.appContext, BookActivity::class.java)
            intent.putExtra("PARAM_BOOK", book)
            intent.putExtra("PARAM_OP_TYPE", 1)
            return intent
        }
    }

    /**
     * Set in onCreate, from the intent extra in edit mode or by initNewBook otherwise; every later
     * book!! relies on that having happened.
     */
    private var book: Book? = null
    /**
     * True only when PARAM_OP_TYPE is exactly 1; a missing extra reads as -1 and so means add
     * mode.
     */
    private var isEdit: Boolean = false
    /**
     * Built on the first cover click and reused afterwards, so its initial selection is the cover
     * the book had at that first click.
     */
    private var coverDialog: CoverSelectDialog? = null

    /**
     * The trimmed name is checked before anything else. The form text is copied into book before
     * the network check, so the in-memory book keeps the edits even when saving stops there.
     */
    private fun saveBook() {
        var bookName = findViewById<EditText>(R.id.name).text.toString()
        bookName = bookName.trim()
        if (TextUtils.isEmpty(bookName)) {
            showActivityToast("请输入账本名称")
            return
        }
        book!!.name = bookName
        book!!.memo = findViewById<ClearEditText>(R.id.memo).text.toString()

        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        showDialog("数据存储中，请稍后...")
        val observableApi = if (isEdit) {
            BkApp.apiService.updateBook(book!!)
        } else {
            BkApp.apiService.addBook(book!!)
        }
        // Turns the API reply into an OptionalValue that is present only when the server reports
        // success, returns data and finds no same-name book. For example, an ok reply with
        // hasSameNameBook true shows a toast and yields empty, and nothing is written locally.
        observableApi.map { result ->
            if (result.isResultOk) {
                if (result.data == null) {
                    return@map OptionalValue.empty()
                }
                val resultSet = result.data as BookAddModifyResult
                if (resultSet.hasSameNameBook) {
                    showActivityToast("已存在同名账本")
                    return@map OptionalValue.empty()
                }
                // The local row is written only after the server accepted the change; isEdit tells
                // the DAO whether this is an add or a modify.
                BkDb.getInstance().bookDao().addModifyBook(resultSet, isEdit)
                return@map OptionalValue.of<Book>(resultSet.book)
            }
            showActivityToast(result.desc)
            return@map OptionalValue.empty()
        }.applySingleSchedulers().`as`(autoDisposeScope()).subscribe({ bookOptional: OptionalValue<Book> ->
            if (bookOptional.isPresent) {
                showActivityToast(if (isEdit) "修改成功" else "添加成功")
                // The event type mirrors PARAM_OP_TYPE: 1 for edit, 0 for add.
                BkApp.eventBus.post(BookEvent(bookOptional.get(), if (isEdit) 1 else 0))
                finish()
            }

            dismissLoadingDialog()
        }, { t: Throwable ->
            showActivityToast(if (isEdit) "修改失败" else "添加失败")
            LogUtils.e("addModify book failed->", t)
            dismissLoadingDialog()
        })
    }

    private fun readIntent(intent: Intent) {
        isEdit = intent.getIntExtra("PARAM_OP_TYPE", -1) == 1
        book = intent.getParcelableExtra("PARAM_BOOK")
    }

    private fun initNewBook() {
        val bookId = UuidUtil.generateUuid()
        val userId = BkApp.currUserId()
        val groupId = BkApp.currGroupId()
        val bookSetId = BkApp.currUser.userExtra.currBookSetId
        val bookCoverName = CoverNameProvider.randomCoverName()
        // A fresh UUID, the current user, group and book set, and a random cover; the name stays
        // empty until saveBook fills it from the form.
        book = Book(bookId, "", null, bookCoverName, 0, intent.getStringExtra("PARAM_BOOK_TYPE_ID") ?: "-1",
            bookSetId, userId, groupId, "", "", 0L, 0)
        findViewById<ImageView>(R.id.cover).setImageDrawable(DrawableUtils.getDrawableByName(book!!.cover))
    }

    private fun bindBook() {
        findViewById<EditText>(R.id.name).setText(book!!.name)
        // Moves the cursor to the end of the existing name.
        findViewById<EditText>(R.id.name).setSelection(findViewById<EditText>(R.id.name).length())
        findViewById<ClearEditText>(R.id.memo).setText(book!!.memo)
        findViewById<ImageView>(R.id.cover).setImageDrawable(DrawableUtils.getDrawableByName(book!!.cover))
    }

    private fun initViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        val helper = ToolbarHelper
        helper.setTitleText(if (isEdit) "修改账本" else "添加账本")
        helper.showRightText("保存")
        helper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                saveBook()
            }
        })
        // Name input is capped at 10 characters, memo at 15.
        BkUtil.setMaxInputLength(findViewById<EditText>(R.id.name), 10)
        BkUtil.setMaxInputLength(findViewById<ClearEditText>(R.id.memo), 15)
        findViewById<EditText>(R.id.name).requestFocus()
        findViewById<View>(R.id.cover).setOnClickListener(this)
        // The toolbar's right text and the save view both lead to saveBook.
        findViewById<View>(R.id.save).setOnClickListener(this)
    }

    private fun showCoverDialog() {
        if (coverDialog == null) {
            coverDialog = CoverSelectDialog(book!!.cover)
            coverDialog!!.setShowAnimation(true)
            coverDialog!!.setSelectListener(object : CoverSelectDialog.CoverSelectListener {
                override fun onCoverSelected(coverName: String) {
                    findViewById<ImageView>(R.id.cover).setImageDrawable(DrawableUtils.getDrawableByName(coverName))
                    book!!.cover = coverName
                }
            })
        }
        if (coverDialog != null) {
            coverDialog!!.show(supportFragmentManager, "CoverSelDialog")
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.save -> {
                saveBook()
            }
            R.id.cover -> {
                showCoverDialog()
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book)
        // Must run before initViews, whose title depends on isEdit, and before bindBook, which
        // reads book.
        readIntent(intent)
        initViews()
        if (isEdit) {
            bindBook()
        } else {
            initNewBook()
        }
    }
}
