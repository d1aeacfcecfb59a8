/*
 * Lets the user record an income trade (收入收款, 应收账款, 预收账款 or 收入退款) against a book or a project,
 * either creating a new Trade or editing the one passed in the intent. onCreate reads the intent
 * and builds the views. It then fills the form from the trade in modify mode, or creates a fresh
 * trade with a default book and today's date in add mode, and finally loads the book's bill types
 * and starts listening for bill-type events. Pickers, dialogs and activity results all write into
 * the shared trade field and the TextViews bound for the visible type panel. saveTradeFor checks
 * the amount, and addModifyTrade then sends the trade with imgList to the server, stores the
 * returned trade locally and uploads its images. The keyboard's two save actions decide whether
 * the screen resets for another entry or closes.
 */
package com.belnerel.bk.page

import drawable.PopupBackgroundDrawable
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaeger.library.StatusBarUtil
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
import com.belnerel.bk.page.tradercustomer.CustomerActivity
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
import com.belnerel.bk.utils.applySingleSchedulers
import decoration.SpacingItemDecoration
import com.belnerel.bk.view.numKeyboard.KeyboardListener
import com.belnerel.bk.view.numKeyboard.NumEquationView
import com.belnerel.bk.view.numKeyboard.NumKeyboardView
import com.belnerel.bk.view.numKeyboard.NumMoneyView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zfdang.multiple_images_selector.ImagesSelectorActivity
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.ArrayList
import java.util.Calendar
import com.blankj.utilcode.util.ToastUtils
import android.content.DialogInterface
import io.reactivex.functions.Consumer

class IncomeActivity : BaseActivity(), View.OnClickListener {
    /**
     * The trade being edited or created. Every picker and save step reads and writes it through
     * trade!!, so it must exist before any of them run: initIntent sets it in modify mode, and
     * newTrade() sets it in add mode.
     */
    private var trade: Trade? = null
    /**
     * The trade's book, taken from PARAM_BOOK when opened from a book, or loaded by initDefData or
     * initBook. Its bookId is what the add-bill-type action passes to ManageBillTypeActivity.
     */
    private var book: Book? = null
    /**
     * Set only when the intent carries PARAM_PROJECT. newTrade copies its projectId into a new
     * trade when in project mode.
     */
    private var project: Project? = null
    /**
     * True when PARAM_OP_TYPE is 1. It chooses updateTrade over addTrade, starts the bill-type
     * sheet collapsed and blocks changing the income type. A save-and-continue turns it off, so
     * the reset form saves as a new trade.
     */
    private var modifyMode = false

    private lateinit var bottomBehavior: BottomSheetBehavior<LinearLayout>//键盘部分
    private lateinit var bottomBehaviorBillType: BottomSheetBehavior<LinearLayout>//账单类型
    private lateinit var imageAdapter: ImageSelectAdapter

    private var imgSelDialog: Dialog? = null//图像选择对话框
    /**
     * The dialogs are created on first use and kept. Later openings only push the trade's current
     * selection into them.
     */
    private var payTypeSelDialog: AccountSelectDialog? = null
    private var projectSelDialog: ProjectPickerDialog? = null
    private var bookSelDialog: BookSelDialog? = null

    /**
     * Built once, on the first tap of the income type row, and reused afterwards.
     */
    private var incomeTypePw: PopupWindow? = null
    private var datePickerDialog: DatePickerDialogFragment? = null

    /**
     * The last account picked in the pay type dialog. setCenterView uses its name to refill the
     * pay type text after a panel switch. Opening an existing trade only writes the account name
     * to the text and leaves this field null.
     */
    private var payType: Account? = null
    /**
     * The trader returned from CustomerActivity under request 256. setCenterView refills the
     * customer text from it.
     */
    private var customer: Trader? = null

    private lateinit var billTypeAdapter: BillTypeListAdapter
    /**
     * Holds 0 for a book and 1 for a project, or -1 when the extra is absent. initIntent reads
     * PARAM_PROJECT for any value other than 0, while isFromProject() is true only for 1.
     */
    private var bkFromType = 0

    //中间部分视图
    private var incomeBack: View? = null
    /**
     * Together with incomeBack, one panel per income type. setCenterView looks them up lazily and
     * makes only one of them visible.
     */
    private var incomeReceipt: View? = null
    private var incomeReceivables: View? = null
    private var incomeReceived: View? = null

    /**
     * These point into whichever panel bindCenterView bound last, so writing to them changes only
     * that panel. They are null until the first bind.
     */
    private var payTypeText: TextView? = null
    private var personText: TextView? = null
    private var projectText: TextView? = null

    /**
     * The images sent with the trade in TradeData, kept in step with imageAdapter. Its size drives
     * the VIP prompt and the album limit of 4 minus the current count.
     */
    private var imgList: MutableList<Image> = ArrayList(4)//所有图片列表

    /**
     * Intent factories. PARAM_BK_FROM_TYPE is 0 for a book and 1 for a project. PARAM_OP_TYPE is 1
     * to edit the passed trade and 0 to add one. initIntent reads back the same keys.
     */
    companion object {
        //修改交易，来自账本
        fun modifyInBookIntent(trade: Trade, book: Book): Intent {
            val intent = Intent(BkApp.appContext, IncomeActivity::class.java)
            intent.putExtra("PARAM_TRADE", trade)
            intent.putExtra("PARAM_BOOK", book)
            intent.putExtra("PARAM_BK_FROM_TYPE", 0)
            intent.putExtra("PARAM_OP_TYPE", 1)
            return intent
        }

        fun modifyInProjectIntent(trade: Trade, project: Project): Intent {
            val intent = Intent(BkApp.appContext, IncomeActivity::class.java)
            intent.putExtra("PARAM_TRADE", trade)
            intent.putExtra("PARAM_PROJECT", project)
            intent.putExtra("PARAM_BK_FROM_TYPE", 1)
            intent.putExtra("PARAM_OP_TYPE", 1)
            return intent
        }

        //新建交易，来自账本
        fun addInBookIntent(book: Book): Intent {
            val intent = Intent(BkApp.appContext, IncomeActivity::class.java)
            intent.putExtra("PARAM_BOOK", book)
            intent.putExtra("PARAM_BK_FROM_TYPE", 0)
            intent.putExtra("PARAM_OP_TYPE", 0)
            return intent
        }

        fun addInProjectIntent(project: Project): Intent {
            val intent = Intent(BkApp.appContext, IncomeActivity::class.java)
            intent.putExtra("PARAM_PROJECT", project)
            intent.putExtra("PARAM_BK_FROM_TYPE", 1)
            intent.putExtra("PARAM_OP_TYPE", 0)
            return intent
        }
    }

    /**
     * Needs trade to exist, which is why initDefData calls it after newTrade(). The same formatted
     * date string goes into the trade and into the time field.
     */
    private fun initDefTradeDate() {
        val date = DateUtils.formatToday()
        trade!!.date = date
        val time: TextView = findViewById(R.id.trade_time)
        time.text = date
    }

    private fun initImages() {
        val imageDao = BkDb.getInstance().imageDao()
        // Loads the images already stored under this trade's id. imgList is replaced by the loaded
        // list, so later deletes and the next save work on those images, and the adapter shows the
        // same list.
        imageDao.getImageByForeignId(trade!!.tradeId).applySingleSchedulers().`as`(autoDisposeScope()).subscribe({
            imgList = it as MutableList<Image>//保存init图片
            imageAdapter.addImages(it, false)
        }, { it.printStackTrace() })
    }

    //初始化修改数据
    @SuppressLint("SwitchIntDef")
    private fun initModify() {
        // Fills the form from the trade that initIntent read, so it only runs in modify mode. For
        // the pay type, only the account name is looked up and shown: payType stays null, and an
        // empty OptionalValue leaves the text blank.
        val tradeType = trade!!.type

        val incomeType: TextView = findViewById(R.id.income_type)
        // Only types 0, 1, 2 and 3 set a label. Any other type leaves the layout's default text.
        when (tradeType) {
            0 -> incomeType.text = "收入收款"
            3 -> incomeType.text = "收入退款"
            1 -> incomeType.text = "应收账款"
            2 -> incomeType.text = "预收账款"
        }

        val moneyView: NumMoneyView = findViewById(R.id.money_input)
        // After the formatted amount is set, the caret moves to the end of the text so that
        // keyboard input appends to it.
        val money = BkUtil.formatMoney(trade!!.money)
        moneyView.setText(money)
        findViewById<NumMoneyView>(R.id.money_input).setSelection(findViewById<NumMoneyView>(R.id.money_input).length())

        val timeView: TextView = findViewById(R.id.trade_time)
        timeView.text = trade!!.date

        //设置支付方式
        trade!!.payTypeId?.let { accountId ->
            Single.fromCallable { OptionalValue.ofNullable(BkDb.getInstance().accountDao().getAccountById(trade!!.groupId, accountId)) }
                .applySingleSchedulers().`as`(autoDisposeScope())
                .subscribe { optional -> optional.orNull()?.let { payTypeText?.text = it.name } }
        }

        val memo: TextView = findViewById(R.id.memo)
        memo.text = trade!!.memo

        // Opened from a book, the book came with the intent, so only the project name is looked
        // up. Opened from a project, the trade's book is loaded by id to fill book and its name.
        if (!isFromProject()) {
            initProject()
        } else {
            initBook()
        }

        initImages()
    }

    //项目查询
    private fun initProject() {
        // Does nothing when the trade has no project. Otherwise it shows the project name, or
        // shows a toast and logs if the query fails.
        if (!TextUtils.isEmpty(trade!!.projectId)) {
            val projectDao = BkDb.getInstance().projectDao()
            projectDao.queryForProjectId(trade!!.projectId!!).applySingleSchedulers().`as`(autoDisposeScope())
                .subscribe({ projectText?.text = it.projectName }, {
                    this.showActivityToast("读取失败")
                    LogUtils.e("queryForProjectId failed->", it)
                })
        }
    }

    /**
     * The request codes match the startActivityForResult calls: 16 memo, 528 camera photo, 529
     * album selection and 256 customer. Any result other than RESULT_OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            //备注
            16 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val memoText: TextView = findViewById(R.id.memo)
                    // A missing extras bundle yields null, which clears the memo in both the view
                    // and the trade.
                    val memo = data?.extras?.getString("PARAM_MEMO")
                    memoText.text = memo
                    trade!!.memo = memo
                }
            }

            //拍照
            528 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result carries no image data. The photo path comes from
                    // ImageUtils, and a null path ends here.
                    val tempPath = ImageUtils.getPhotoPath() ?: return
                    if (!TextUtils.isEmpty(tempPath)) addImages(listOf(tempPath))
                }
            }

            //相册选择
            529 -> if (resultCode == Activity.RESULT_OK) {
                // A null list, from missing data or a missing extra, is passed on unchanged, and
                // addImages does nothing for null or empty input.
                val selectImages = data?.getStringArrayListExtra("selector_results")
                addImages(selectImages)
            }
            //选择客户
            256 -> if (resultCode == Activity.RESULT_OK) {
                // PARAM_CUSTOMER is the key CustomerActivity uses in selection mode. A null result
                // clears traderId and the customer text.
                customer = data?.getParcelableExtra("PARAM_CUSTOMER")
                trade!!.traderId = customer?.traderId
                personText?.text = customer?.name
            }
            else -> {
            }
        }
    }

    /**
     * Must run after setContentView and initIntent, because it reads isFromProject() and
     * modifyMode. It creates billTypeAdapter, imageAdapter and the two bottom-sheet behaviors that
     * the other methods rely on.
     */
    private fun initView() {
        //顶部
        val toolbar: Toolbar = findViewById(R.id.bk_toolbar)
        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        toolbar.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
        setSupportToolbar(toolbar)

        val billBookSel = findViewById<View>(R.id.book_layout)
        // The book chooser row is shown only in project mode. In book mode the book is fixed by
        // the intent.
        billBookSel.visibility = if (!isFromProject()) View.GONE else View.VISIBLE

        //账单类型
        val billTypeList: RecyclerView = findViewById(R.id.bill_type_list)
        // Five bill types per row.
        billTypeList.layoutManager = GridLayoutManager(this, 5)
        billTypeAdapter = BillTypeListAdapter(billTypeList)
        findViewById<RecyclerView>(R.id.bill_type_list).adapter = billTypeAdapter

        //账单添加点击
        billTypeAdapter.setBillTypeClickListener(object : BillTypeListAdapter.BillTypeClickListener {
            override fun onBillTypeClick(billType: BillType) {
                factoryBillTypeSelected(billType)
            }

            override fun onAddBillType() {
                // Opens bill type management for the current book's id. book is filled from the
                // intent, initDefData or initBook.
                startActivity(ManageBillTypeActivity.newIntent(book!!.bookId))
            }
        })
        // Binds the 收入收款 panel (type 0) before any trade exists in add mode. setCenterView skips
        // its refill steps while trade is null.
        setCenterView(0)

        //数字键盘
        val numKeyboard: NumKeyboardView = findViewById(R.id.numKeyboard)
        val moneyInput: NumMoneyView = findViewById(R.id.money_input)
        val moneyEquation: NumEquationView = findViewById(R.id.money_equation)
        // The keyboard writes digits into money_input and the pending expression into
        // money_equation. saveTradeFor later reads only money_input.
        numKeyboard.setInputView(moneyInput, moneyEquation)
        findViewById<NumKeyboardView>(R.id.numKeyboard).setKeyboardListener(object : KeyboardListener {
            override fun onSaveAgain() {
                // Save and continue: after a successful save the form resets for another trade
                // instead of closing.
                saveTradeFor(true)
            }

            override fun onSave() {
                saveTradeFor(false)
            }
        })
        val bottomSheet: LinearLayout = findViewById(R.id.bottom_sheet)
        // BottomSheetBehavior.from only works when the view's CoordinatorLayout params carry a
        // behavior, so a new one is installed first. The same is done for the bill type sheet.
        var layoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.behavior = BottomSheetBehavior<LinearLayout>()
        bottomBehavior = BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
        // The keyboard sheet starts open.
        bottomBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        //账单滑出
        findViewById<LinearLayout>(R.id.bottom_sheet_bill_type_list).setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
        val bottomSheetList: LinearLayout = findViewById(R.id.bottom_sheet_bill_type_list)
        layoutParams = bottomSheetList.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.behavior = BottomSheetBehavior<LinearLayout>()
        bottomBehaviorBillType = BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet_bill_type_list))
        // In modify mode a bill type is already chosen, so the list starts collapsed. A new trade
        // opens with the list expanded.
        bottomBehaviorBillType.state = if (modifyMode) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
        //图片初始化
        val imgList: RecyclerView = findViewById(R.id.img_list)
        imgList.layoutManager = GridLayoutManager(this, 5)
        // The same 5dp spacing goes to every side of each image cell and to ImageSelectAdapter.
        val space = SizeUtils.dp2px(5f)
        findViewById<RecyclerView>(R.id.img_list).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.set(space, space, space, space)
            }
        })
        imageAdapter = ImageSelectAdapter(this, space, 5) //所有图片adapter
        imageAdapter.setListener(object : ImageSelectAdapter.OnImageActionListener<Image> {
            override fun onAddClick() {
                // The first image is always allowed. A non-VIP user who already has one, for
                // example with imgList.size 1, gets the VIP prompt instead of the picker.
                if (this@IncomeActivity.imgList.size > 0 && !BkApp.currUser.isUserVip) {
                    showOpenVipDialog()
                    return
                }

                this@IncomeActivity.showImgSelDialog()
            }

            override fun onDeleteImage(removeImage: Image) {
                this@IncomeActivity.deleteImage(removeImage)
            }

            override fun onImageClick(clickImage: Image) {
                val allImages = imageAdapter.getImages() as ArrayList<Image>
                val names = ArrayList(allImages.map { it.imageName })
                // The viewer opens at the last image whose name matches. lastIndexOf gives -1 when
                // nothing matches, and that is raised to 0.
                val clickIndex = names.lastIndexOf(clickImage.imageName).coerceAtLeast(0)
                startActivity(ImageActivity.newIntent(names, clickIndex))
            }
        })
        findViewById<RecyclerView>(R.id.img_list).adapter = imageAdapter

        //各种点击
        findViewById<TextView>(R.id.type_name).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.money_input_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.trade_time_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.income_type_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.add_memo_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.book_layout).setOnClickListener(this)

        //上滑展开键盘
        findViewById<View>(R.id.toolbar_layout).setOnTouchListener(object : View.OnTouchListener {
            // The Y of the previous event. It is updated on every move, so direction is judged
            // step by step rather than from where the touch started.
            private var mDownY: Float = 0f

            // Returning true consumes every touch on the toolbar area. For example, a move from
            // y=300 to y=290 is upward and expands the keyboard, while downward moves do nothing.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mDownY = event.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val isUp = event.y - mDownY < 0
                        mDownY = event.y
                        if (isUp) {
                            expandedKeyBoard()
                        }
                    }
                }
                return true
            }
        })
    }

    //点击账单类型选择
    private fun factoryBillTypeSelected(billType: BillType) {
        //选中账单类型
        billTypeAdapter.selectBillType(billType.billId)

        // The choice is stored in the trade first. The list sheet then collapses and the keyboard
        // expands, so the amount can be entered next.
        trade!!.billTypeId = billType.billId
        //账单类型显示
        var billTextView = findViewById<TextView>(R.id.type_name)
        billTextView.text = billType.name

        //账单滑掉
        hideBillType()
        //滑出键盘
        expandedKeyBoard()
    }

    /**
     * Only 1 counts as project mode. Both 0 and the -1 default behave as book mode here.
     */
    private fun isFromProject(): Boolean {
        return bkFromType == 1
    }

    private fun newTrade() {
        // Each new trade gets its own UUID. The group and user come from the current session.
        val tradeId = UuidUtil.generateUuid()
        val groupId = BkApp.currGroupId()
        val userId = BkApp.currUserId()
        // Type 0, tradeType 0 and state 1 match what the type popup sets for 收入收款. The book id
        // stays empty until the book is loaded.
        trade = Trade(tradeId = tradeId, type = 0, bookId = book?.bookId ?: "", groupId = groupId,
                userId = userId, tradeType = 0, state = 1)
        if (isFromProject()) {
            trade!!.projectId = project?.projectId
        }

    }

    //清空
    private fun resetData() {
        // A fresh id makes the next save create a separate trade. The book, date, project, type,
        // typeId and state carry over to the next entry.
        trade!!.tradeId = UuidUtil.generateUuid()
        trade!!.billTypeId = ""
        trade!!.memo = null
        trade!!.money = 0.0
        trade!!.payTypeId = null
        trade!!.traderId = null

        findViewById<TextView>(R.id.type_name).text = ""
        findViewById<NumMoneyView>(R.id.money_input).setText("")
        findViewById<NumEquationView>(R.id.money_equation).text = ""
        findViewById<TextView>(R.id.memo).text = ""
        // imgList and the adapter are cleared together, so the next trade starts without images.
        imgList.clear()
        imageAdapter.clearImages()

        payTypeText?.text = ""
        personText?.text = ""

        // An empty id clears the highlighted bill type in the list.
        billTypeAdapter.selectBillType("")
    }

    override fun onBackPressed() {
        //先恢复账单类型列表状态
        if (billTypeAdapter.state == 1) {
            billTypeAdapter.setState(0)
            return
        }
        super.onBackPressed()
    }

    /**
     * The exp_* ids come from the panel bound by bindCenterView, and the img_select_* ids from the
     * image dialog. All of them are routed here.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.type_name -> expandedBillType()
            R.id.money_input_layout -> expandedKeyBoard()
            R.id.book_layout -> showBookDialog()
            R.id.income_type_layout -> showIncomeTypePopWindow(v)
            R.id.exp_project_sel -> showProjectDialog()
            R.id.exp_pay_type_sel -> showPayTypeDialog()
            R.id.trade_time_layout -> showDatePickerDialog()
            R.id.add_memo_layout -> {
                startActivityForResult(MemoActivity.newIntent(trade!!.memo), 16)
            }
            //选择客户
            R.id.exp_customer_sel -> {
                val intent = CustomerActivity.newIntent(true)
                // The chosen customer comes back in onActivityResult under request 256.
                startActivityForResult(intent, 256)
            }
            R.id.img_select_cancel -> {
                // Cancelling deletes the file at the stored photo path, if there is one, before
                // closing the dialog.
                ImageUtils.getPhotoPath()?.let { File(it).delete() }
                dismissImgSelDialog()
            }
            R.id.img_select_text -> {
                selImgFromAlbum()
                dismissImgSelDialog()
            }
            else -> {
            }
        }
    }

    /**
     * The order matters here. initIntent sets the mode flags and, when editing, the trade before
     * initView reads them. initModify or initDefData must have set trade before the bill type load
     * reads trade!!.billTypeId. That first load uses the trade's current bookId, and initDefData
     * loads the list again once it picks a default book.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        initIntent(intent)

        setContentView(R.layout.activity_income)
        initView()
        if (modifyMode) initModify() else initDefData()

        //加载账单类型
        loadBillTypes(trade!!.billTypeId)

        subscribeEventBus()
    }

    //检查从哪里过来的
    private fun initIntent(intent: Intent) {
        // Add intents leave trade null here; newTrade() fills it later. Modify intents also carry
        // PARAM_TRADE.
        bkFromType = intent.getIntExtra("PARAM_BK_FROM_TYPE", -1)
        if (bkFromType == 0)
            book = intent.getParcelableExtra("PARAM_BOOK")
         else
            project = intent.getParcelableExtra<Project>("PARAM_PROJECT")
        modifyMode = intent.getIntExtra("PARAM_OP_TYPE", -1) == 1
        if (modifyMode) trade = intent.getParcelableExtra("PARAM_TRADE")
    }

    //保存钱
    private fun saveTradeFor(continueAdd: Boolean) {
        val moneyInput: NumMoneyView = findViewById(R.id.money_input)
        // The checks run in order: empty, zero, negative, then a missing book. Each failure shows
        // a toast and returns before anything is sent. For example, ' 0.00 ' trims to '0.00',
        // parses to 0.0 and is rejected as zero.
        val moneyStr = moneyInput.text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(moneyStr)) {
            showActivityToast("金额不能为空哦")
            return
        }
        val money = moneyStr.toDouble()
        if (money == 0.0) {
            showActivityToast("金额不能为0哦")
            return
        }
        if (money < 0) {
            showActivityToast("金额不能为负数哦")
            return
        }
        // The amount goes into the trade before the book check, so a save refused for lack of a
        // book still leaves it in the trade.
        trade!!.money = money
        //未选择账本
        if (TextUtils.isEmpty(trade!!.bookId)) {
            showActivityToast("请选择账本")
            return
        }

        // The memo is taken trimmed from the view, so an empty memo is sent as an empty string.
        trade!!.memo = findViewById<TextView>(R.id.memo).text.toString().trim { it <= ' ' }
        if (modifyMode)
        //修改交易
        {
            addModifyTrade(continueAdd)
        } else {
            // A new 应收账款 (type 1) is sent without a pay type.
            if (trade!!.type == 1) {
                trade!!.payTypeId = null
            }
            addModifyTrade(continueAdd)
        }
    }

    //加载账单类型
    private fun loadBillTypes(selBtId: String?) {
        // Lists the bill types of the trade's book and highlights selBtId when it is not empty.
        // type_name changes only when selBtId matches a listed billId, so a null, empty or removed
        // id leaves the current text.
        val billTypeDao = BkDb.getInstance().billTypeDao()
        val userId = BkApp.currUserId()
        billTypeDao.getBookBtList(BkApp.currGroupId(), trade!!.bookId).applySingleSchedulers().`as`(autoDisposeScope()).subscribe({ list ->
            billTypeAdapter.setData(list)
            if (!TextUtils.isEmpty(selBtId)) {
                billTypeAdapter.selectBillType(selBtId!!)
            }
            var selIndex = -1
            for (index in list.indices) {
                if (list[index].billId == selBtId) {
                    selIndex = index
                    break
                }
            }
            if (selIndex >= 0) {
                findViewById<TextView>(R.id.type_name).text = list[selIndex].name
            }
        }, { it.printStackTrace() })
    }

    //添加修改交易
    private fun addModifyTrade(continueAdd: Boolean) {
        // When offline, only a toast is shown; no loading dialog appears and nothing is sent.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        showDialog("数据存储中，请稍后...")


        // TradeData pairs the trade with imgList. modifyMode decides whether it goes to
        // updateTrade or addTrade.
        val apiResultO: Single<ApiResult<TradeAddModifyResult>> = if (modifyMode) {
            BkApp.apiService.updateTrade(TradeData(trade!!, imgList))
        } else {
            BkApp.apiService.addTrade(TradeData(trade!!, imgList))
        }
        apiResultO
                .applySingleSchedulers().`as`(autoDisposeScope()).subscribe({
                    if (it.isResultOk) {
                        // An OK result without data changes nothing apart from closing the loading
                        // dialog below.
                        it.data?.let {
                            //插入数据库
                            val tradeModifyResult = it
                            // The trade and image list returned by the server, not the local
                            // copies, are written to the database and then uploaded.
                            BkDb.getInstance().tradeDao().addModifyTrade(tradeModifyResult.trade, imageList = tradeModifyResult.imageList, isModify = modifyMode)

                            //添加图片
                            BkApp.ossService.uploadImages(it.imageList)
                            // The TradeEvent is posted with 1 or 0 according to the mode the save
                            // used. modifyMode is cleared only afterwards, so the reset form's
                            // next save is an add.
                            if (continueAdd) {
                                showSuccessDialog()
                                resetData()
                                BkApp.eventBus.post(TradeEvent(tradeModifyResult.trade, if (modifyMode) 1 else 0))
                                modifyMode = false
                            } else {
                                showActivityToast(if (modifyMode) "修改成功" else "添加成功")
                                BkApp.eventBus.post(TradeEvent(tradeModifyResult.trade, if (modifyMode) 1 else 0))
                                this.finish()
                            }
                        }
                    } else {
                        // The server refused the trade: its desc is shown, and the form keeps its
                        // data for another try.
                        showActivityToast(it.desc)
                    }
                    dismissLoadingDialog()
                }) {
                    // A failed request keeps the form as it is, so the user can save again.
                    showActivityToast(if (modifyMode) "修改失败" else "添加失败")
                    LogUtils.e("addNormalTrade failed->", it)
                    dismissLoadingDialog()
                }
    }

    //删除图片
    private fun deleteImage(image: Image) {
        // Removed from both imgList and the adapter, so the next save no longer includes it.
        imgList.remove(image)
        imageAdapter.removeImage(image)
    }

    //从相册选择图片
    private fun selImgFromAlbum() {
        // The selection is capped at 4 minus the images already attached. For example, with 1
        // image attached the selector allows 3 more.
        val intent = Intent(this, ImagesSelectorActivity::class.java)
        // max number of images to be selected
        intent.putExtra("selector_max_image_number", 4 - imgList.size)
        // min size of image which will be shown; to filter tiny images (mainly icons)
        intent.putExtra("selector_min_image_size", 10000)
        // show camera or not
        intent.putExtra("selector_show_camera", false)

        // The picked paths come back under request 529 as the selector_results extra.
        startActivityForResult(intent, 529)
    }

    /**
     * Only books of type '1' are offered, the same type initDefData accepts as a default. The
     * listener, attached once, updates trade.bookId and the visible name, but not the book field
     * or the bill type list.
     */
    private fun showBookDialog() {
        if (bookSelDialog == null) {
            bookSelDialog = BookSelDialog()
            val args = Bundle()
            args.putString("SEL_BOOK_ID", trade!!.bookId)
            //只选择类型为1的账本
            args.putString("BOOK_TYPE_ID", "1")
            bookSelDialog!!.arguments = args
            bookSelDialog!!.setBookSelectListener(object : BookSelDialog.BookSelectListener {
                override fun onBookSelected(book: Book) {
                    trade!!.bookId = book.bookId
                    val bookNameText = findViewById<TextView>(R.id.book_name)
                    bookNameText.text = book.name
                }
            })
        } else {
            bookSelDialog!!.setSelectedBookId(trade!!.bookId)
        }
        bookSelDialog!!.show(supportFragmentManager, "BookSelDialog")
    }

    private fun showImgSelDialog() {
        if (imgSelDialog == null) {
            //Dialog创建
            val dialog = Dialog(this, R.style.AppBaseTheme)
            dialog.setContentView(R.layout.dialog_img_sel)

            //设置Dialog大小
            val windowManager = this.windowManager
            val display = windowManager.defaultDisplay
            dialog.window?.let {
                val contentLp = it.attributes
                val dialogWidthF = 0.8f
                contentLp.width = (display.width * dialogWidthF).toInt()
                it.attributes = contentLp
            }

            //事件
            dialog.findViewById<View>(R.id.img_select_text).setOnClickListener(this)
            dialog.findViewById<View>(R.id.img_select_cancel).setOnClickListener(this)
            imgSelDialog = dialog
        }

        imgSelDialog!!.show()
    }

    //开通Vip对话框
    private fun showOpenVipDialog() {
        // The positive button opens VipActivity. Both buttons dismiss the dialog.
        AlertDialog.Builder(this).setTitle("温馨提示").setMessage("开通会员最多可添加4张图片哦")
                .setPositiveButton("立即开通") { dialogInterface, _ ->
                    this@IncomeActivity.startActivity(Intent(this@IncomeActivity, VipActivity::class.java))
                    dialogInterface.dismiss()
                }
                .setNegativeButton("暂不开通") { dialogInterface, _ -> dialogInterface.dismiss() }
                .show()
    }

    private fun showPayTypeDialog() {
        // Created once with the trade's pay type preselected; later openings only update that
        // selection. A choice updates payType, trade.payTypeId and the pay type text of the bound
        // panel.
        if (payTypeSelDialog == null) {
            payTypeSelDialog = AccountSelectDialog()
            val bundle = Bundle()
            bundle.putString("SEL_ACCOUNT_ID", trade!!.payTypeId)
            payTypeSelDialog!!.arguments = bundle
            payTypeSelDialog!!.setOnAccountSelectListener(object : AccountSelectDialog.AccountSelectListener {
                override fun onAccountSelected(type: Account) {
                    payType = type
                    trade!!.payTypeId = type.accountId
                    payTypeText?.text = type.name
                }
            })
        } else {
            payTypeSelDialog!!.setSelectedAccountId(trade!!.payTypeId)
        }
        payTypeSelDialog!!.show(supportFragmentManager, "PayTypeSelDialog")
    }

    private fun showProjectDialog() {
        // Created once with the trade's project preselected; later openings update the
        // preselection. A choice writes the project id into the trade and the name into the bound
        // panel.
        if (projectSelDialog == null) {
            projectSelDialog = ProjectPickerDialog()

            val bundle = Bundle()
            bundle.putString("SEL_PROJECT_ID", trade!!.projectId)
            projectSelDialog!!.arguments = bundle

            projectSelDialog!!.setOnProjectSelectedListener((object : ProjectPickerDialog.OnProjectSelectedListener {
                override fun onProjectSelected(sel: Project) {
                    trade!!.projectId = sel.projectId
                    projectText?.text = sel.projectName
                }
            }))
        } else
            projectSelDialog!!.setPreselectedProjectId(trade!!.projectId)

        projectSelDialog!!.show(supportFragmentManager, "ProjectSelDialog")
    }

    //展示日期选择对话框
    private fun showDatePickerDialog() {
        // The date listener is installed only when the dialog is first created.
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialogFragment()
            datePickerDialog!!.isCancelable = true
            datePickerDialog!!.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
                override fun onDateSet(year: Int, month: Int, day: Int) {
                    // The calendar keeps the current time of day, so picking today is not after
                    // now and is accepted. Picking tomorrow shows the toast and leaves the trade
                    // date unchanged.
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                    //选择的时间不能晚于当前时间
                    if (calendar.after(Calendar.getInstance())) {
                        this@IncomeActivity.showActivityToast("交易时间不能大于当前时间哦")
                        return
                    }
                    val date = calendar.time
                    val dateStr = DateUtils.formatDate(date)
                    trade!!.date = dateStr
                    val timeTv = findViewById<TextView>(R.id.trade_time)
                    timeTv.text = dateStr
                }
            })
        }
        val calendar = Calendar.getInstance()
        // The trade's date is parsed again on every opening, so the dialog starts at the trade's
        // current date.
        calendar.time = DateUtils.parseDate(trade!!.date)
        datePickerDialog!!.setDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        datePickerDialog!!.show(supportFragmentManager, "DatePickerDialog")
    }

    private fun showSuccessDialog() {
        val successDialog = Dialog(this, R.style.AppBaseTheme)
        successDialog.setContentView(R.layout.dialog_success)
        successDialog.show()
        // Both callbacks run after 1000 ms: the success dialog closes and the bill type list
        // slides open for the next entry.
        BkApp.mainHandler.postDelayed({ successDialog.dismiss() }, 1000L)
        //展开账单类型
        BkApp.mainHandler.postDelayed({ this@IncomeActivity.expandedBillType() }, 1000L)
    }

    private fun subscribeEventBus() {
        // Any BillTypeEvent reloads the bill type list with the current selection. When count is 2
        // and the event's bill type is the selected one, the selection is cleared first so the
        // reload does not select it again.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe {
            when (it) {
                is BillTypeEvent -> {
                    if (it.count == 2) {
                        //账目里面的删除
                        val item = it.billType
                        if (item?.billId == trade!!.billTypeId) {
                            trade!!.billTypeId = ""
                        }
                    }
                    //刷新账单类型
                    this.loadBillTypes(trade!!.billTypeId)
                }
            }
        }
    }

    private fun dismissImgSelDialog() {
        imgSelDialog?.dismiss()
    }

    /**
     * These three helpers set a sheet state only when it differs from the current one.
     */
    private fun expandedBillType() {
        if (bottomBehaviorBillType.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomBehaviorBillType.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun expandedKeyBoard() {
        if (bottomBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun hideBillType() {
        if (bottomBehaviorBillType.state != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomBehaviorBillType.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Used when editing from a project: loads the trade's book into book and shows its name.
     * Unlike the other queries here, it is subscribed without applySingleSchedulers.
     */
    private fun initBook() {
        val bookDao = BkDb.getInstance().bookDao()
        bookDao.queryForBookId(trade!!.bookId).`as`(autoDisposeScope())
                .subscribe({
                    this.book = it
                    val bookNameText = findViewById<TextView>(R.id.book_name)
                    bookNameText.text = it.name
                }) {
                    this.showActivityToast("读取失败")
                    LogUtils.e("queryForBookId failed->", it)
                }
    }

    /**
     * When the intent brought no book, one is chosen from the current book set: the user's current
     * book if it is of type '1', otherwise the first type '1' book. For example, [A type 2, B type
     * 1, C type 1 and current] gives C, and without C it gives B. With no type '1' book, the
     * activity shows 账本异常 and finishes.
     */
    private fun initDefData() {
        if (book == null) {
            //加载book信息
            val bookDao = BkDb.getInstance().bookDao()
            bookDao.queryAllBookInBookSet(BkApp.currGroupId(), BkApp.currUser.userExtra.currBookSetId)
                    .`as`(autoDisposeScope())
                    .subscribe({
                        val currBookId = BkApp.currUser.userExtra.currBookId
                        //查找一个
                        var curr: Book? = null
                        var top: Book? = null
                        for (cur in it) {
                            //账本的bookTypeId必须是普通账本
                            if (cur.bookTypeId != "1") {
                                continue
                            }

                            if (top == null)
                                top = cur

                            //当前账本id==找到到的bookId
                            if (cur.bookId == currBookId) {
                                curr = cur
                                break
                            }
                        }
                        if (curr == null) curr = top
                        if (curr == null) {
                            this@IncomeActivity.showActivityToast("账本异常")
                            finish()
                            return@subscribe
                        }

                        this.book = curr
                        findViewById<TextView>(R.id.book_name).text = this.book?.name
                        // The ?. calls skip these two steps if trade has not been created yet.
                        // Otherwise the book id is stored and the bill types reload for that book.
                        trade?.bookId = curr.bookId
                        trade?.let { t -> loadBillTypes(t.billTypeId) }
                    }) {
                        this@IncomeActivity.showActivityToast("读取失败")
                        LogUtils.e(" initDefBook failed->", it)
                    }
        }

        // Runs whether or not the book query has delivered. newTrade takes book?.bookId and falls
        // back to an empty id, which saveTradeFor rejects.
        newTrade()
        //初始化日期
        initDefTradeDate()
    }

    //点击类型显示pop
    private fun showIncomeTypePopWindow(v: View) {
        // Built on first use. The list holds four fixed types, so itemCount is 4 and the window
        // wraps its content; the fixed 255dp height applies only above 6 items.
        if (incomeTypePw == null) {
            val view = LayoutInflater.from(this@IncomeActivity).inflate(R.layout.pop_income_layout, null)
            val rv: RecyclerView = view.findViewById(R.id.income_type_rv)

            rv.layoutManager = LinearLayoutManager(this@IncomeActivity)
            val list = mutableListOf(IncomePurchaseType(0, "收入收款"), IncomePurchaseType(1, "应收账款"), IncomePurchaseType(2, "预收账款"), IncomePurchaseType(3, "收入退款"))
            val incomeTypeAdapter = TradeTypeTotalDescListAdapter(R.layout.item_pop_income_type, list, 0)
            rv.adapter = incomeTypeAdapter

            val spaceItemDecoration = decoration.SpacingItemDecoration()
            spaceItemDecoration.hideLastDivider()
            rv.addItemDecoration(spaceItemDecoration)

            incomeTypePw = if (incomeTypeAdapter.itemCount > 6) {
                PopupWindow(view, SizeUtils.dp2px(120f), SizeUtils.dp2px(255f), true)
            } else {
                PopupWindow(view, SizeUtils.dp2px(120f), ViewGroup.LayoutParams.WRAP_CONTENT, true)
            }

            val viewBackground = PopupBackgroundDrawable(Color.WHITE, SizeUtils.dp2px(15f),
                    SizeUtils.dp2px(9f), 0.25f, Gravity.TOP,
                    Gravity.CENTER, 8f)
            view.background = viewBackground

            // In modify mode only the trade's own type can be picked. Types 1 (应收) and 2 (预收) get
            // a new typeId and state 0, while 0 and 3 get a null typeId and state 1. Only 3 (退款)
            // sets tradeType 1. For example, picking 应收账款 gives type 1, a fresh typeId, tradeType
            // 0 and state 0.
            incomeTypeAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
                val type = incomeTypeAdapter.getItem(position) as IncomePurchaseType?
                type?.let {
                    if (modifyMode && trade!!.type != it.typeId) {
                        showActivityToast("不支持修改收款类别")
                        return@OnItemClickListener
                    }
                    val incomeType = findViewById<TextView>(R.id.income_type)
                    incomeType.text = it.typeName

                    val typeId = it.typeId
                    // The panel is switched before the trade fields change, so the refill inside
                    // setCenterView still sees the old ids.
                    setCenterView(typeId)

                    trade!!.type = it.typeId
                    if (typeId == 1 || typeId == 2) {
                        trade!!.typeId = UuidUtil.generateUuid()
                    } else {
                        trade!!.typeId = null
                    }
                    //退款类别
                    trade!!.tradeType = if (typeId == 3) 1 else 0
                    trade!!.state = if (typeId == 1 || typeId == 2) 0 else 1
                    incomeTypePw?.dismiss()
                }
            }

            incomeTypePw!!.isTouchable = true
            incomeTypePw!!.isOutsideTouchable = true
            incomeTypePw!!.setBackgroundDrawable(BitmapDrawable(null as Bitmap?))
        }
        // The activity is dimmed to 70% while the popup shows. The dismiss listener, set again on
        // each showing, restores 1.0 and clears FLAG_DIM_BEHIND.
        BkUtil.setBackgroundAlpha(this@IncomeActivity, 0.7f)
        incomeTypePw!!.showAsDropDown(v, 0, SizeUtils.dp2px(1f))
        incomeTypePw!!.setOnDismissListener {
            BkUtil.setBackgroundAlpha(this@IncomeActivity, 1.0f)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * Type 0 maps to income_back, 1 to income_receipt and 2 to income_receivables. Any other value
     * binds income_received, but only 3 makes it visible.
     */
    private fun setCenterView(currType: Int) {
        if (currType == 0) {
            if (incomeBack == null) {
                incomeBack = findViewById(R.id.income_back)
            }
            bindCenterView(incomeBack)
        } else if (currType == 1) {
            if (incomeReceipt == null) {
                incomeReceipt = findViewById(R.id.income_receipt)
            }

            bindCenterView(incomeReceipt)
        } else if (currType == 2) {
            if (incomeReceivables == null) {
                incomeReceivables = findViewById(R.id.income_receivables)
            }

            bindCenterView(incomeReceivables)
        } else {
            if (incomeReceived == null) {
                incomeReceived = findViewById(R.id.income_received)
            }

            bindCenterView(incomeReceived)
        }

        // After the rebind, the new panel's pay type and customer texts are refilled from payType
        // and customer, but only when the trade already has ids for them. With a null trade, as on
        // the first call from initView in add mode, both steps are skipped.
        val trade = trade
        if (trade != null && !TextUtils.isEmpty(trade.payTypeId)) {
            payTypeText?.text = if (payType != null) payType!!.name else ""
        }

        if (trade != null && !TextUtils.isEmpty(trade.traderId)) {
            personText?.text = if (customer != null) customer!!.name else ""
        }

        incomeBack?.visibility = if (currType == 0) View.VISIBLE else View.GONE
        incomeReceipt?.visibility = if (currType == 1) View.VISIBLE else View.GONE
        incomeReceivables?.visibility = if (currType == 2) View.VISIBLE else View.GONE
        incomeReceived?.visibility = if (currType == 3) View.VISIBLE else View.GONE
    }

    /**
     * Points payTypeText, personText and projectText at the given panel and routes its selector
     * clicks to onClick. A null panel leaves all three null.
     */
    private fun bindCenterView(center: View?) {
        payTypeText = center?.findViewById(R.id.exp_pay_type_part)
        personText = center?.findViewById(R.id.exp_customer_part)
        projectText = center?.findViewById(R.id.exp_project_part)

        center?.findViewById<View>(R.id.exp_pay_type_sel)?.setOnClickListener(this)
        center?.findViewById<View>(R.id.exp_customer_sel)?.setOnClickListener(this)
        //项目选择
        center?.findViewById<View>(R.id.exp_project_sel)?.setOnClickListener(this)
        center?.findViewById<View>(R.id.exp_project_sel)?.visibility = if (!isFromProject()) View.VISIBLE else View.GONE
    }

    //toolBar
    private fun setSupportToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        toolbar.setContentInsetStartWithNavigation(0)
        //标题大小
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitle)

        // Without an action bar, the rest is skipped, including the status bar colouring.
        val actionBar = supportActionBar ?: return
        actionBar.setDisplayHomeAsUpEnabled(true)
        //保持空
        supportActionBar?.title = ""
        StatusBarUtil.setColor(this@IncomeActivity, Color.WHITE, 0)
        StatusBarUtil.setLightMode(this)
    }

    @SuppressLint("CheckResult", "AutoDispose")
    private fun addImages(tempPaths: List<String>?) {
        if (tempPaths != null && tempPaths.isNotEmpty()) {
            showActivityToast("图片存储中，请稍后...")

            // Each path is saved under a new image id, and the batch is appended to imgList once processed.
            // The adapter receives only this batch. A null or empty list does nothing.
            val imageMap = Flowable.fromIterable(tempPaths).map {
                val imgId = UuidUtil.generateUuid()
                ImageUtils.compressImage(this.application, Uri.fromFile(File(it)), imgId)
                newImage(imgId)
            }.toList()
            imageMap.applySingleSchedulers().subscribe({
                imgList.addAll(it)
                imageAdapter.addImages(it, true)
            }, {
                this.showActivityToast("保存图片出错")
                LogUtils.e("addImages failed!", it)
            })
        }
    }

    //生成一个图片
    private fun newImage(imgId: String): Image {
        // Pairs the new id with the trade's current tradeId, so images added after resetData
        // belong to the next trade.
        val userId = BkApp.currUserId()
        val groupId = BkApp.currGroupId()
        return Image(imgId, trade!!.tradeId, 0, userId, groupId)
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
