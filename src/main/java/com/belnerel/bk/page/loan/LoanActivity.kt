/*
 * Edits a loan that is either lent out or borrowed in, creating a new one or modifying one passed
 * in through the intent. It keeps a Loan and its matching Trade in memory and writes each form
 * choice into both wherever they share a field. Picked or photographed images are compressed and
 * held in imageList, tied to the trade's id. onCreate reads the intent and builds the views, then
 * either fills the form from the passed records and loads the trader, account and images from the
 * database, or creates fresh records. Submitting validates the form; visitors then save locally,
 * other users send loan, trade and images to the server and store the returned copy, and both
 * paths post a LoanEvent and close the page.
 */
package com.belnerel.bk.page.loan

import io.reactivex.Flowable
import io.reactivex.Single
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.ImageSelectAdapter
import com.belnerel.bk.bean.net.LoanData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.ImageActivity
import com.belnerel.bk.page.trader.TraderActivity
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText

import app.dialog.AccountSelectDialog
import app.dialog.DatePickerDialogFragment
import app.event.LoanEvent

import com.blankj.utilcode.util.NetworkUtils

import androidx.core.content.ContextCompat

import java.io.File
import java.util.ArrayList
import java.util.Calendar

/**
 * Implements OnClickListener itself, so every tappable view registered in initViews is handled by
 * the single when in onClick.
 */
class LoanActivity : BaseActivity(), View.OnClickListener {

    /**
     * The extra keys used here must match the ones readIntent reads; the modify intent also
     * carries the loan and its trade as Parcelables.
     */
    companion object {

        // 添加借款
        fun createAddIntent(loanType: Int): Intent {
            return Intent(BkApp.appContext, LoanActivity::class.java).apply {
                putExtra("PARAM_LOAN_TYPE", loanType)
                putExtra("PARAM_IS_MODIFY", false)
            }
        }

        // 修改借款
        fun createModifyIntent(loanType: Int, loan: Loan, loanTrade: Trade): Intent {
            return Intent(BkApp.appContext, LoanActivity::class.java).apply {
                putExtra("PARAM_LOAN_TYPE", loanType)
                putExtra("PARAM_LOAN", loan)
                putExtra("PARAM_LOAN_TRADE", loanTrade)
                putExtra("PARAM_IS_MODIFY", true)
            }
        }
    }

    /**
     * Kept after loading or picking so that reopening the trader picker passes the current trader
     * to TraderActivity.
     */
    private var trader: Trader? = null
    /**
     * loan and loanTrade are edited side by side: they come from the intent when modifying and are
     * created by initData when adding.
     */
    private var loan: Loan? = null
    private var loanTrade: Trade? = null

    private var isModify: Boolean = false
    /**
     * 0 means lending out (see isLoanOut); it decides the title, the account label and the trade
     * direction.
     */
    private var loanType: Int = 0

    /**
     * Both dialogs are created on first use and reused afterwards.
     */
    private var datePickerDialog: DatePickerDialogFragment? = null
    private var accountDialog: AccountSelectDialog? = null

    /**
     * Holds the images that will be submitted; 4 is only the initial capacity. It is not tied to
     * the adapter, so every add or remove must update both.
     */
    private var imageList: MutableList<Image> = ArrayList(4)
    private var imageAdapter: ImageSelectAdapter? = null

    override fun onClick(v: View) {
        // For updateTypeSelection, the first argument picks the row (0 rate, 1 time) and the
        // second picks the button (2 left, 1 center, 0 right). The trader picker's result comes
        // back under request code 256 and is handled by the else branch of onActivityResult.
        when (v.id) {
            // 选择交易人
            R.id.loan_trader_select -> startActivityForResult(TraderActivity.createIntent(true, trader, 2), 256)
            // 选择账户
            R.id.loan_account_select -> showAccountDialog()

            // 选择借款时间
            R.id.time_hour -> updateTypeSelection(1, 2)
            R.id.time_day -> updateTypeSelection(1, 1)
            R.id.time_month -> updateTypeSelection(1, 0)

            // 选择利率类型
            R.id.rate_day -> updateTypeSelection(0, 2)
            R.id.rate_month -> updateTypeSelection(0, 1)
            R.id.rate_year -> updateTypeSelection(0, 0)

            // 开始时间
            R.id.start_time -> showDatePicker()

            // Submit always goes through saveForm's checks, never straight to a save.
            R.id.submit -> saveForm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan)

        val intent = intent
        // Must run before initViews, because the title reads isModify and loanType.
        readIntent(intent)

        initViews()

        // Modify mode shows the passed records, while add mode builds new ones with fresh ids.
        if (isModify) {
            fillForm()
        } else {
            initData()
        }
    }

    /**
     * A missing type extra falls back to 0 (lending out). The loan and trade are read only in
     * modify mode; otherwise they stay null until initData.
     */
    private fun readIntent(intent: Intent) {
        loanType = intent.getIntExtra("PARAM_LOAN_TYPE", 0)
        isModify = intent.getBooleanExtra("PARAM_IS_MODIFY", false)
        if (isModify) {
            loan = intent.getParcelableExtra("PARAM_LOAN")
            loanTrade = intent.getParcelableExtra("PARAM_LOAN_TRADE")
        }
    }

    // init view
    private fun initViews() {

        //先初始化Toolbar
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))

        //标题
        ToolbarHelper.setTitleText(
            if (isModify) {
                // The title comes from both flags: edit or add, lent out or borrowed in.
                if (isLoanOut()) "编辑借出款"
                else "编辑借入款"
            } else {
                if (isLoanOut()) "添加借出款"
                else "添加借入款"
            }
        )

        //借款金额
        BkUtil.setMoneyInputFilter(findViewById<ClearEditText>(R.id.money))
        //利率
        BkUtil.setMoneyInputFilter(findViewById<EditText>(R.id.rate), 3)
        //借款备注：最多50字符
        BkUtil.setMaxInputLength(findViewById<ClearEditText>(R.id.memo), 50)

        //默认选中值
        updateTypeSelection(1, 1)
        // Highlights the center buttons (day term, monthly rate). In add mode loan is still null
        // at this point, so only the UI changes; initNewLoan later stores the same values, 1 and
        // 1.
        updateTypeSelection(0, 1)

        // 图片
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // Images are laid out five per row.
        val layoutManager = GridLayoutManager(this, 5)
        recyclerView.layoutManager = layoutManager
        val spacingInPx = SizeUtils.dp2px(5f)
        // Adds a gap to the right and below each cell; see SpacingItemDecoration.
        recyclerView.addItemDecoration(SpacingItemDecoration(spacingInPx))

        imageAdapter = ImageSelectAdapter(this,
            spacingInPx, 5).apply {
            // The listener carries adapter actions back into imageList, which is the list that
            // gets submitted.
            setListener(object : ImageSelectAdapter.OnImageActionListener<Image> {
                // 添加图片
                override fun onAddClick() {
                    // Checked in order: visitors are sent to log in, and a non-VIP who already
                    // holds at least one image gets the VIP dialog. For example, a non-VIP with 0
                    // images may pick, but with 1 image is stopped.
                    when {
                        // 游客
                        BkApp.currUser.userIsVisitor() -> BkUtil.showVisitorLoginDialog(this@LoanActivity)
                        // 已有图片且不是vip
                        (imageList.size > 0) && !BkApp.currUser.isUserVip ->
                            showVipDialog()
                        else -> {
                            // Passes how many images are already held. The picked results arrive
                            // in onActivityResult under code 528 (camera) or 529 (gallery).
                            BkUtil.selectImages(this@LoanActivity, imageList.size)
                        }
                    }
                }

                // 点击图片
                override fun onImageClick(clickImage: Image) {
                    // Builds the list of names and finds the clicked image by name. For example,
                    // clicking the third of three images gives index 2; if nothing matches, the
                    // index stays 0.
                    val images = imageAdapter?.getImages() as ArrayList<Image>
                    val imageNameList: ArrayList<String> = ArrayList()
                    var index = 0
                    for ((i, image) in images.withIndex()) {
                        imageNameList.add(image.imageName)
                        if (clickImage.imageName == image.imageName) {
                            index = i
                        }
                    }
                    // The viewer receives every image name plus the position to open at.
                    startActivity(ImageActivity.newIntent(imageNameList, index))
                }

                // 删除图片
                override fun onDeleteImage(deleteImage: Image) {
                    // 同步内存
                    imageList.remove(deleteImage)
                    // 同步UI
                    imageAdapter?.removeImage(deleteImage)
                }
            })
        }
        recyclerView.adapter = imageAdapter

        //借出人、借入人
        findViewById<View>(R.id.loan_trader_select).setOnClickListener(this)
        //开始时间
        findViewById<View>(R.id.start_time).setOnClickListener(this)
        //账户名称
        findViewById<View>(R.id.loan_account_select).setOnClickListener(this)

        //借款时间类型
        findViewById<View>(R.id.time_hour).setOnClickListener(this)
        findViewById<View>(R.id.time_day).setOnClickListener(this)
        findViewById<View>(R.id.time_month).setOnClickListener(this)

        //利率类型
        findViewById<View>(R.id.rate_day).setOnClickListener(this)
        findViewById<View>(R.id.rate_month).setOnClickListener(this)
        findViewById<View>(R.id.rate_year).setOnClickListener(this)

        findViewById<View>(R.id.submit).setOnClickListener(this)
    }

    /**
     * The loan must be created before the trade, because the trade's typeId copies loan.loanId; in
     * the other order typeId would be null.
     */
    private fun initData() {
        //新建借款和流水，ID已经创建
        initNewLoan()
        initNewTrade()
        //初始化账户描述和开始时间
        initAccountViews()
    }

    private fun initAccountViews() {
        // In add mode the start time shows today's date, which initNewLoan set.
        findViewById<TextView>(R.id.account_desc).text = if (isLoanOut()) "借出账户" else "借入账户"
        findViewById<TextView>(R.id.start_time).text = loan?.startTime
    }

    // 借款
    private fun initNewLoan() {
        // timeType 1 and rateType 1 match the center buttons highlighted by the defaults in
        // initViews.
        loan = Loan(
            loanId = UuidUtil.generateUuid(),
            type = this.loanType,
            startTime = DateUtils.formatToday(),
            timeType = 1,
            rateType = 1,
            userId = BkApp.currUserId(),
            groupId = BkApp.currGroupId()
        )
    }

    // 流水
    private fun initNewTrade() {
        // The direction is encoded the other way round from loanType: lending out (loanType 0)
        // gives tradeType 1, and borrowing gives 0.
        loanTrade = Trade(
            tradeId = UuidUtil.generateUuid(),
            tradeType = if (isLoanOut()) 1 else 0,
            date = DateUtils.formatToday(),
            groupId = BkApp.currGroupId(),
            userId = BkApp.currUserId(),
            type = 8,
            typeId = loan?.loanId,
            billTypeId = "7",
            state = 1
        )
    }

    // Fill Form 借款
    private fun fillForm() {
        // Shows the stored amount with the cursor at the end and gives the field focus.
        findViewById<EditText>(R.id.money).run {
            this.setText(BkUtil.formatMoney(loan!!.money))
            setSelection(this.length())
            requestFocus()
        }
        // Term and rate are written only when present, so loans without them keep these inputs
        // empty.
        if (loan?.time != null) {
            findViewById<EditText>(R.id.time).setText(loan?.time?.toString())
        }
        if (loan?.rate != null) {
            findViewById<EditText>(R.id.rate).setText(loan?.rate.toString())
        }
        findViewById<ClearEditText>(R.id.memo).setText(loan?.memo)
        // Passing a null type is ignored by updateTypeSelection, leaving the default highlight in
        // place.
        updateTypeSelection(1, loan?.timeType)
        updateTypeSelection(0, loan?.rateType)
        findViewById<TextView>(R.id.start_time).setText(loan?.startTime)
        findViewById<TextView>(R.id.account_desc).text = if (isLoanOut()) "借出账户" else "借入账户"

        // All three loads are asynchronous; their views fill in when each query returns.
        loadTrader()
        loadAccount()
        loadImages()
    }

    // 加载交易人
    private fun loadTrader() {
        // Nothing is loaded when the loan has no traderId. On success the result is also stored in
        // trader, so the trader picker can preselect it.
        loan?.traderId?.let {
            BkDb.getInstance().traderDao().getTraderByTraderIdIgnoreDelete(it)
                .applySingleSchedulers()                            /*线程调度*/
                .`as`(autoDisposeScope())                                  /*生命周期管理*/
                .subscribe({ loadedTrader ->
                    trader = loadedTrader
                    findViewById<TextView>(R.id.person).text = trader?.name
                }, { throwable ->                                       /*异常处理*/
                    LogUtils.e("getTraderByTraderId failed->", throwable)
                })
        }
    }

    // 加载账户
    private fun loadAccount() {
        loan?.accountId?.let {
            // The DAO lookup can return null, and an RxJava 2 Single cannot emit null, so the
            // result is wrapped in OptionalValue. A missing account simply leaves the name blank.
            Single.create<OptionalValue<Account>> { emitter ->
                val accountFromDb = BkDb.getInstance().accountDao()
                    .getAccountById(BkApp.currGroupId(), it)
                if (accountFromDb == null) {
                    emitter.onSuccess(OptionalValue.empty())
                } else {
                    emitter.onSuccess(OptionalValue.of(accountFromDb))
                }
            }
                .applySingleSchedulers()                            /*线程调度*/
                .`as`(autoDisposeScope())                                  /*生命周期管理*/
                .subscribe({ optional ->                                        /*Optional*/
                    if (optional.isPresent()) {
                        findViewById<TextView>(R.id.account_name).text = optional.get().name
                    }
                }, { throwable ->                                       /*异常处理*/
                    this@LoanActivity.showActivityToast("读取失败")
                    LogUtils.e("initAccount failed->", throwable)
                })
        }
    }

    // 加载Image
    private fun loadImages() {
        // Images are looked up by the trade's id, the same foreign id that createImage assigns.
        // This needs loanTrade to be set, which is why it runs only in modify mode.
        BkDb.getInstance().imageDao()                                       /*数据库表*/
            .getImageByForeignId(loanTrade!!.tradeId)                       /*数据库操作*/
            .applySingleSchedulers()                                    /*线程调度*/
            .`as`(autoDisposeScope())                                          /*生命周期管理*/
            .subscribe({ images ->                                                  /*成功*/
                imageList = images as MutableList<Image>                    // 内存同步 for modify
                // Replaces imageList with the stored images, so that images left untouched are
                // submitted again on save.
                imageAdapter?.addImages(images, true)                       // UI同步
            }, {
                LogUtils.e("initImages failed->", it)
            })
    }

    // 保存Image
    @SuppressLint("CheckResult", "AutoDispose")
    private fun saveImages(imageUris: List<Uri>?) {
        // A null or empty list does nothing, so a gallery result without URIs is ignored.
        imageUris?.let {
            if (it.isNotEmpty()) {

                this@LoanActivity.showActivityToast("图片存储中，请稍后...")

                // Each picked image is compressed into a file named with a fresh UUID. Its record
                // goes into imageList on the main thread once compression finishes; until submit,
                // only imageList holds it, not the database.
                Flowable.fromIterable(imageUris).map {
                    // A fresh UUID per image keeps the names of the compressed files distinct.
                    val imageName = UuidUtil.generateUuid()
                    ImageUtils.compressImage(application, it, imageName)
                    val image = createImage(imageName)
                    image
                }.toList()
                    .applySingleSchedulers()
                    .subscribe({
                        // Appended to whatever is already held; the adapter is updated separately
                        // on the next line.
                        imageList.addAll(it) /*游离状态，还没入库取不出来*/
                        imageAdapter?.addImages(it, true)                       // UI同步
                    }, {
                        this@LoanActivity.showActivityToast("保存图片出错")
                        LogUtils.e("addImages failed!", it)
                    })
            }
        }
    }

    // 提交
    private fun submitLoan() {
        // Non-visitor saves need the network; without it the method returns and nothing is stored.
        if (!NetworkUtils.isConnected()) {
            this@LoanActivity.showActivityToast("请检查网络连接")
            return
        }

        // Both branches send the same loan, trade and image payload; only the endpoint differs.
        val observable = if (isModify) { // 修改：提交三部分内容
            BkApp.apiService.updateLoan(
                LoanData(loan!!, loanTrade, imageList)
            )
        } else {        // 新增同理
            BkApp.apiService.addLoan(
                LoanData(loan!!, loanTrade, imageList)
            )
        }

        observable.applySingleSchedulers()                  /*线程调度*/
            .`as`(autoDisposeScope())                              /*生命周期管理*/
            .subscribe({ result ->
                if (result.isResultOk) {
                    (result.data as LoanData?)?.let {
                        // Stores the server's copy of the loan, trade and images locally and
                        // passes isModify along. If the result is OK but has no data, nothing here
                        // runs and the page stays open.
                        BkDb.getInstance().loanDao()
                            .addModifyLoan(it.loan, it.loanTrade, it.imageList?.toMutableList(), isModify)
                        // Uploads the images listed in the server's response.
                        BkApp.ossService.uploadImages(it.imageList)
                        // 显示成功
                        showActivityToast(if (isModify) "修改成功" else "添加成功")
                        // 发布借款事件
                        BkApp.eventBus.post(LoanEvent(
                            loan!!,
                            if (isModify) 1 else 0
                        ))
                        // 关闭页面
                        finish()
                    }
                } else {
                    // 显示失败
                    showActivityToast(result.desc)
                }
            }, {
                // 显示失败
                showActivityToast(if (isModify) "修改失败" else "添加失败")
                // On a network or parsing error the form stays open, so the user can submit again.
                LogUtils.e("addModifyLoan failed->", it)
            })
    }

    // visitor提交借款
    private fun submitVisitorLoan() {
        // Visitors save only to the local database, with no network check and without imageList;
        // onAddClick already sends visitors to log in instead of picking images. The event is
        // always posted as an add (0).
        BkDb.getInstance().loanDao().addVisitorUserLoan(loan!!, loanTrade!!)               // DB
            .applySingleSchedulers()                    // 线程调度
            .`as`(this.autoDisposeScope())                     // 生命周期管理
            .subscribe({
                this@LoanActivity.showActivityToast("添加成功")
                // 发布事件
                BkApp.eventBus.post(LoanEvent(loan!!, 0))
                finish()
            }, {
                this@LoanActivity.showActivityToast("添加失败")
                LogUtils.e("addVisitorUserLoan failed->", it)
            })
    }

    // 保存数据
    private fun saveForm() {
        // Checks run in order and the first failure shows a toast and returns. Fields that pass
        // are written into loan as they go, so a later failure leaves the earlier values already
        // set in memory.
        if (TextUtils.isEmpty(loan?.traderId)) {
            showActivityToast(
                if (isLoanOut()) "请选择借款人" else "请选择贷款人")
            return
        }

        // The predicate trims control characters as well as spaces.
        val moneyStr: String = findViewById<ClearEditText>(R.id.money).text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(moneyStr)) {
            this@LoanActivity.showActivityToast("金额不能为空")
            return
        }
        // A zero amount is rejected; for example, "0.00" parses to 0.0.
        val money: Double = moneyStr.toDouble()
        if (money == 0.0) {
            this@LoanActivity.showActivityToast("金额不能不0")
            return
        }
        // Loan and trade always carry the same amount, kept to two decimal places.
        loan?.money = BkUtil.keepDecimalPlaces(2, money)
        loanTrade?.money = BkUtil.keepDecimalPlaces(2, money)

        val timeStr: String = findViewById<EditText>(R.id.time).text.toString().trim { it <= ' ' }
        // The term is optional, but if entered it must not be 0; a blank field leaves loan.time as
        // it was.
        if (!TextUtils.isEmpty(timeStr)) {
            val time: Int = timeStr.toInt()
            if (time == 0) {
                this@LoanActivity.showActivityToast("请输入有效时间")
                return
            }
            loan?.time = time
        }

        val rateStr: String = findViewById<EditText>(R.id.rate).text.toString().trim { it <= ' ' }
        if (!TextUtils.isEmpty(rateStr)) {
            val rate: Double = rateStr.toDouble()
            if (rate == 0.0) {
                this@LoanActivity.showActivityToast("请输入有效利率")
                return
            }
            // The rate is stored as the typed text, not as the parsed number; for example, "3.50"
            // is kept as "3.50".
            loan?.rate = rateStr
        }

        // The memo is always overwritten, with an empty string if the field is blank.
        loan?.run {
            memo =
                findViewById<ClearEditText>(R.id.memo).text.toString().trim { it <= ' ' }
        }

        // The visitor check decides between a local-only save and a server submission.
        if (BkApp.currUser.userIsVisitor()) {
            // visitor->提交
            submitVisitorLoan()
        } else {
            // 正常用户->提交
            submitLoan()
        }
    }

    // 日期选择
    private fun showDatePicker() {
        // The dialog and its listener are built once; later calls only reset the date and show it
        // again.
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialogFragment()
            datePickerDialog?.setShowAnimation(true)
            datePickerDialog?.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
                override fun onDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) { //获取当前的日历信息
                    val tempCalendar = DateUtils.getZeroTimeCalendar()
                    tempCalendar[Calendar.YEAR] = year
                    tempCalendar[Calendar.MONTH] = monthOfYear
                    tempCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                    //判断大小是否超过今天
                    if (tempCalendar.after(DateUtils.getZeroTimeCalendar())) {
                        //日期不能大于今天
                        this@LoanActivity.showActivityToast("不能大于当前时间哦")
                        return
                    }
                    // The chosen date becomes both the loan's start time and the trade's date.
                    val dateStr = DateUtils.formatDate(tempCalendar.time)
                    loan?.run {
                        startTime = dateStr
                    }
                    loanTrade?.run{
                        date = dateStr
                    }
                    findViewById<TextView>(R.id.start_time).text = dateStr
                }
            })
        }
        //获取选择的开始日期
        val selectedCalendar = DateUtils.getZeroTimeCalendar()
        // Each time the dialog opens, it starts from the loan's current start time.
        selectedCalendar.time = DateUtils.parseDate(loan?.startTime)
        if (datePickerDialog != null) {
            datePickerDialog?.setDate(
                selectedCalendar[Calendar.YEAR],
                selectedCalendar[Calendar.MONTH],
                selectedCalendar[Calendar.DAY_OF_MONTH]
            )
        }
        if (datePickerDialog != null) {
            datePickerDialog?.show(supportFragmentManager, "DatePickerDialog")
        }
    }

    // vip限制 提示框
    private fun showVipDialog() {
        // The positive button opens VipActivity; either button closes the dialog.
        AlertDialog.Builder(this@LoanActivity)
            .setTitle("温馨提示")
            .setMessage("开通会员最多可添加4张图片哦")
            .setPositiveButton("立即开通") { dialog, _ ->
                startActivity(Intent(this, VipActivity::class.java))
                dialog.dismiss()
            }.setNegativeButton("暂不开通") { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    // 选择账户
    private fun showAccountDialog() {
        // The first time, the selected account goes in through the dialog's arguments; after that
        // it is passed with setSelectedAccountId, because the arguments are already set.
        if (accountDialog == null) {
            // Create
            accountDialog = AccountSelectDialog()
            // Bundle
            val bundle = Bundle()
            bundle.putString("SEL_ACCOUNT_ID", loan?.accountId)
            accountDialog?.arguments = bundle
            // Listener
            accountDialog?.setOnAccountSelectListener(object : AccountSelectDialog.AccountSelectListener {
                // The choice is written to loan.accountId and to the trade's payTypeId.
                override fun onAccountSelected(account: Account) {
                    //账户
                    loan?.accountId = account.accountId
                    loanTrade?.payTypeId = account.accountId
                    //账户名称
                    findViewById<TextView>(R.id.account_name).text = account.name
                }
            })
        } else {
            // Account Id
            accountDialog?.setSelectedAccountId(loan?.accountId)
        }
        // show
        accountDialog?.show(supportFragmentManager, "AccountSelDialog")
    }

    /**
     * 拍照、选图和选择交易人的返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when(requestCode) {
            // For the camera, the photo's path comes from ImageUtils rather than from data; a null
            // or empty path does nothing.
            528 -> {
                //拍照
                val photoPath = ImageUtils.getPhotoPath() ?: return
                if (!TextUtils.isEmpty(photoPath)) {
                    val photoUri = ImageUtils.getFileUri(File(photoPath))
                    saveImages(listOf(photoUri))
                }
            }
            // For the gallery, the URIs come under the "selector_results_uri" extra; a null list
            // is ignored by saveImages.
            529 -> {
                val paths = data?.getParcelableArrayListExtra<Uri>("selector_results_uri")
                saveImages(paths)
            }
            else -> {
                // Every other code, including 256 from the trader picker, lands here; a result
                // without a trader is ignored.
                val trader = data?.getParcelableExtra<Trader>("PARAM_TRADER") ?: return
                this.trader = trader

                loan?.run {
                    // saveForm checks loan.traderId, so setting it here is what satisfies the
                    // trader check.
                    this.traderId = trader.traderId
                }
                loanTrade?.run {
                    this.traderId = trader.traderId
                }
                findViewById<TextView>(R.id.person).text = this.trader?.name
            }
        }
    }

    /**
     * 根据类型和id更新UI类型选择颜色
     */
    private fun updateTypeSelection(type: Int, id: Int?) {
        // 不符合直接返回
        if (id == null) {
            return
        }

        // update type
        when (type) {
            // type 0 stores rateType and type 1 stores timeType. The id chooses the highlighted
            // button: 2 left, 1 center, 0 right. For example, (0, 2) sets rateType to 2 and
            // highlights rate_day.
            0 -> loan?.rateType = id
            1 -> loan?.timeType = id
        }

        //利率、时间选择
        val selectLeftDrawable: GradientDrawable = DrawableUtils
            .createCornerDrawable(this, R.color.colorPrimaryDark, 2, 16)

        val unSelectLeftDrawable: GradientDrawable = DrawableUtils
            .createStrokeCornerDrawable(this, R.color.colorAssitLine, 2, 1, 16)

        // The left and right drawables differ only in their last argument; all six drawables are
        // rebuilt on every call.
        val selectCenterDrawable: GradientDrawable = DrawableUtils
            .createSolidRoundDrawable(this, R.color.colorPrimaryDark, 0)

        val unSelectCenterDrawable: GradientDrawable = DrawableUtils
            .createStrokeDrawable(this, R.color.colorAssitLine, 0, 1f)

        val selectRightDrawable: GradientDrawable = DrawableUtils
            .createCornerDrawable(this, R.color.colorPrimaryDark, 2, 17)

        val unSelectRightDrawable: GradientDrawable = DrawableUtils
            .createStrokeCornerDrawable(this, R.color.colorAssitLine, 2, 1, 17)

        // 字体颜色
        val text2: Int = ContextCompat.getColor(this, R.color.colorText2)
        val white: Int = ContextCompat.getColor(this, R.color.white)

        // update ui
        when (type) {
            0 -> {
                val rateDay = findViewById<TextView>(R.id.rate_day)
                val rateMonth = findViewById<TextView>(R.id.rate_month)
                val rateYear = findViewById<TextView>(R.id.rate_year)

                // Exactly one button in the row gets the filled background and white text; for
                // example, with id 1 only rate_month is highlighted.
                rateDay.background = if (id == 2) selectLeftDrawable else unSelectLeftDrawable
                rateDay.setTextColor(if (id == 2) white else text2)
                rateMonth.background = if (id == 1) selectCenterDrawable else unSelectCenterDrawable
                rateMonth.setTextColor(if (id == 1) white else text2)
                rateYear.background = if (id == 0) selectRightDrawable else unSelectRightDrawable
                rateYear.setTextColor(if (id == 0) white else text2)
            }
            1 -> {
                val timeHour = findViewById<TextView>(R.id.time_hour)
                val timeDay = findViewById<TextView>(R.id.time_day)
                val timeMonth = findViewById<TextView>(R.id.time_month)

                timeHour.background = if (id == 2) selectLeftDrawable else unSelectLeftDrawable
                timeHour.setTextColor(if (id == 2) white else text2)
                timeDay.background = if (id == 1) selectCenterDrawable else unSelectCenterDrawable
                timeDay.setTextColor(if (id == 1) white else text2)
                timeMonth.background = if (id == 0) selectRightDrawable else unSelectRightDrawable
                timeMonth.setTextColor(if (id == 0) white else text2)
            }
        }
    }

    /**
     * Type 0 is lending out; every other value is treated as borrowing in.
     */
    private fun isLoanOut(): Boolean {
        return loanType == 0
    }

    /**
     * 创建图片记录
     */
    private fun createImage(imageName: String): Image {
        // Links the image to the trade through tradeId, so loanTrade must already exist. The image
        // belongs to the current user and group.
        val userId = BkApp.currUserId()
        val groupId = BkApp.currGroupId()
        return Image(imageName,
            loanTrade!!.tradeId,
            0,
            userId,
            groupId)
    }
}
