/*
 * Lets the user record a purchase trade (采购付款, 应付账款, 预付账款 or 采购退款, which are types 0, 4, 5 and 6)
 * against a book or a project, either creating one or editing the trade from the intent. onCreate
 * reads the intent and builds the views. It then fills the form from mTrade when editing or builds
 * a default trade when adding, loads mBook's bill types and listens for bill-type events. Dialogs,
 * the type popup and activity results write into the shared mTrade and into the TextViews that
 * updateTypeViews binds, while mImgList tracks the images that go with the trade. validateAndSave
 * checks the amount and the book, and addModifyTrade sends TradeData to the server, stores the
 * result locally, uploads the images and then either resets for another entry or closes.
 */
package com.belnerel.bk.page

import drawable.PopupBackgroundDrawable
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.BillTypeListAdapter
import com.belnerel.bk.adapter.ImageSelectAdapter
import com.belnerel.bk.adapter.TradeTypeTotalDescListAdapter
import com.belnerel.bk.bean.db.IncomePurchaseType
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.bean.net.TradeAddModifyResult
import com.belnerel.bk.bean.net.TradeData
import app.event.TradeEvent
import app.event.BillTypeEvent
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.dialog.BookSelDialog
import app.dialog.DatePickerDialogFragment
import app.dialog.AccountSelectDialog
import app.dialog.ProjectPickerDialog
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.billtype.ManageBillTypeActivity
import com.belnerel.bk.page.tradersupplier.SupplierActivity
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.ImageUtils
import android.net.Uri
import java.io.File
import com.blankj.utilcode.util.NetworkUtils
import com.jaeger.library.StatusBarUtil
import com.belnerel.bk.utils.applySingleSchedulers
import decoration.SpacingItemDecoration
import com.belnerel.bk.view.numKeyboard.KeyboardListener
import com.belnerel.bk.view.numKeyboard.NumEquationView
import com.belnerel.bk.view.numKeyboard.NumKeyboardView
import com.belnerel.bk.view.numKeyboard.NumMoneyView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zfdang.multiple_images_selector.ImagesSelectorActivity
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Calendar
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.ArrayList

class PurchaseActivity : BaseActivity(), View.OnClickListener {

    /**
     * handleIntent sets this from PARAM_TRADE when editing, and initDefData sets it when adding.
     * updateTypeViews checks isInitialized because initView calls it before either of those runs.
     */
    private lateinit var mTrade: Trade

    /**
     * Needed by initDefData, loadBillTypeList and the add-bill-type action, each of which throws
     * NullPointerException when it is null. It comes from PARAM_BOOK, initDefBook or initBook.
     */
    private var mBook: Book? = null

    private var mProject: Project? = null

    /**
     * True when PARAM_OP_TYPE is 1. It picks updateTrade over addTrade, starts the bill-type sheet
     * collapsed and blocks changing the purchase type. A save-and-continue clears it so the next
     * save adds a trade.
     */
    private var isModify = false

    /**
     * Controls the keyboard sheet; the one below controls the bill type list. The expand and hide
     * helpers change a sheet only when its state differs.
     */
    private lateinit var mBottomBehavior: BottomSheetBehavior<*>

    private lateinit var mBottomBehaviorBt: BottomSheetBehavior<*>

    private lateinit var mImageAdapter: ImageSelectAdapter

    /**
     * The images sent with the trade. Its size drives the VIP prompt and the album limit of 4
     * minus the current count.
     */
    private lateinit var mImgList: MutableList<Image>

    private var mImgSelDialog: Dialog? = null

    private var mPayTypeSelDialog: AccountSelectDialog? = null

    private var mProjectSelDialog: ProjectPickerDialog? = null

    private var mBookSelDialog: BookSelDialog? = null

    /**
     * The purchase type popup, built on first use and reused.
     */
    private var mIncomeTypePw: PopupWindow? = null

    private var mDatePickerDialog: DatePickerDialogFragment? = null

    /**
     * The last account picked in the dialog. updateTypeViews refills the bound pay type text from
     * its name. Opening an existing trade fills only the text, not this field.
     */
    private var mCurrPayType: Account? = null

    /**
     * The trader returned from SupplierActivity under request 256. updateTypeViews refills the
     * supplier text from it.
     */
    private var mSupplier: Trader? = null

    private lateinit var mBillTypeAdapter: BillTypeListAdapter

    /**
     * Holds 0 for a book and 1 for a project, or -1 when absent. handleIntent reads PARAM_PROJECT
     * for any value other than 0, while isFromProject() is true only for 1.
     */
    private var mBkFromType: Int = 0

    /**
     * Runs during construction, so mImgList exists before any callback touches it.
     */
    init {
        mImgList = ArrayList(4)
    }

    /**
     * Needs mTrade, so initTradeDefaults calls it only after initDefData.
     */
    private fun initDefTradeDate() {
        val dateStr = DateUtils.formatToday()
        mTrade.date = dateStr
        findViewById<TextView>(R.id.trade_time).text = dateStr
    }

    /**
     * Loads the images already stored under this trade's id, replaces mImgList with that list and
     * shows it in the adapter.
     */
    private fun initImages() {
        (BkDb.getInstance().imageDao().getImageByForeignId(mTrade.tradeId)).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(object : Consumer<List<Image>> {
                override fun accept(images: List<Image>) {
                    mImgList = images as MutableList<Image>
                    mImageAdapter.addImages(images, true)
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    throwable.printStackTrace()
                }
            })
    }

    @SuppressLint("SwitchIntDef")
    private fun initModify() {
        // A type outside 0, 4, 5 and 6 yields null and leaves purchase_type with its layout text.
        val statusText = when (mTrade.type) {
            0 -> "采购付款"
            4 -> "应付账款"
            5 -> "预付账款"
            6 -> "采购退款"
            else -> null
        }
        if (statusText != null) {
            findViewById<TextView>(R.id.purchase_type).text = statusText
        }
        findViewById<NumMoneyView>(R.id.money_input).setText(
            BkUtil.formatMoney(mTrade.money)
        )
        // The caret moves to the end of the formatted amount, so keyboard input appends to it.
        findViewById<NumMoneyView>(R.id.money_input).setSelection(findViewById<NumMoneyView>(R.id.money_input).length())
        findViewById<TextView>(R.id.trade_time).text = mTrade.date
        // Only the account name is shown: mCurrPayType stays null, and an empty OptionalValue
        // leaves the text as it is.
        mTrade.payTypeId?.let { accountId ->
            Single.fromCallable { OptionalValue.ofNullable(BkDb.getInstance().accountDao().getAccountById(mTrade.groupId, accountId)) }
                .applySingleSchedulers().`as`(autoDisposeScope())
                .subscribe { optional -> optional.orNull()?.let { mPayType?.text = it.name } }
        }
        findViewById<TextView>(R.id.memo).text = mTrade.memo
        // Book mode reloads the book by id to fill mBook and its name. Project mode also loads the
        // book by id and shows the project name.
        if (!isFromProject()) {
            initBook()
        } else {
            initBook()
            initProject()
        }
        initImages()
    }

    private fun initProject() {
        // Skips a trade without a project. The name goes to mProjectName, which always belongs to
        // the payment panel.
        if (!TextUtils.isEmpty(mTrade.projectId)) {
            (BkDb.getInstance().projectDao().queryForProjectId(mTrade.projectId!!)).applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(object : Consumer<Project> {
                    override fun accept(project: Project) {
                        mProjectName?.text = project.projectName
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        showActivityToast("读取失败")
                        LogUtils.e("queryForProjectId failed->", throwable)
                    }
                })
        }
    }

    /**
     * Must run after handleIntent, because it reads isFromProject() and isModify. It creates
     * mBillTypeAdapter, mImageAdapter and both bottom-sheet behaviors, which the rest of the class
     * relies on.
     */
    private fun initView() {
        findViewById<Toolbar>(R.id.toolbar).setPadding(
            0, BarUtils.getStatusBarHeight(), 0, 0
        )
        setSupportToolbar(findViewById(R.id.toolbar))
        // The book row is shown only in project mode; in book mode the book is fixed by the
        // intent.
        findViewById<RelativeLayout>(R.id.book_layout).visibility =
            if (!isFromProject()) View.GONE else View.VISIBLE
        findViewById<RecyclerView>(R.id.bill_type_list).layoutManager =
            GridLayoutManager(this, 5)
        mBillTypeAdapter = BillTypeListAdapter(findViewById<RecyclerView>(R.id.bill_type_list))
        findViewById<RecyclerView>(R.id.bill_type_list).adapter = mBillTypeAdapter
        mBillTypeAdapter.setBillTypeClickListener(object : BillTypeListAdapter.BillTypeClickListener {
            override fun onBillTypeClick(billType: BillType) {
                // The choice is recorded in the adapter, the trade and the label. The list then
                // collapses and the keyboard opens, so the amount comes next.
                mBillTypeAdapter.selectBillType(billType.billId)
                mTrade.billTypeId = billType.billId
                findViewById<TextView>(R.id.type_name).text = billType.name
                hideBillType()
                expandedKeyBoard()
            }

            override fun onAddBillType() {
                // Opens bill type management for the current book. With mBook null it throws
                // NullPointerException instead.
                if (mBook != null) {
                    startActivity(
                        ManageBillTypeActivity.newIntent(
                            mBook!!.bookId
                        )
                    )
                    return
                }
                throw NullPointerException()
            }
        })
        // Binds the payment panel (type 0) before mTrade may exist; updateTypeViews checks
        // isInitialized for that case.
        updateTypeViews(0)
        val numKeyboard =
            findViewById<NumKeyboardView>(R.id.numKeyboard)
        val moneyInput =
            findViewById<NumMoneyView>(R.id.money_input)
        numKeyboard.setInputView(
            moneyInput,
            findViewById<NumEquationView>(R.id.money_equation)
        )
        // The amount field starts empty; initModify fills it later when editing.
        findViewById<NumMoneyView>(R.id.money_input)?.setText("")
        findViewById<NumKeyboardView>(R.id.numKeyboard).setKeyboardListener(object :
            KeyboardListener {
            override fun onSaveAgain() {
                // Save and continue: after a successful save the form resets instead of closing.
                validateAndSave(true)
            }

            override fun onSave() {
                validateAndSave(false)
            }
        })
        val params =
            findViewById<LinearLayout>(R.id.bottom_sheet).layoutParams as CoordinatorLayout.LayoutParams
        // BottomSheetBehavior.from only works when the view's CoordinatorLayout params hold a
        // behavior, so one is installed first, here and for the bill type sheet.
        params.behavior = BottomSheetBehavior<View>()
        mBottomBehavior = BottomSheetBehavior.from(
            findViewById<LinearLayout>(R.id.bottom_sheet)
        )
        // 3 is BottomSheetBehavior.STATE_EXPANDED, so the keyboard starts open.
        mBottomBehavior.state = 3
        findViewById<LinearLayout>(R.id.bottom_sheet_bill_type_list).setPadding(
            0, BarUtils.getStatusBarHeight(), 0, 0
        )
        val bkBillTypeListParams =
            findViewById<LinearLayout>(R.id.bottom_sheet_bill_type_list)
                .layoutParams as CoordinatorLayout.LayoutParams
        bkBillTypeListParams.behavior = BottomSheetBehavior<View>()
        mBottomBehaviorBt = BottomSheetBehavior.from(
            findViewById<LinearLayout>(R.id.bottom_sheet_bill_type_list)
        )
        // 4 is STATE_COLLAPSED and 3 is STATE_EXPANDED: editing starts with the bill type list
        // closed, adding with it open.
        mBottomBehaviorBt.state = if (isModify) 4 else 3
        findViewById<RecyclerView>(R.id.img_list).layoutManager =
            GridLayoutManager(this, 5)
        // The same 5dp spacing goes to every side of each image cell and to ImageSelectAdapter.
        val margin2 = SizeUtils.dp2px(5.0f)
        findViewById<RecyclerView>(R.id.img_list).addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    outRect.set(margin2, margin2, margin2, margin2)
                }
            }
        )
        mImageAdapter = ImageSelectAdapter(this, margin2, 5)
        findViewById<RecyclerView>(R.id.img_list).adapter = mImageAdapter
        mImageAdapter.setListener(object : ImageSelectAdapter.OnImageActionListener<Image> {
            override fun onImageClick(image: Image) {
                // The loop does not stop at a match, so position ends at the last image with the
                // clicked name, or 0 if none matches. For example, names [a, b, a] with 'a'
                // clicked give position 2.
                val images = mImageAdapter.getImages() as ArrayList<Image>
                val filePaths = ArrayList<String>()
                var position = 0
                for (i in images.indices) {
                    val item = images[i]
                    filePaths.add(item.imageName)
                    if (image.imageName == item.imageName) {
                        position = i
                    }
                }
                startActivity(
                    ImageActivity.newIntent(
                        filePaths,
                        position
                    )
                )
            }

            override fun onAddClick() {
                // The first image is always allowed. A non-VIP user with one image already
                // attached gets the VIP prompt instead.
                if (mImgList.size <= 0 || BkApp.currUser.isUserVip) {
                    showImgSelDialog()
                } else {
                    showOpenVipDialog()
                }
            }

            override fun onDeleteImage(image: Image) {
                removeImage(image)
            }
        })
        findViewById<TextView>(R.id.type_name).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.money_input_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.trade_time_layout).setOnClickListener(
            this
        )
        findViewById<LinearLayout>(R.id.purchase_type_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.book_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.add_memo_layout).setOnClickListener(this)
        // swiping up on the blank area brings the number keyboard back
        findViewById<TextView>(R.id.blank_area).setOnTouchListener(object :
            View.OnTouchListener {
            // The Y of the previous event, updated on each move, so direction is judged step by
            // step.
            private var lastY = 0f
            // 0 and 2 are MotionEvent.ACTION_DOWN and ACTION_MOVE. A move from y=300 to y=290
            // counts as upward. Returning true consumes every touch on blank_area.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    0 -> lastY = event.y
                    2 -> {
                        val direction = event.y - lastY < 0
                        lastY = event.y
                        if (direction) {
                            expandedKeyBoard()
                        }
                    }
                }
                return true
            }
        })
    }

    private fun isFromProject(): Boolean {
        return mBkFromType == 1
    }

    /**
     * Builds the new trade from mBook's id and throws NullPointerException when mBook is null. The
     * positional 0.0 and 1 fill the constructor's second and third parameters. Type 0 and state 1
     * match what the popup sets for 采购付款. In project mode the project's id is copied in.
     */
    private fun initDefData() {
        val tradeId = UuidUtil.generateUuid()
        val groupId = BkApp.currGroupId()
        val uid = BkApp.currUserId()
        if (mBook != null) {
            mTrade = Trade(
                tradeId, 0.0, 1, bookId = mBook!!.bookId, groupId = groupId, userId = uid,
                type = 0, state = 1
            )
            if (isFromProject()) {
                mTrade.projectId = mProject?.projectId
            }
            return
        }
        throw NullPointerException()
    }

    /**
     * A fresh tradeId makes the next save a separate trade. The book, date, project, type, typeId
     * and state carry over. The bill type list opens at once, and showSuccessDialog opens it again
     * after 1000 ms.
     */
    private fun resetData() {
        mTrade.tradeId = UuidUtil.generateUuid()
        mTrade.billTypeId = ""
        mTrade.memo = null
        mTrade.money = 0.0
        mTrade.payTypeId = null
        mTrade.traderId = null
        findViewById<TextView>(R.id.type_name).text = ""
        findViewById<NumMoneyView>(R.id.money_input).setText("")
        findViewById<NumEquationView>(R.id.money_equation).setText("")
        findViewById<TextView>(R.id.memo).text = ""
        mImgList.clear()
        mImageAdapter.clearImages()
        mPayType?.text = ""
        mPerson?.text = ""
        mBillTypeAdapter.selectBillType("")
        expandedBillType()
    }

    /**
     * One panel per purchase type, looked up on first use by updateTypeViews; only the panel for
     * the current type is visible.
     */
    private var mPurchasePayment: View? = null

    private var mPurchasePayable: View? = null

    private var mPurchasePrePayment: View? = null

    private var mPurchaseBack: View? = null

    /**
     * These point into the panel bound last by updateTypeViews, so writes to them change only that
     * panel. They are null until the first bind.
     */
    private var mPayType: TextView? = null

    private var mPerson: TextView? = null

    private var mProjectName: TextView? = null

    // Every trade type has its own panel; the pay type and supplier views are rebound to the
    // shown one, the project name always comes from the payment panel.
    private fun updateTypeViews(type: Int) {
        // Type 0 maps to the payment panel, 4 to payable and 5 to pre-payment. Any other value
        // binds purchase_back, but only 6 makes it visible. The pay type and supplier texts are
        // refilled from mCurrPayType and mSupplier only when mTrade exists and already has ids for
        // them.
        var view: View? = null
        when (type) {
            0 -> {
                if (mPurchasePayment == null) {
                    mPurchasePayment = findViewById(R.id.purchase_payment)
                }
                view = mPurchasePayment
            }
            4 -> {
                if (mPurchasePayable == null) {
                    mPurchasePayable = findViewById(R.id.purchase_payable)
                }
                view = mPurchasePayable
            }
            5 -> {
                if (mPurchasePrePayment == null) {
                    mPurchasePrePayment = findViewById(R.id.purchase_pre_payment)
                }
                view = mPurchasePrePayment
            }
            else -> {
                if (mPurchaseBack == null) {
                    mPurchaseBack = findViewById(R.id.purchase_back)
                }
                view = mPurchaseBack
            }
        }
        mPayType = view?.findViewById<TextView>(R.id.pay_type)
        mPerson = view?.findViewById<TextView>(R.id.person)
        mProjectName = mPurchasePayment?.findViewById<TextView>(R.id.project_name)
        // The panel's selectors are routed to onClick on every call. The project selector is
        // hidden in project mode, where the project is fixed.
        view?.findViewById<View>(R.id.iv_sel_payType)?.setOnClickListener(this)
        view?.findViewById<View>(R.id.iv_sel_supplier)?.setOnClickListener(this)
        view?.findViewById<View>(R.id.iv_sel_project)?.setOnClickListener(this)
        view?.findViewById<View>(R.id.iv_sel_project)?.visibility =
            if (!isFromProject()) View.VISIBLE else View.GONE
        if (this::mTrade.isInitialized && !TextUtils.isEmpty(mTrade.payTypeId)) {
            mPayType?.text = if (mCurrPayType == null) "" else mCurrPayType?.name
        }
        if (this::mTrade.isInitialized && !TextUtils.isEmpty(mTrade.traderId)) {
            mPerson?.text = if (mSupplier == null) "" else mSupplier?.name
        }
        mPurchasePayment?.visibility =
            if (type == 0) View.VISIBLE else View.GONE
        mPurchasePayable?.visibility =
            if (type == 4) View.VISIBLE else View.GONE
        mPurchasePrePayment?.visibility =
            if (type == 5) View.VISIBLE else View.GONE
        mPurchaseBack?.visibility =
            if (type == 6) View.VISIBLE else View.GONE
    }

    /**
     * Reads the bill types of mBook, not of mTrade.bookId, and throws NullPointerException when
     * mBook is null. It highlights selBtId when that is not empty. type_name changes only when
     * selBtId matches a listed billId, so a null, empty or removed id keeps the current text.
     */
    private fun loadBillTypeList(selBtId: String?) {
        val billTypeDao = BkDb.getInstance().billTypeDao()
        val uid = BkApp.currUserId()
        if (mBook == null) {
            throw NullPointerException()
        }
        (billTypeDao.getBookBtList(BkApp.currGroupId(), mBook!!.bookId)).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(object : Consumer<List<BillType>> {
                override fun accept(billTypes: List<BillType>) {
                    mBillTypeAdapter.setData(billTypes)
                    if (!TextUtils.isEmpty(selBtId)) {
                        mBillTypeAdapter.selectBillType(selBtId)
                    }
                    var selIndex = -1
                    for (index in billTypes.indices) {
                        if (billTypes[index].billId == selBtId) {
                            selIndex = index
                            break
                        }
                    }
                    if (selIndex >= 0) {
                        findViewById<TextView>(R.id.type_name).text = billTypes[selIndex].name
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    throwable.printStackTrace()
                }
            })
    }

    private fun selImgFromAlbum() {
        val intent = Intent(this, ImagesSelectorActivity::class.java)
        // The selection is capped at 4 minus the images already attached. For example, with 1
        // image attached, 3 more are allowed.
        intent.putExtra("selector_max_image_number", 4 - mImgList.size)
        intent.putExtra("selector_min_image_size", 10 * 1000)
        intent.putExtra("selector_show_camera", false)
        startActivityForResult(intent, 529)
    }

    private fun showBookDialog() {
        if (mBookSelDialog == null) {
            mBookSelDialog = BookSelDialog()
            val args = Bundle()
            args.putString("SEL_BOOK_ID", mTrade.bookId)
            // Only books of type '3' are offered, matching initDefBook's filter. A choice updates
            // mTrade.bookId and the book name, but not mBook.
            args.putString("BOOK_TYPE_ID", "3")
            mBookSelDialog!!.arguments = args
            mBookSelDialog!!.setBookSelectListener(object : BookSelDialog.BookSelectListener {
                override fun onBookSelected(book: Book) {
                    mTrade.bookId = book.bookId
                    findViewById<TextView>(R.id.book_name).text = book.name
                }
            })
        } else {
            mBookSelDialog!!.setSelectedBookId(mTrade.bookId)
        }
        mBookSelDialog!!.show(supportFragmentManager, "BookSelDialog")
    }

    private fun showDatePickerDialog() {
        if (mDatePickerDialog == null) {
            mDatePickerDialog = DatePickerDialogFragment()
            mDatePickerDialog!!.isCancelable = true
            // The listener is installed once, when the dialog is first created.
            mDatePickerDialog!!.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
                override fun onDateSet(year: Int, month: Int, day: Int) {
                    val c = Calendar.getInstance()
                    // 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH; the month is
                    // zero-based, as the picker reports it.
                    c.set(1, year)
                    c.set(2, month)
                    c.set(5, day)
                    // The calendar keeps the current time of day, so today is accepted and any
                    // later day is refused with a toast, leaving mTrade.date unchanged.
                    if (c.after(Calendar.getInstance())) {
                        showActivityToast("交易时间不能大于当前时间哦")
                        return
                    }
                    val date = DateUtils.formatDate(c.time)
                    mTrade.date = date
                    findViewById<TextView>(R.id.trade_time).text = date
                }
            })
        }
        val cal = Calendar.getInstance()
        // The trade date is parsed again each time, so the dialog opens at the trade's current
        // date. Fields 1, 2 and 5 are year, month and day.
        cal.time = DateUtils.parseDate(mTrade.date)
        mDatePickerDialog!!.setDate(
            cal[1], cal[2], cal[5]
        )
        mDatePickerDialog!!.show(supportFragmentManager, "DatePickerDialog")
    }

    private fun showImgSelDialog() {
        if (mImgSelDialog == null) {
            // Built once and reused, with its width set to 80% of the display, for example 864px
            // on a 1080px screen.
            mImgSelDialog = Dialog(this, R.style.DialogTheme)
            mImgSelDialog!!.setContentView(R.layout.dialog_img_selector)
            val disPlay = windowManager.defaultDisplay
            val window = mImgSelDialog!!.window
            if (window != null) {
                val lp = window.attributes
                lp.width = (disPlay.width * 0.8).toInt()
                window.attributes = lp
            }
            // Both choices are handled in onClick, which also closes this dialog.
            mImgSelDialog!!.findViewById<View>(R.id.fromAlbum).setOnClickListener(this)
            mImgSelDialog!!.findViewById<View>(R.id.fromCamera).setOnClickListener(this)
        }
        mImgSelDialog!!.show()
    }

    private fun showOpenVipDialog() {
        // The positive button opens VipActivity. Both buttons dismiss the dialog.
        AlertDialog.Builder(this).setTitle("温馨提示")
            .setMessage("开通会员最多可添加4张图片哦").setPositiveButton(
                "立即开通", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    startActivity(Intent(this@PurchaseActivity, VipActivity::class.java))
                    dialog.dismiss()
                }
            }).setNegativeButton("暂不开通", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            }).show()
    }

    private fun showPayTypeDialog() {
        // Created once with the trade's pay type preselected; later openings only update the
        // selection. A choice updates mCurrPayType, mTrade.payTypeId and the bound pay type text.
        if (mPayTypeSelDialog == null) {
            mPayTypeSelDialog = AccountSelectDialog()
            val args = Bundle()
            args.putString("SEL_ACCOUNT_ID", mTrade.payTypeId)
            mPayTypeSelDialog!!.arguments = args
            mPayTypeSelDialog!!.setOnAccountSelectListener(object :
                AccountSelectDialog.AccountSelectListener {
                override fun onAccountSelected(payType: Account) {
                    mCurrPayType = payType
                    mTrade.payTypeId = payType.accountId
                    mPayType?.text = payType.name
                }
            })
        } else {
            mPayTypeSelDialog!!.setSelectedAccountId(mTrade.payTypeId)
        }
        mPayTypeSelDialog!!.show(
            supportFragmentManager,
            "PayTypeSelDialog"
        )
    }

    private fun showProjectDialog() {
        // Created once with the trade's project preselected; later openings update the
        // preselection. A choice sets mTrade.projectId and the name in mProjectName.
        if (mProjectSelDialog == null) {
            mProjectSelDialog = ProjectPickerDialog()
            val args = Bundle()
            args.putString("SEL_PROJECT_ID", mTrade.projectId)
            mProjectSelDialog!!.arguments = args
            mProjectSelDialog!!.setOnProjectSelectedListener(object :
                ProjectPickerDialog.OnProjectSelectedListener {
                override fun onProjectSelected(project: Project) {
                    mTrade.projectId = project.projectId
                    mProjectName?.text = project.projectName
                }
            })
        } else {
            mProjectSelDialog!!.setPreselectedProjectId(mTrade.projectId)
        }
        mProjectSelDialog!!.show(
            supportFragmentManager,
            "ProjectSelDialog"
        )
    }

    private fun showSuccessDialog() {
        // Both callbacks run after 1000 ms: the dialog closes and the bill type list opens for the
        // next entry.
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_income_success)
        dialog.show()
        BkApp.mainHandler.postDelayed({ dialog.dismiss() }, 1000)
        BkApp.mainHandler.postDelayed({ expandedBillType() }, 1000)
    }

    private fun addEBus() {
        // Any BillTypeEvent reloads the list with the current selection. When count is 2 and the
        // event's bill type is the selected one, the selection is cleared first so it is not
        // selected again.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe(object : Consumer<Any> {
            override fun accept(`object`: Any) {
                if (`object` is BillTypeEvent) {
                    if (`object`.count == 2) {
                        if (`object`.billType?.billId == mTrade.billTypeId) {
                            mTrade.billTypeId = ""
                        }
                    }
                    loadBillTypeList(mTrade.billTypeId)
                }
            }
        })
    }

    private fun dismissImgSelDialog() {
        mImgSelDialog?.dismiss()
    }

    /**
     * These three helpers set a sheet state only when it differs from the current one.
     */
    private fun expandedBillType() {
        if (mBottomBehaviorBt.state != BottomSheetBehavior.STATE_EXPANDED) {
            mBottomBehaviorBt.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun expandedKeyBoard() {
        if (mBottomBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            mBottomBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun hideBillType() {
        if (mBottomBehaviorBt.state != BottomSheetBehavior.STATE_COLLAPSED) {
            mBottomBehaviorBt.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Loads mTrade's book into mBook and shows its name; both modify paths call it. Unlike most
     * queries here, it is subscribed without applySingleSchedulers.
     */
    private fun initBook() {
        BkDb.getInstance().bookDao().queryForBookId(mTrade.bookId).`as`(autoDisposeScope())
            .subscribe(object : Consumer<Book> {
                override fun accept(book: Book) {
                    mBook = book
                    findViewById<TextView>(R.id.book_name).text = book.name
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    showActivityToast("读取失败")
                    LogUtils.e("queryForBookId failed->", throwable)
                }
            })
    }

    /**
     * Picks the user's current book if it is of type '3', otherwise the first type '3' book in the
     * current book set. For example, [A type 1, B type 3, C type 3 and current] gives C, and
     * without C it gives B. With none, the activity shows 账本异常 and finishes. It is subscribed
     * without applySingleSchedulers.
     */
    private fun initDefBook() {
        BkDb.getInstance().bookDao().queryAllBookInBookSet(
            BkApp.currGroupId(),
            BkApp.currUser.userExtra.currBookSetId
        ).`as`(autoDisposeScope()).subscribe(object : Consumer<List<Book>> {
            override fun accept(books: List<Book>) {
                val defBookId = BkApp.currUser.userExtra.currBookId
                var payBook: Book? = null
                for (book in books) {
                    if (book.bookTypeId == "3") {
                        if (payBook == null) {
                            payBook = book
                        }
                        if (book.bookId == defBookId) {
                            mBook = book
                            break
                        }
                    }
                }
                if (mBook == null) {
                    mBook = payBook
                }
                if (mBook == null) {
                    showActivityToast("账本异常")
                    finish()
                    return
                }
                findViewById<TextView>(R.id.book_name).text = mBook!!.name
            }
        }, object : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                showActivityToast("读取失败")
                LogUtils.e(" initDefBook failed->", throwable)
            }
        })
    }

    /**
     * In project mode a default book is chosen first, because initDefData needs mBook.
     */
    private fun initTradeDefaults() {
        if (isFromProject()) {
            initDefBook()
            // If choosing the book already finished the activity, the default trade is not built.
            if (isFinishing) return
        }
        initDefData()
        initDefTradeDate()
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes: 16 is the memo, 528 is the camera, 529 is the album and 256 is the
        // supplier. The camera result carries no path in the intent, so the path comes from
        // ImageUtils.
        if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                var memo: String? = null
                // Without extras, the memo becomes null in both the view and the trade.
                if (data != null && data.extras != null) {
                    memo = data.extras!!.getString("PARAM_MEMO")
                }
                findViewById<TextView>(R.id.memo).text = memo
                mTrade.memo = memo
            }
        } else if (requestCode == 528) {
            if (resultCode == RESULT_OK) {
                val path = ImageUtils.getPhotoPath()
                if (path == null) {
                    return
                }
                if (!TextUtils.isEmpty(path)) {
                    addImages(listOf(path))
                }
            }
        } else if (requestCode == 529) {
            if (resultCode != RESULT_OK) return
            // A null list is passed on, and addImages does nothing for null or empty input.
            val images = if (data == null) null else data.getStringArrayListExtra("selector_results")
            addImages(images)
        } else if (requestCode == 256) {
            if (resultCode != RESULT_OK) return
            // PARAM_SUPPLIER is the key read back from SupplierActivity. A null result clears
            // traderId and the supplier text.
            mSupplier = data?.getParcelableExtra("PARAM_SUPPLIER")
            mTrade.traderId = if (mSupplier == null) null else mSupplier!!.traderId
            mPerson?.text = if (mSupplier == null) null else mSupplier!!.name
        }
    }

    override fun onBackPressed() {
        // While the bill type adapter is in state 1, Back only returns it to state 0 and the
        // screen stays open.
        if (mBillTypeAdapter.state == 1) {
            mBillTypeAdapter.setState(0)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The iv_sel_* ids come from the panel bound by updateTypeViews, and fromAlbum and fromCamera
     * from the image dialog, which is closed after either choice.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.book_layout -> showBookDialog()
            R.id.fromAlbum -> {
                selImgFromAlbum()
                dismissImgSelDialog()
            }
            R.id.fromCamera -> {
                ImageUtils.openCamera(this)
                dismissImgSelDialog()
            }
            R.id.iv_sel_payType -> showPayTypeDialog()
            R.id.iv_sel_project -> showProjectDialog()
            // The picked supplier comes back in onActivityResult under request 256.
            R.id.iv_sel_supplier -> startActivityForResult(
                SupplierActivity.createIntent(true),
                256
            )
            R.id.money_input_layout -> expandedKeyBoard()
            R.id.purchase_type_layout -> showPurchaseTypePopWindow(view)
            R.id.trade_time_layout -> showDatePickerDialog()
            R.id.type_name -> expandedBillType()
            R.id.add_memo_layout -> {
                startActivityForResult(
                    MemoActivity.newIntent(mTrade.memo),
                    16
                )
            }
        }
    }

    /**
     * handleIntent must run first so initView sees the mode flags, and mTrade must be set before
     * the bill type load reads it.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        setContentView(R.layout.activity_purchase)
        initView()
        if (isModify) {
            initModify()
        } else {
            initTradeDefaults()
        }
        // initTradeDefaults may have finished the activity when no type '3' book exists; bill
        // types and events are then left unset.
        if (isFinishing) return
        loadBillTypeList(mTrade.billTypeId)
        addEBus()
    }

    /**
     * mTrade is assigned only when editing; adding leaves it for initDefData.
     */
    private fun handleIntent(intent: Intent) {
        mBkFromType = intent.getIntExtra("PARAM_BK_FROM_TYPE", -1)
        if (mBkFromType == 0) {
            mBook = intent.getParcelableExtra("PARAM_BOOK")
        } else {
            mProject = intent.getParcelableExtra("PARAM_PROJECT")
        }
        isModify = intent.getIntExtra("PARAM_OP_TYPE", -1) == 1
        if (isModify) {
            mTrade = intent.getParcelableExtra("PARAM_TRADE")
        }
    }

    /**
     * Pairs the new name with mTrade's current tradeId, so images added after resetData belong to
     * the next trade.
     */
    private fun newImage(imageName: String): Image {
        val curUid = BkApp.currUserId()
        val curGroupId = BkApp.currGroupId()
        val tradeId: String = mTrade.tradeId
        val image = Image(imageName, tradeId, 0, curUid, curGroupId)
        return image
    }

    private fun setSupportToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        toolbar.setContentInsetStartWithNavigation(0)
        toolbar.setTitleTextAppearance(this, R.style.bk_action_bar_income_style)
        val actionBar = supportActionBar ?: return
        actionBar.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        // -1 is the int value of Color.WHITE.
        StatusBarUtil.setColor(
            this,
            -1,
            0
        )
        StatusBarUtil.setLightMode(this)
    }

    @SuppressLint("CheckResult", "AutoDispose")
    private fun addImages(images: List<String>?) {
        // Null or empty input returns before any toast or work.
        if (images == null || images.isEmpty()) {
            return
        }
        ToastUtils.showShort("存储图片中，请稍后...")
        (Observable.fromIterable(images).map(object : Function<String, Image> {
            override fun apply(path: String): Image {
                // Each path gets a new UUID name, ImageUtils compresses it under that name, and it
                // becomes an Image of the current trade.
                val imgName = UuidUtil.generateUuid()
                ImageUtils.compressImage(
                    application,
                    Uri.fromFile(File(path)),
                    imgName
                )
                val image: Image = newImage(imgName)
                // The whole batch reaches mImgList and the adapter only after every path has been
                // processed.
                return image
            }
        }).toList()).applySingleSchedulers().subscribe(object : Consumer<List<Image>> {
            override fun accept(images: List<Image>) {
                mImgList.addAll(images)
                mImageAdapter.addImages(images, true)
            }
        }, object : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                showActivityToast("保存图片出错")
                LogUtils.e("addImages failed!", throwable)
            }
        })
    }

    private fun validateAndSave(goon: Boolean) {
        // The checks run in order: empty, zero, negative, then a missing book; each failure shows
        // a toast and returns.
        val moneyStr = findViewById<NumMoneyView>(R.id.money_input).text.toString()
        var start = 0
        var end: Int
        var first = true
        end = moneyStr.length - 1
        // Trims characters with code 32 or less from both ends. For example, '  12.5 ' ends with
        // start 2 and end 5, giving '12.5'. An all-blank string pushes start past end and gives
        // ''.
        while (start <= end) {
            val match = moneyStr[if (first) start else end].toInt() <= 32
            if (first) {
                if (!match) {
                    first = false
                } else {
                    start++
                }
            } else if (!match) {
                break
            } else {
                end--
            }
        }
        val money = moneyStr.subSequence(start, end + 1).toString()
        if (TextUtils.isEmpty(money)) {
            showActivityToast("金额不能为空哦")
            return
        }
        if (java.lang.Double.parseDouble(money) == 0.0) {
            showActivityToast("金额不能为0哦")
            return
        } else if (java.lang.Double.parseDouble(money) < 0) {
            showActivityToast("金额不能为负数哦")
            return
        }
        // The amount is stored before the book check, so a save refused for lack of a book still
        // leaves it in the trade.
        mTrade.money = java.lang.Double.parseDouble(money)
        if (TextUtils.isEmpty(mTrade.bookId)) {
            showActivityToast("请选择账本")
            return
        }
        // The memo is trimmed with the same loop, so a blank memo is sent as an empty string.
        var memoStr: CharSequence = findViewById<TextView>(R.id.memo).text.toString()
        start = 0
        end = memoStr.length - 1
        first = true
        while (start <= end) {
            val match = memoStr[if (first) start else end].toInt() <= 32
            if (first) {
                if (!match) {
                    first = false
                } else {
                    start++
                }
            } else if (!match) {
                break
            } else {
                end--
            }
        }
        memoStr = memoStr.subSequence(start, end + 1).toString()
        mTrade.memo = memoStr
        if (isModify) {
            addModifyTrade(goon)
            return
        }
        // A new 应付账款 (type 4) is sent without a pay type.
        if (mTrade.type == 4) {
            mTrade.payTypeId = null
        }
        addModifyTrade(goon)
    }

    private fun removeImage(image: Image) {
        mImgList.remove(image)
        mImageAdapter.removeImage(image)
    }

    /**
     * When offline, only a toast is shown. When online, a loading dialog appears,
     * TradeData(mTrade, mImgList) goes to updateTrade or addTrade depending on isModify, and the
     * dialog closes on every outcome.
     */
    private fun addModifyTrade(goon: Boolean) {
        if (NetworkUtils.isConnected()) {
            showDialog("数据存储中，请稍后...")
            (
                if (isModify) BkApp.apiService.updateTrade(
                    TradeData(
                        mTrade,
                        mImgList
                    )
                ) else BkApp.apiService.addTrade(TradeData(mTrade, mImgList))
            ).applySingleSchedulers().`as`(autoDisposeScope()).subscribe(object :
                Consumer<ApiResult<TradeAddModifyResult>> {
                override fun accept(result: ApiResult<TradeAddModifyResult>) {
                    if (result.isResultOk) {
                        val addModifyResult = result.data

                        // An OK result without data changes nothing apart from closing the loading
                        // dialog.
                        if (addModifyResult != null) {
                            // The trade and image list returned by the server, not the local
                            // copies, are written to the database and uploaded.
                            BkDb.getInstance().tradeDao()
                                .addModifyTrade(addModifyResult.trade, imageList = addModifyResult.imageList, isModify = isModify)
                            BkApp.ossService.uploadImages(addModifyResult.imageList)
                            // The TradeEvent carries 1 or 0 according to the mode the save used.
                            // isModify is cleared only afterwards, so the reset form's next save
                            // is an add.
                            if (goon) {
                                showSuccessDialog()
                                resetData()
                                BkApp.eventBus.post(
                                    TradeEvent(
                                        addModifyResult.trade,
                                        if (isModify) 1 else 0
                                    )
                                )
                                isModify = false
                            } else {
                                showActivityToast(
                                    if (isModify) "修改成功" else "添加成功"
                                )
                                BkApp.eventBus.post(
                                    TradeEvent(
                                        addModifyResult.trade,
                                        if (isModify) 1 else 0
                                    )
                                )
                                finish()
                            }
                        }
                    } else {
                        // The server refused the trade: its desc is shown and the form keeps its
                        // data.
                        showActivityToast(result.desc)
                    }
                    dismissLoadingDialog()
                }
            }, object : Consumer<Throwable> {
                // A failed request leaves the form as it is, so the user can save again.
                override fun accept(throwable: Throwable) {
                    showActivityToast(
                        if (isModify) "修改失败" else "添加失败"
                    )
                    LogUtils.e("addNormalTrade failed->", throwable)
                    dismissLoadingDialog()
                }
            })
            return
        }
        showActivityToast("请检查网络连接")
    }

    /**
     * Built on first use. The list holds four fixed types, so the window wraps its content (-2 is
     * ViewGroup.LayoutParams.WRAP_CONTENT); the 255dp height applies only above 6 items.
     */
    private fun showPurchaseTypePopWindow(anchor: View) {
        if (mIncomeTypePw == null) {
            val incomeTypeView =
                LayoutInflater.from(this).inflate(R.layout.layout_rv, null)
            val recyclerView =
                incomeTypeView.findViewById<RecyclerView>(R.id.rv)
            recyclerView.layoutManager = LinearLayoutManager(this)
            val incomeTypes: List<IncomePurchaseType> = listOf(
                IncomePurchaseType(0, "采购付款"),
                IncomePurchaseType(4, "应付账款"),
                IncomePurchaseType(5, "预付账款"),
                IncomePurchaseType(6, "采购退款")
            )
            val adapter =
                TradeTypeTotalDescListAdapter<IncomePurchaseType>(R.layout.item_income_type, incomeTypes, 0)
            recyclerView.adapter = adapter
            val itemSpaceDecoration = SpacingItemDecoration(RecyclerView.VERTICAL)
            recyclerView.addItemDecoration(itemSpaceDecoration)
            if (adapter.itemCount > 6) {
                mIncomeTypePw =
                    PopupWindow(incomeTypeView, SizeUtils.dp2px(120.0f), SizeUtils.dp2px(255.0f), true)
            } else {
                mIncomeTypePw = PopupWindow(incomeTypeView, SizeUtils.dp2px(120.0f), -2, true)
            }
            // The first argument, -1, is Color.WHITE as an int.
            val groupIndicatorBgDrawable =
                PopupBackgroundDrawable(
                    -1,
                    SizeUtils.dp2px(15.0f),
                    SizeUtils.dp2px(9.0f),
                    0.25f,
                    Gravity.TOP,
                    Gravity.CENTER,
                    8.0f
                )
            incomeTypeView.background = groupIndicatorBgDrawable
            adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                // In modify mode only the trade's own type is accepted. Types 4 (应付) and 5 (预付)
                // get a new typeId and state 0, and the others get a null typeId and state 1.
                // tradeType is 0 for 6 (退款) and 1 for every other type. For example, 预付账款 gives
                // type 5, a fresh typeId, tradeType 1 and state 0.
                override fun onItemClick(adapter1: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                    val purchaseType = adapter.getItem(position) as IncomePurchaseType?
                    if (purchaseType != null) {
                        if (isModify && mTrade.type != purchaseType.typeId) {
                            showActivityToast("不支持修改付款类别")
                            return
                        }
                        findViewById<TextView>(R.id.purchase_type).text = purchaseType.typeName
                        updateTypeViews(purchaseType.typeId)
                        mTrade.type = purchaseType.typeId
                        mTrade.typeId = if (purchaseType.typeId != 4 && purchaseType.typeId != 5) null else UuidUtil.generateUuid()
                        mTrade.tradeType = if (purchaseType.typeId != 6) 1 else 0
                        mTrade.state = if (purchaseType.typeId != 4 && purchaseType.typeId != 5) 1 else 0
                        mIncomeTypePw?.dismiss()
                    }
                }
            })
            mIncomeTypePw!!.isTouchable = true
            mIncomeTypePw!!.isOutsideTouchable = true
            mIncomeTypePw!!.setBackgroundDrawable(
                BitmapDrawable(
                    null as Bitmap?
                )
            )
        }
        // The activity is dimmed to 70% while the popup shows, and the dismiss listener, set again
        // on each showing, restores it.
        BkUtil.setBackgroundAlpha(this, 0.7f)
        mIncomeTypePw!!.showAsDropDown(anchor, 0, SizeUtils.dp2px(1.0f))
        mIncomeTypePw!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                BkUtil.setBackgroundAlpha(this@PurchaseActivity, 1.0f)
                // 2 is WindowManager.LayoutParams.FLAG_DIM_BEHIND.
                this@PurchaseActivity.window.clearFlags(2)
            }
        })
    }

    /**
     * Intent factories. PARAM_BK_FROM_TYPE is 0 for a book and 1 for a project, and PARAM_OP_TYPE
     * is 1 to edit the passed trade and 0 to add one, as handleIntent reads them.
     */
    companion object {

        fun newModifyIntent(trade: Trade, book: Book): Intent {
            val intent = Intent(BkApp.appContext, PurchaseActivity::class.java)
            intent.putExtra("PARAM_TRADE", trade)
            intent.putExtra("PARAM_BOOK", book)
            intent.putExtra("PARAM_BK_FROM_TYPE", 0)
            intent.putExtra("PARAM_OP_TYPE", 1)
            return intent
        }

        fun newModifyProjectIntent(trade: Trade, project: Project): Intent {
            val intent = Intent(BkApp.appContext, PurchaseActivity::class.java)
            intent.putExtra("PARAM_TRADE", trade)
            intent.putExtra("PARAM_PROJECT", project)
            intent.putExtra("PARAM_BK_FROM_TYPE", 1)
            intent.putExtra("PARAM_OP_TYPE", 1)
            return intent
        }

        fun newAddIntent(book: Book): Intent {
            val intent = Intent(BkApp.appContext, PurchaseActivity::class.java)
            intent.putExtra("PARAM_BOOK", book)
            intent.putExtra("PARAM_BK_FROM_TYPE", 0)
            intent.putExtra("PARAM_OP_TYPE", 0)
            return intent
        }

        fun newAddProjectIntent(project: Project): Intent {
            val intent = Intent(BkApp.appContext, PurchaseActivity::class.java)
            intent.putExtra("PARAM_PROJECT", project)
            intent.putExtra("PARAM_BK_FROM_TYPE", 1)
            intent.putExtra("PARAM_OP_TYPE", 0)
            return intent
        }
    }
  class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration()
  {
      override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State)
      {
          var spacing: Int = spacing
          outRect.bottom = spacing
          outRect.right = spacing
          outRect.top = 0
      }
  }
  private object BookListErrorConsumer : Consumer<Throwable?>
  {
      override fun accept(error: Throwable?)
      {
        ToastUtils.showShort("读取失败")
        LogUtils.e("getBookBtList failed->", error)
      }
  }
  private class DismissDialogRunnable constructor(private val dialog: Dialog) : Runnable
  {
      override fun run()
      {
        dialog.dismiss()
      }
  }
  private object InitImagesErrorConsumer : Consumer<Throwable?>
  {
      override fun accept(error: Throwable?)
      {
        LogUtils.e("initImages failed->", error)
      }
  }
  private object DismissClickListener : DialogInterface.OnClickListener
  {
      override fun onClick(dialog: DialogInterface, which: Int)
      {
        dialog.dismiss()
      }
  }
}
