/*
 * Runs a screen for entering or editing one expense trade: an amount from a custom number
 * keyboard, a bill type picked from a grid in its own bottom sheet, a date, account, supplier,
 * memo, project or book, and up to four images. handleIntent sets the mode before layout, because
 * setupViews reads bkFromType and isModify. Then either loadModifyData fills the screen from the
 * passed trade or initDefaultData builds a new one, and loadBillTypes fills the grid. Pickers and
 * child activities write straight into currentTrade, which validateAndSave checks and saveTrade
 * sends to the server, then stores locally and announces on the event bus. Saving with "again"
 * keeps the screen open, and resetData clears it for the next entry.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.BillTypeListAdapter
import com.belnerel.bk.adapter.ImageSelectAdapter
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.bean.net.TradeAddModifyResult
import com.belnerel.bk.bean.net.TradeData
import app.event.BillTypeEvent
import app.event.TradeEvent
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
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.NetworkUtils
import com.jaeger.library.StatusBarUtil
import android.net.Uri
import java.io.File
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.billtype.ManageBillTypeActivity
import com.belnerel.bk.page.tradersupplier.SupplierActivity
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.view.numKeyboard.KeyboardListener
import com.belnerel.bk.view.numKeyboard.NumEquationView
import com.belnerel.bk.view.numKeyboard.NumKeyboardView
import com.belnerel.bk.view.numKeyboard.NumMoneyView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zfdang.multiple_images_selector.ImagesSelectorActivity
import io.reactivex.Observable
import io.reactivex.Single
import com.belnerel.bk.utils.OptionalValue
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.ArrayList
import java.util.Calendar

/**
 * Implements View.OnClickListener so the tappable rows and the two buttons inside the image-source
 * dialog all route through onClick by view id.
 */
class ExpenseActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from the intent in book mode; otherwise filled by loadBook or loadDefaultBook.
     * loadBillTypes, createNewTrade and onAddBillType dereference it with !!.
     */
    private var currentBook: Book? = null
    /**
     * Read from the intent only when bkFromType is not 0; createNewTrade copies its projectId into
     * a new trade in project mode.
     */
    private var currentProject: Project? = null
    /**
     * The trade being entered; every picker writes into it and saveTrade sends it. It comes from
     * the intent when modifying and from createNewTrade otherwise, so it must be assigned before
     * anything reads it.
     */
    private lateinit var currentTrade: Trade
    /**
     * True when the intent's PARAM_OP_TYPE is 1. It selects updateTrade over addTrade, and
     * resetData sets it back to false after a save-again.
     */
    private var isModify = false

    /**
     * The main sheet holds the amount and details; the other holds the bill type grid. Both are
     * wired in setupViews.
     */
    private lateinit var mainSheetBehavior: BottomSheetBehavior<LinearLayout>
    private lateinit var billTypeSheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Images sent with the trade in TradeData. Its size drives the limits: the album picker may
     * return 4 minus this size, and adding beyond the first image needs VIP.
     */
    private var imageList: MutableList<Image> = ArrayList(4)

    private var imageAdapter: ImageSelectAdapter? = null

    /**
     * These dialogs are created on first use and reused, so later opens only update the
     * preselected id.
     */
    private var imgSelDialog: Dialog? = null
    private var payTypeSelDialog: AccountSelectDialog? = null
    private var projectSelDialog: ProjectPickerDialog? = null
    private var bookSelDialog: BookSelDialog? = null
    private var datePickerDialog: DatePickerDialogFragment? = null

    /**
     * 0 means opened from a book and 1 from a project; the -1 default, used when the extra is
     * absent, makes isFromProject false.
     */
    private var bkFromType: Int = 0

    /**
     * Last account picked in the pay type dialog; only its id, copied into the trade, is sent.
     */
    private var currentPayType: Account? = null

    /**
     * Supplier returned by SupplierActivity; its traderId is copied into the trade.
     */
    private var currentSupplier: Trader? = null

    private lateinit var billTypeAdapter: BillTypeListAdapter

    /**
     * Removes the gap before the title next to the up arrow, hides the title text, sets status bar
     * color -1 (white as an ARGB int) and switches the bar to light mode.
     */
    private fun setSupportToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        toolbar.setContentInsetStartWithNavigation(0)
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitle)
        // Without an action bar the method returns here, skipping the up arrow, the title and both
        // status bar calls.
        val actionBar = supportActionBar ?: return
        actionBar.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        StatusBarUtil.setColor(this, -1, 0)
        StatusBarUtil.setLightMode(this)
    }

    /**
     * New trades default to today, kept as the formatted string that showDatePickerDialog later
     * parses back.
     */
    private fun initDefTradeDate() {
        currentTrade.date = DateUtils.formatToday()
        findViewById<TextView>(R.id.trade_time).text = currentTrade.date
    }

    /**
     * Each request code matches a startActivityForResult call in this class: 16 is memo, 256 is
     * supplier and 529 is album, while 528 is the camera result. A result other than OK changes
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 16) {
            if (Activity.RESULT_OK == resultCode) {
                val params = data?.extras
                // A missing extras bundle or memo yields null, which clears both the label and the
                // trade's memo.
                val memo = params?.getString("PARAM_MEMO")
                findViewById<TextView>(R.id.memo).text = memo
                currentTrade.memo = memo
            }
        } else if (requestCode == 528) {
            if (Activity.RESULT_OK == resultCode) {
                // The camera result carries no path in the intent; the path comes from
                // ImageUtils. If it is null, no image is added.
                val imgPath = ImageUtils.getPhotoPath() ?: return
                addImages(listOf(imgPath))
            }
        } else if (requestCode == 529) {
            if (Activity.RESULT_OK == resultCode) {
                // A missing result list ends the handler without adding images.
                val results = data?.getStringArrayListExtra("selector_results") ?: return
                addImages(results)
            }
        } else if (requestCode == 256) {
            if (Activity.RESULT_OK == resultCode) {
                // An OK result without the extra sets the supplier, the traderId and the label to
                // null.
                currentSupplier = data?.getParcelableExtra("PARAM_SUPPLIER")
                currentTrade.traderId = currentSupplier?.traderId
                findViewById<TextView>(R.id.person).text = currentSupplier?.name
            }
        }
    }

    /**
     * While the bill type adapter is in state 1, Back only returns it to state 0 instead of
     * leaving the screen.
     */
    override fun onBackPressed() {
        if (billTypeAdapter.state == 1) {
            billTypeAdapter.setState(0)
            return
        }
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.money_input_layout -> {
                expandMainSheet()
            }
            R.id.type_name -> {
                expandBillTypeSheet()
            }
            R.id.trade_time_layout -> {
                showDatePickerDialog()
            }
            // take_photo and from_album are buttons of the image-source dialog, which is dismissed
            // once the camera or album has been started.
            R.id.take_photo -> {
                ImageUtils.openCamera(this)
                dismissImgSelDialog()
            }
            R.id.from_album -> {
                selectImagesFromAlbum()
                dismissImgSelDialog()
            }
            R.id.add_memo_layout -> {
                // The edited memo comes back under request code 16.
                startActivityForResult(MemoActivity.newIntent(currentTrade.memo), 16)
            }
            R.id.project_layout -> {
                showProjectDialog()
            }
            R.id.pay_type_layout -> {
                showPayTypeDialog()
            }
            R.id.person_layout -> {
                // The chosen supplier comes back under request code 256.
                startActivityForResult(SupplierActivity.createIntent(true), 256)
            }
            R.id.book_layout -> {
                showBookDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView and setupViews, which read isModify and bkFromType to
        // choose sheet states and which rows to show.
        handleIntent(intent)
        setContentView(R.layout.activity_expense)
        setupViews()

        if (isModify) {
            loadModifyData()
        } else {
            initDefaultData()
        }
        // If setup already called finish(), skip the bill type load, which needs currentBook, and
        // the bus subscription.
        if (isFinishing) return

        // Passes the trade's current bill type so the grid and the label show it as selected.
        loadBillTypes(currentTrade.billTypeId)

        subscribeBus()
    }

    /**
     * Reloads the bill type grid on every BillTypeEvent from the app event bus; the subscription
     * is tied to autoDisposeScope().
     */
    private fun subscribeBus() {
        BkApp.eventBus
            .observeEvents()
            .`as`(autoDisposeScope())
            .subscribe(Consumer {
                when (it) {
                    is BillTypeEvent -> {
                        // When count is 2 and the event names the selected bill type, the
                        // selection is cleared first, so the reload finds no match and blanks the
                        // type label.
                        if (it.count == 2) {
                            if (it.billType?.billId == currentTrade.billTypeId) {
                                currentTrade.billTypeId = ""
                            }
                        }
                        loadBillTypes(currentTrade.billTypeId)
                    }
                }
            })
    }

    private fun dismissImgSelDialog() {
        imgSelDialog?.dismiss()
    }

    /**
     * This and the two helpers below set a sheet state only when it differs from the current one.
     */
    private fun expandBillTypeSheet() {
        if (billTypeSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            billTypeSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun expandMainSheet() {
        if (mainSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            mainSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun collapseBillTypeSheet() {
        if (billTypeSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
            billTypeSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Fills the screen from the trade passed in the intent. The pay type, project or book, and
     * images are looked up asynchronously and fill their views when they arrive.
     */
    private fun loadModifyData() {
        findViewById<NumMoneyView>(R.id.money_input).setText(BkUtil.formatMoney(currentTrade.money))
        // Places the cursor after the formatted amount so keyboard input appends to it.
        findViewById<NumMoneyView>(R.id.money_input).setSelection(findViewById<NumMoneyView>(R.id.money_input).length())
        findViewById<TextView>(R.id.trade_time).text = currentTrade.date
        // Runs only when the trade has an account. The lookup is wrapped in OptionalValue because
        // an RxJava Single cannot emit null, and a missing account leaves the label as it is.
        currentTrade.payTypeId?.also { accountId ->
            Single.fromCallable { OptionalValue.ofNullable(BkDb.getInstance().accountDao().getAccountById(currentTrade.groupId, accountId)) }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(Consumer { it.orNull()?.let { account -> findViewById<TextView>(R.id.pay_type).text = account.name } })
        }
        findViewById<TextView>(R.id.memo).text = currentTrade.memo

        // Book mode shows the project row, so it loads the project name; project mode shows the
        // book row and loads the book.
        if (!isFromProject()) { // 从账本
            loadProject()
        } else {
            loadBook()
        }

        loadTradeImages()
    }

    /**
     * A null or empty projectId skips the query and leaves the project label unset.
     */
    private fun loadProject() {
        val projectId = currentTrade.projectId
        if (!TextUtils.isEmpty(projectId)) {
            BkDb.getInstance().projectDao()
                .queryForProjectId(projectId!!).applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(Consumer<Project> {
                    findViewById<TextView>(R.id.project_name).text = it.projectName
                }, Consumer {
                    showActivityToast("读取失败")
                    LogUtils.e("queryForProjectId failed->", it)
                })
        }
    }

    private fun setupViews() {
        // Pushes the toolbar content below the status bar by the bar's height.
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)

        setSupportToolbar(findViewById(R.id.toolbar))
        // Book mode hides the book row and shows the project row; project mode does the reverse.
        findViewById<RelativeLayout>(R.id.book_layout).visibility = if (isFromProject()) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.project_layout).visibility = if (isFromProject()) View.GONE else View.VISIBLE

        // Bill types show five per row.
        findViewById<RecyclerView>(R.id.bill_type_list).layoutManager = GridLayoutManager(this, 5)
        billTypeAdapter = BillTypeListAdapter(findViewById(R.id.bill_type_list)).apply {
            setBillTypeClickListener(object : BillTypeListAdapter.BillTypeClickListener {
                override fun onBillTypeClick(billType: BillType) {
                    // A click marks the type, stores its id, shows its name and swaps the grid
                    // sheet for the main sheet.
                    billTypeAdapter.selectBillType(billType.billId)
                    currentTrade.billTypeId = billType.billId
                    findViewById<TextView>(R.id.type_name).text = billType.name
                    collapseBillTypeSheet()
                    expandMainSheet()
                }

                override fun onAddBillType() {
                    // Opens bill type management for the current book, so currentBook must be
                    // loaded by the time the user taps add.
                    startActivity(ManageBillTypeActivity.newIntent(currentBook!!.bookId))
                }
            })
        }
        findViewById<RecyclerView>(R.id.bill_type_list).adapter = billTypeAdapter

        // The keyboard writes into both the amount view and the equation view.
        findViewById<NumKeyboardView>(R.id.numKeyboard)
            .setInputView(findViewById(R.id.money_input), findViewById(R.id.money_equation))
        findViewById<NumMoneyView>(R.id.money_input).setText("")
        findViewById<NumKeyboardView>(R.id.numKeyboard).setKeyboardListener(object : KeyboardListener{
            // Save-again keeps the screen open for another entry, and plain save finishes it (see
            // saveTrade).
            override fun onSaveAgain() {
                validateAndSave(true)
            }

            override fun onSave() {
                validateAndSave(false)
            }
        })

        val bottomSheet = findViewById<LinearLayout>(R.id.bottom_sheet)
        val layoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        // BottomSheetBehavior.from throws unless the view's CoordinatorLayout params hold a
        // BottomSheetBehavior, so one is installed first and then read back.
        val bottomSheetBehavior = BottomSheetBehavior<LinearLayout>()
        layoutParams.behavior = bottomSheetBehavior
        mainSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet))
        // The amount sheet starts open.
        mainSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        findViewById<LinearLayout>(R.id.bottom_sheet_bill_type_list).setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
        val listSheet = findViewById<LinearLayout>(R.id.bottom_sheet_bill_type_list)
        val listSheetLayoutParams = listSheet.layoutParams as CoordinatorLayout.LayoutParams
        val listSheetBehavior = BottomSheetBehavior<LinearLayout>()
        listSheetLayoutParams.behavior = listSheetBehavior
        billTypeSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_bill_type_list))
        // Modify mode starts with the type grid collapsed, showing the filled-in details; a new
        // trade starts with the grid expanded.
        billTypeSheetBehavior.state = if (isModify) {
            BottomSheetBehavior.STATE_COLLAPSED
        } else {
            BottomSheetBehavior.STATE_EXPANDED
        }

        findViewById<RecyclerView>(R.id.img_list).layoutManager = GridLayoutManager(this, 5)
        // 5dp gaps are applied through ImageSpacingDecoration and also passed to the adapter
        // together with the value 5.
        val imgSpacing = SizeUtils.dp2px(5.0f)
        findViewById<RecyclerView>(R.id.img_list).addItemDecoration(ImageSpacingDecoration(imgSpacing))
        imageAdapter = ImageSelectAdapter(this, imgSpacing, 5).apply {
            setListener(object : ImageSelectAdapter.OnImageActionListener<Image> {
                override fun onAddClick() {
                    // The first image is free. With one or more already attached, a non-VIP user
                    // gets the VIP prompt instead of the source dialog.
                    if (imageList.size > 0) {
                        if (!BkApp.currUser.isUserVip) {
                            showOpenVipDialog()
                            return
                        }
                    }
                    showImgSelDialog()
                }

                override fun onDeleteImage(image: Image) {
                    removeImage(image)
                }

                // Passes all image names and the clicked image's position to ImageActivity. The
                // position is matched by name, so the last match wins: names [a, b, a] with an "a"
                // clicked give index 2. No match leaves it at 0.
                override fun onImageClick(clickImage: Image) {
                    val data = imageAdapter?.getImages() as ArrayList<Image>
                    var imageNames = ArrayList<String>()
                    var index = 0
                    data.forEachIndexed { i: Int, image: Image ->
                        imageNames.add(image.imageName)
                        if (clickImage.imageName == image.imageName) {
                            index = i
                        }
                    }
                    startActivity(ImageActivity.newIntent(imageNames, index))
                }
            })
        }
        findViewById<RecyclerView>(R.id.img_list).adapter = imageAdapter

        findViewById<TextView>(R.id.type_name).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.money_input_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.trade_time_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.pay_type_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.project_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.book_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.expense_type_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.add_memo_layout).setOnClickListener(this)

        // An upward drag over the blank area reopens the amount sheet. lastY is updated on every
        // move, so each move compares with the one before: y 500 then 480 is upward and expands
        // the sheet, while 480 then 490 does nothing.
        findViewById<TextView>(R.id.blank_area).setOnTouchListener(object : View.OnTouchListener {

            private var lastY: Float = 0f

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = event.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val isUp = event.y - lastY < 0
                        lastY = event.y
                        if (isUp) {
                            expandMainSheet()
                        }
                    }
                }
                // Consumes every touch on the blank area, so none pass through to views below it.
                return true
            }
        })
    }

    private fun isFromProject(): Boolean {
        return bkFromType == 1
    }

    /**
     * Builds a fresh trade with a new UUID, trade type 1 and version 1 in the current group and
     * user. currentBook must be set, or the !! throws.
     */
    private fun createNewTrade() {
        currentTrade = Trade(tradeId = UuidUtil.generateUuid(),
            tradeType = 1,
            bookId = currentBook!!.bookId,
            groupId = BkApp.currGroupId(),
            userId = BkApp.currUserId(),
            version = 1
        )

        // Only project mode ties the trade to a project at creation; in book mode the project
        // picker sets it later.
        if (isFromProject()) {
            currentTrade.projectId = currentProject?.projectId
        }
    }

    /**
     * Prepares for the next entry after a save-again. A new tradeId and isModify false make the
     * next save an add, while the book, project and date carry over. Images added afterwards link
     * to the new id through createImage.
     */
    private fun resetData() {
        isModify = false
        currentTrade.tradeId = UuidUtil.generateUuid()
        currentTrade.billTypeId = ""
        currentTrade.memo = null
        currentTrade.money = 0.0
        currentTrade.payTypeId = null
        currentTrade.traderId = null

        findViewById<TextView>(R.id.type_name).text = ""
        findViewById<NumMoneyView>(R.id.money_input).setText("")
        findViewById<NumEquationView>(R.id.money_equation).setText("")
        findViewById<TextView>(R.id.memo).text = ""
        imageList.clear()
        imageAdapter?.clearImages()
        findViewById<TextView>(R.id.pay_type)?.text = ""
        findViewById<TextView>(R.id.person)?.text = ""

        // Clears the grid selection and reopens the grid, so the next entry starts by choosing a
        // type.
        billTypeAdapter.selectBillType("")
        expandBillTypeSheet()
    }

    /**
     * The selector may return at most 4 minus the images already held, for example 3 when one is
     * attached; results come back under request 529.
     */
    private fun selectImagesFromAlbum() {
        val intent = Intent(this, ImagesSelectorActivity::class.java)
        // max number of images to be selected
        intent.putExtra("selector_max_image_number", 4 - imageList.size)
        // min size of image which will be shown; to filter tiny images (mainly icons)
        intent.putExtra("selector_min_image_size", 10000)
        // show camera or not
        intent.putExtra("selector_show_camera", false)
        startActivityForResult(intent, 529)
    }

    /**
     * The first open passes the selected book id and book type "2" as arguments; later opens only
     * update the selection on the existing dialog. A pick changes only bookId and the book label.
     */
    private fun showBookDialog() {
        if (bookSelDialog == null) {
            bookSelDialog = BookSelDialog()
            val bundle = Bundle()
            bundle.putString("SEL_BOOK_ID", currentTrade.bookId)
            bundle.putString("BOOK_TYPE_ID", "2")
            bookSelDialog?.arguments = bundle
            bookSelDialog?.setBookSelectListener(object : BookSelDialog.BookSelectListener {
                override fun onBookSelected(book: Book) {
                    currentTrade.bookId = book.bookId
                    findViewById<TextView>(R.id.book_name).text = book.name
                }
            })
        } else {
            bookSelDialog?.setSelectedBookId(currentTrade.bookId)
        }
        bookSelDialog?.show(supportFragmentManager, "BookSelDialog")
    }

    /**
     * Built once. The listener stays attached, and each open re-seeds the date from the trade.
     */
    private fun showDatePickerDialog() {
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialogFragment()
            datePickerDialog?.setCancelable(true)
            datePickerDialog?.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
                override fun onDateSet(year: Int, month: Int, day: Int) {
                    // The calendar keeps the current time of day, so today passes the check below
                    // and any later day fails. Month values go to and from Calendar.MONTH
                    // unchanged.
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    calendar.set(Calendar.DAY_OF_MONTH, day)

                    // A future date shows a toast and leaves the trade date unchanged.
                    if (calendar.after(Calendar.getInstance())) {
                        showActivityToast("交易时间不能大于当前时间哦")
                        return
                    } else {
                        val date = DateUtils.formatDate(calendar.time)
                        currentTrade.date = date
                        findViewById<TextView>(R.id.trade_time).text = date
                    }
                }
            })
        }
        val cDate = Calendar.getInstance()
        // Re-parsed on every open, so the picker starts on the latest chosen date.
        cDate.time = DateUtils.parseDate(currentTrade.date)
        datePickerDialog?.setDate(
            cDate.get(Calendar.YEAR),
            cDate.get(Calendar.MONTH),
            cDate.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog?.show(supportFragmentManager, "DatePickerDialog")
    }

    /**
     * Built once. Its two buttons reuse this activity's onClick, which starts the camera or album
     * and then dismisses the dialog.
     */
    private fun showImgSelDialog() {
        if (imgSelDialog == null) {
            imgSelDialog = Dialog(this, R.style.CustomDialogTheme)
            imgSelDialog?.setContentView(R.layout.dialog_select_image)
            val display: Display = windowManager.defaultDisplay
            imgSelDialog?.window?.let {
                val lp = it.attributes
                // The width is 80% of the display, e.g. 1080 px gives 864 px.
                lp.width = (display.width * 0.8).toInt()
                it.attributes = lp
            }

            imgSelDialog?.findViewById<View>(R.id.from_album)?.setOnClickListener(this)
            imgSelDialog?.findViewById<View>(R.id.take_photo)?.setOnClickListener(this)
        }
        imgSelDialog?.show()
    }

    /**
     * Shown when a non-VIP user tries to add a second image; the positive button opens
     * VipActivity.
     */
    private fun showOpenVipDialog() {
        AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("开通会员最多可添加4张图片哦")
                .setPositiveButton("立即开通", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        startActivity(Intent(this@ExpenseActivity, VipActivity::class.java))
                        di.dismiss()
                    }
                })
                .setNegativeButton("暂不开通", DismissOnClickListener)
                .show()
    }

    /**
     * Same lazy pattern as showBookDialog. A pick stores the account and copies its id into the
     * trade.
     */
    private fun showPayTypeDialog() {
        if (payTypeSelDialog == null) {
            payTypeSelDialog = AccountSelectDialog()
            val bundle = Bundle()
            bundle.putString("SEL_ACCOUNT_ID", currentTrade.payTypeId)
            payTypeSelDialog?.arguments = bundle
            payTypeSelDialog?.setOnAccountSelectListener(object : AccountSelectDialog.AccountSelectListener {
                override fun onAccountSelected(payType: Account) {
                    currentPayType = payType
                    currentTrade.payTypeId = payType.accountId
                    findViewById<TextView>(R.id.pay_type).text = payType.name
                }
            })
        } else {
            payTypeSelDialog?.setSelectedAccountId(currentTrade.payTypeId)
        }
        payTypeSelDialog?.show(supportFragmentManager, "PayTypeSelDialog")
    }

    private fun showProjectDialog() {
        if (projectSelDialog == null) {
            projectSelDialog = ProjectPickerDialog()
            val bundle = Bundle()
            bundle.putString("SEL_PROJECT_ID", currentTrade.projectId)
            projectSelDialog?.arguments = bundle
            projectSelDialog?.setOnProjectSelectedListener(object : ProjectPickerDialog.OnProjectSelectedListener {
                override fun onProjectSelected(project: Project) {
                    currentTrade.projectId = project.projectId
                    findViewById<TextView>(R.id.project_name).text = project.projectName
                }
            })
        } else {
            projectSelDialog?.setPreselectedProjectId(currentTrade.projectId)
        }
        projectSelDialog?.show(supportFragmentManager, "ProjectSelDialog")
    }

    /**
     * Feedback for save-again: the dialog closes itself after one second, and a second delayed
     * post reopens the type grid at the same moment.
     */
    private fun showSuccessDialog() {
        Dialog(this, R.style.CustomDialogTheme).apply {
            setContentView(R.layout.dialog_success_feedback)
            show()
            BkApp.mainHandler.postDelayed(DismissDialogTask(this), 1000L)
        }
        BkApp.mainHandler.postDelayed(object : Runnable {
            override fun run() {
                expandBillTypeSheet()
            }
        }, 1000L)
    }

    /**
     * Replaces imageList with the stored images of this trade, so later adds, removes and saves
     * act on that list.
     */
    private fun loadTradeImages() {
        BkDb.getInstance().imageDao()
            .getImageByForeignId(currentTrade.tradeId).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(Consumer<List<Image>> {
                imageList = it as MutableList<Image>
                imageAdapter?.addImages(it, false)
            }, ImagesInitErrorHandler)
    }

    /**
     * Only a from-type of 0 reads the book; any other value, including the -1 default, reads the
     * project.
     */
    private fun handleIntent(intent: Intent) {
        bkFromType = intent.getIntExtra("PARAM_BK_FROM_TYPE", -1)
        if (bkFromType == 0) {
            currentBook = intent.getParcelableExtra("PARAM_BOOK")
        } else {
            currentProject = intent.getParcelableExtra<Project>("PARAM_PROJECT")
        }

        // An op type of 1 means modify, and the trade then comes from the intent; otherwise
        // createNewTrade supplies it later.
        isModify = intent.getIntExtra("PARAM_OP_TYPE", -1) == 1
        if (isModify) {
            currentTrade = intent.getParcelableExtra("PARAM_TRADE")
        }
    }

    /**
     * The image is named by the UUID of its compressed file and linked to the trade through
     * foreignId, which is read at call time; uploadState starts at 0.
     */
    private fun createImage(imageName: String): Image {
        val userId = BkApp.currUserId()
        val groupId = BkApp.currGroupId()

        return Image(
            imageName = imageName,
            foreignId = currentTrade.tradeId,
            uploadState = 0,
            userId = userId,
            groupId = groupId
        )
    }

    /**
     * Checks in order that the amount is present, not 0 and not negative, then that there is a
     * book id; each failure shows a toast and stops. The amount is stored before the book check.
     * The memo is re-read from its label, so an empty label stores an empty string rather than
     * null.
     */
    private fun validateAndSave(again: Boolean) {
        val money = findViewById<NumMoneyView>(R.id.money_input).text.toString().trim()
        if (TextUtils.isEmpty(money)) {
            showActivityToast("金额不能为空哦")
            return
        }

        val d = money.toDouble()
        if (d == 0.0) {
            showActivityToast("金额不能为0哦")
            return
        }
        if (d < 0.0) {
            showActivityToast("金额不能为负数哦")
            return
        }
        currentTrade.money = d
        if (TextUtils.isEmpty(currentTrade.bookId)) {
            showActivityToast("请选择账本")
            return
        }
        currentTrade.memo = findViewById<TextView>(R.id.memo).text.toString().trim()
        saveTrade(again)
    }

    /**
     * Compresses each path under a fresh UUID and builds its Image, collecting all of them into
     * one list. An error on any path fails the whole batch, so none of that batch is added. The
     * subscription is not bound to the activity scope.
     */
    @SuppressLint("CheckResult", "AutoDispose")
    private fun addImages(imagePathList: List<String>) {
        showActivityToast("存储图片中，请稍后...")
        (
            Observable.fromIterable(imagePathList)
                .map(object : Function<String, Image> {
                    override fun apply(imagePath: String): Image {
                        val imageId = UuidUtil.generateUuid()
                        ImageUtils.compressImage(application, Uri.fromFile(File(imagePath)), imageId)
                        val image = createImage(imageId)
                        return image
                    }
                })
                .toList()
        ).applySingleSchedulers()
            .subscribe({ images ->
                imageList.addAll(images)
                imageAdapter?.addImages(images, true)
            }, { e ->
                showActivityToast("保存图片出错")
                LogUtils.e("addImages failed!", e)
            })
    }

    /**
     * Requires a connection before anything else. On a successful result with data, it stores the
     * returned trade and images locally, hands the images to ossService for upload and posts a
     * TradeEvent with 1 for modify and 0 for add. A successful result without data only closes the
     * loading dialog.
     */
    private fun saveTrade(again: Boolean) {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }

        showDialog("数据存储中，请稍后...")

        var single = if (isModify) {
            BkApp.apiService.updateTrade(TradeData(currentTrade, imageList))
        } else {
            BkApp.apiService.addTrade(TradeData(currentTrade, imageList))
        }

        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(Consumer<ApiResult<TradeAddModifyResult>> {
                if (it.isResultOk) {
                    it.data?.let {
                        // Inside let, it is the result data, not the ApiResult, so the server's
                        // returned trade and images are what get stored.
                        BkDb.getInstance().tradeDao().addModifyTrade(it.trade, imageList = it.imageList, isModify = isModify)
                        BkApp.ossService.uploadImages(it.imageList)

                        if (again) {
                            showSuccessDialog()
                            // The event is posted before resetData, so it still carries this
                            // save's modify flag.
                            BkApp.eventBus.post(TradeEvent(it.trade, if (isModify) 1 else 0))
                            resetData()
                        } else {
                            showActivityToast(if (isModify) "修改成功" else "添加成功")
                            BkApp.eventBus.post(TradeEvent(it.trade, if (isModify) 1 else 0))
                            finish()
                        }
                    }
                } else {
                    showActivityToast(it.desc)
                }
                // The loading dialog closes on every outcome, including the error branch below.
                dismissLoadingDialog()
            }, Consumer {
                showActivityToast(if (isModify) "修改失败" else "添加失败")
                LogUtils.e("addNormalTrade failed->", it)
                dismissLoadingDialog()
            })
    }

    /**
     * Removes the image from both the list that is sent and the adapter, keeping the two in step.
     */
    private fun removeImage(image: Image) {
        imageList?.remove(image)
        imageAdapter?.removeImage(image)
    }

    /**
     * Loads the bill types of the current group and book, marks selBtId and shows its name. The
     * label is blanked when no type has that id, e.g. the empty id set by resetData.
     */
    private fun loadBillTypes(selBtId: String) {
        BkDb.getInstance()
            .billTypeDao()
            .getBookBtList(BkApp.currGroupId(), currentBook!!.bookId).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(Consumer<MutableList<BillType>> {
                billTypeAdapter.setData(it)
                billTypeAdapter.selectBillType(selBtId)
                val index = it.indexOfFirst { bt -> bt.billId == selBtId }
                if (index >= 0) {
                    findViewById<TextView>(R.id.type_name).text = it[index].name
                } else {
                    findViewById<TextView>(R.id.type_name).text = ""
                }
            }, BillTypeLoadErrorHandler)
    }

    /**
     * Used in project mode to fill currentBook and the book label from the trade's bookId.
     */
    private fun loadBook() {
        // Unlike the other queries, this one is not given applySingleSchedulers.
        BkDb.getInstance().bookDao()
            .queryForBookId(currentTrade.bookId)
            .`as`(autoDisposeScope())
            .subscribe(Consumer<Book> {
                currentBook = it
                findViewById<TextView>(R.id.book_name).text = it.name
            }, Consumer {
                showActivityToast("读取失败")
                LogUtils.e("queryForBookId failed->", it)
            })
    }

    /**
     * Chooses among books of type "2" in the user's current book set: the one matching currBookId,
     * or else the first such book. With types [1, 2 (A), 2 (B)] and currBookId B it picks B; with
     * no match it picks A. If there is no such book, it shows a toast and finishes.
     */
    private fun loadDefaultBook() {
        BkDb.getInstance().bookDao()
            .queryAllBookInBookSet(BkApp.currGroupId(), BkApp.currUser.userExtra.currBookSetId)
            .`as`(autoDisposeScope())
            .subscribe(Consumer<MutableList<Book>> {
                var defBook: Book? = null
                val currBookId = BkApp.currUser.userExtra.currBookId
                val bookIt = it.iterator()
                while (bookIt.hasNext()) {
                    val book = bookIt.next()
                    if (book.bookTypeId != "2") {
                        continue
                    }
                    if (defBook == null) {
                        defBook = book
                    }
                    if (book.bookId == currBookId) {
                        currentBook = book
                        break
                    }
                }
                if (currentBook == null) {
                    currentBook = defBook
                }

                if (currentBook == null) {
                    showActivityToast("账本异常")
                    finish()
                    return@Consumer
                }

                findViewById<TextView>(R.id.book_name).text = currentBook?.name
            }, Consumer {
                showActivityToast("读取失败")
                LogUtils.e(" initDefBook failed->", it)
            })
    }

    /**
     * A book passed in the intent is used as is; otherwise the default book is looked up. The new
     * trade then takes the book id and today's date.
     */
    private fun initDefaultData() {
        if (currentBook == null) {
            loadDefaultBook()
            if (isFinishing) return
        }
        createNewTrade()
        initDefTradeDate()
    }

    /**
     * Edit intents carry the trade and set op type 1, and new intents set 0. Book variants use
     * from-type 0 and project variants use 1, matching handleIntent.
     */
    companion object {
        fun newEditTradeIntent(trade: Trade, book: Book): Intent {
            val startAct = Intent(BkApp.appContext, ExpenseActivity::class.java)
            return startAct.apply {
                putExtra("PARAM_TRADE", trade)
                putExtra("PARAM_BOOK", book)
                putExtra("PARAM_BK_FROM_TYPE", 0)
                putExtra("PARAM_OP_TYPE", 1)
            }
        }

        fun newEditProjectTradeIntent(trade: Trade, project: Project): Intent {
            val startAct = Intent(BkApp.appContext, ExpenseActivity::class.java)
            return startAct.apply {
                putExtra("PARAM_TRADE", trade)
                putExtra("PARAM_PROJECT", project)
                putExtra("PARAM_BK_FROM_TYPE", 1)
                putExtra("PARAM_OP_TYPE", 1)
            }
        }

        fun newBookIntent(book: Book): Intent {
            val startAct = Intent(BkApp.appContext, ExpenseActivity::class.java)
            return startAct.apply {
                putExtra("PARAM_BOOK", book)
                putExtra("PARAM_BK_FROM_TYPE", 0)
                putExtra("PARAM_OP_TYPE", 0)
            }
        }

        fun newProjectIntent(project: Project): Intent {
            val startAct = Intent(BkApp.appContext, ExpenseActivity::class.java)
            return startAct.apply {
                putExtra("PARAM_PROJECT", project)
                putExtra("PARAM_BK_FROM_TYPE", 1)
                putExtra("PARAM_OP_TYPE", 0)
            }
        }
    }
}
