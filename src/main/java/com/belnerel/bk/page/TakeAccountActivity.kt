/*
 * Records or edits one trade on a single screen. onCreate reads the intent, then builds or takes
 * the trade, wires the views and fills them, in that order. The shared trade object is changed in
 * place by every row, dialog and activity result, and confirmTrade reads it as it stands. Kind,
 * book and bill type are linked: changing kind or book clears the bill type and reloads the grid
 * for the new tradeType and bookId. After a save, onSaved either finishes or turns the same screen
 * into a fresh entry that reuses part of the saved trade.
 */
package com.belnerel.bk.page

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import app.dialog.AccountSelectDialog
import app.dialog.DatePickerDialogFragment
import app.dialog.ProjectPickerDialog
import app.event.BillTypeEvent
import app.event.TradeEvent
import app.event.InventoryRecordEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.BillTypeListAdapter
import com.belnerel.bk.adapter.ImageSelectAdapter
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.net.TradeAddModifyResult
import com.belnerel.bk.bean.net.TradeData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.dialog.BookSelDialog
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.billtype.ManageBillTypeActivity
import com.belnerel.bk.page.commodity.InventoryRecordAddActivity
import com.belnerel.bk.page.trader.TraderActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.numKeyboard.KeyboardListener
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SizeUtils
import io.reactivex.Flowable
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_take_account.*
import java.util.Calendar

/**
 * The "记一笔" screen: records a trade in a book or a project, or edits the trade in the intent.
 * The kind (支出, 收入, 应付款, 应收款) sets the trade's tradeType and type and the bill types on
 * offer; new trades start from the defaults of TakeAccountSettingActivity. Signed-in users save
 * through the server and then locally, visitors only locally; both post a TradeEvent.
 */
class TakeAccountActivity : BaseActivity(), View.OnClickListener {

    /**
     * The single trade the screen edits. It is replaced only in onSaved when "再记" starts the next
     * entry.
     */
    private lateinit var trade: Trade
    /**
     * Passed through to the save calls unchanged and dropped after a "再记" save.
     */
    private var earnestTrade: Trade? = null
    private var book: Book? = null
    private var project: Project? = null
    /**
     * True when the intent carried a trade. It selects update over add, the toolbar title, the
     * result toasts and the event code.
     */
    private var isModify = false
    /**
     * Caller's hint that the edited trade has goods. It forces the goods row visible whatever the
     * kind.
     */
    private var hasGoods = false
    /**
     * Images submitted with the trade: stored ones of an edited trade plus newly picked ones. It
     * is kept in step with imageAdapter.
     */
    private val images = ArrayList<Image>()
    /**
     * Null until goods are picked. Null and empty are handled apart: null sends no records and
     * posts no InventoryRecordEvent.
     */
    private var inventoryRecords: ArrayList<InventoryRecord>? = null
    private lateinit var imageAdapter: ImageSelectAdapter
    private lateinit var billTypeAdapter: BillTypeListAdapter
    /**
     * The three picker dialogs are built on first use and reused, so each listener is attached
     * once.
     */
    private var accountSelectDialog: AccountSelectDialog? = null
    private var projectSelDialog: ProjectPickerDialog? = null
    private var bookSelDialog: BookSelDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_take_account)
        // Book and project are read before newTrade runs, because newTrade uses both for the new
        // trade's bookId and projectId.
        book = intent.getParcelableExtra(PARAM_BOOK)
        project = intent.getParcelableExtra(PARAM_PROJECT)
        earnestTrade = intent.getParcelableExtra(PARAM_EARNEST_TRADE)
        hasGoods = intent.getBooleanExtra(PARAM_HAS_GOODS, false)
        val modifyTrade: Trade? = intent.getParcelableExtra(PARAM_TRADE)
        isModify = modifyTrade != null
        // An edited trade is kept as given, with its own kind, account and project; only a new
        // trade takes the stored defaults.
        trade = modifyTrade ?: newTrade()
        initViews()
        showTrade()
    }

    /**
     * A new trade takes the kind, account and project saved as defaults in the settings; a
     * project screen's project wins over the default one. Its book is the given one, else the
     * user's current book.
     */
    private fun newTrade(): Trade {
        val newTrade = Trade(
            tradeId = UuidUtil.generateUuid(), date = DateUtils.formatToday(),
            bookId = book?.bookId ?: BkApp.currUser.userExtra.currBookId,
            groupId = BkApp.currGroupId(), userId = BkApp.currUserId()
        )
        // An unset default is 0, so a first trade is 支出.
        setKind(newTrade, SPStaticUtils.getInt("SP_KEY_TRADE_TYPE_TAKE_ACCOUNT", 0))
        // A stored empty string becomes null, meaning no account, so an unset default never yields
        // an empty payTypeId.
        newTrade.payTypeId = SPStaticUtils.getString("SP_KEY_ACCOUNT_ID_TAKE_ACCOUNT").ifEmpty { null }
        // Example: opened from a project screen, project.projectId is used even if a different
        // default project is stored.
        newTrade.projectId = project?.projectId ?: SPStaticUtils.getString("SP_KEY_PROJECT_ID_TAKE_ACCOUNT").ifEmpty { null }
        return newTrade
    }

    private fun initViews() {
        setupToolbar(toolbar)
        // The keyboard writes into money_input, which confirmTrade later reads as the amount.
        numKeyboard.setInputView(money_input, money_equation)
        numKeyboard.setKeyboardListener(object : KeyboardListener {
            override fun onSave() {
                // Plain save finishes the screen after success; onSaveAgain keeps it open for the
                // next trade.
                confirmTrade(false)
            }

            override fun onSaveAgain() {
                confirmTrade(true)
            }
        })
        // Bill types are shown five to a row.
        bill_type_list.layoutManager = GridLayoutManager(this, 5)
        billTypeAdapter = BillTypeListAdapter(bill_type_list)
        billTypeAdapter.setBillTypeClickListener(object : BillTypeListAdapter.BillTypeClickListener {
            override fun onBillTypeClick(billType: BillType) {
                // The choice is written to the trade first, then highlighted. The grid itself
                // keeps no state the save reads.
                trade.billTypeId = billType.billId
                billTypeAdapter.selectBillType(billType.billId)
            }

            override fun onAddBillType() {
                // Bill types belong to a book, so the manager opens for the trade's current
                // bookId.
                startActivity(ManageBillTypeActivity.newIntent(trade.bookId))
            }
        })
        bill_type_list.adapter = billTypeAdapter
        // An added, edited or deleted bill type reloads the grid; a deleted chosen one is unset.
        BkApp.eventBus.observeEvents()
            .filter { it is BillTypeEvent }
            .`as`(autoDisposeScope())
            .subscribe {
                it as BillTypeEvent
                // The chosen id is cleared before loadBillTypes, so the reload does not reselect a
                // bill type no longer in the list.
                if (it.count == 2 && it.billType?.billId == trade.billTypeId) trade.billTypeId = ""
                loadBillTypes()
            }

        val spacing = SizeUtils.dp2px(5f)
        imageAdapter = ImageSelectAdapter(this, spacing, 5)
        imageAdapter.setListener(object : ImageSelectAdapter.OnImageActionListener<Image> {
            override fun onAddClick() {
                // Visitors cannot attach images at all; they are asked to sign in.
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this@TakeAccountActivity)
                } else if (images.size > 0 && !BkApp.currUser.isUserVip()) {
                    // The first image is free; more need VIP.
                    BkUtil.showOpenVipTip(this@TakeAccountActivity, "开通会员最多可添加4张图片哦")
                } else {
                    // The count already held is passed along with the request to pick more.
                    BkUtil.selectImages(this@TakeAccountActivity, images.size)
                }
            }

            override fun onImageClick(item: Image) {
                val names = ArrayList(images.map { it.imageName })
                // indexOf gives -1 for a name not in the list; coerceAtLeast turns that into 0, so
                // the viewer opens on the first image.
                startActivity(ImageActivity.newIntent(names, names.indexOf(item.imageName).coerceAtLeast(0)))
            }

            override fun onDeleteImage(item: Image) {
                // The list and the adapter are changed together, since the list, not the adapter,
                // is what submitTrade sends.
                images.remove(item)
                imageAdapter.removeImage(item)
            }
        })
        img_list.layoutManager = GridLayoutManager(this, 5)
        img_list.adapter = imageAdapter

        // Editing keeps the kind: a receivable or payable has settlements hanging on it.
        if (!isModify) trade_type_layout.setOnClickListener(this)
        trade_time_layout.setOnClickListener(this)
        pay_type_layout.setOnClickListener(this)
        person_layout.setOnClickListener(this)
        project_layout.setOnClickListener(this)
        book_layout.setOnClickListener(this)
        add_memo_layout.setOnClickListener(this)
        goods_layout.setOnClickListener(this)
        // A project trade picks its book; a book trade picks its project.
        book_layout.visibility = if (project != null) View.VISIBLE else View.GONE
        // With no project screen the trade is a book trade, so only the project row is offered.
        project_layout.visibility = if (project != null) View.GONE else View.VISIBLE
    }

    /**
     * Fills every row from trade: names of its book, account, trader, project and bill type come
     * from the database, and an edited trade brings its stored images.
     */
    private fun showTrade() {
        // Fields that need no database read are shown at once; names behind ids are filled when
        // the background read returns.
        ToolbarHelper.setTitleText(if (isModify) "修改" else "记一笔")
        trade_type.text = KINDS[kindOf(trade)]
        trade_time.text = trade.date
        memo.text = trade.memo
        if (isModify) money_input.setText(BkUtil.formatMoney(trade.money))
        showGoodsRow()
        // Every lookup runs in one Single whose result is a five-slot array read back by position
        // below. Slot order and the casts must stay matched.
        Single.fromCallable {
            val db = BkDb.getInstance()
            val account = trade.payTypeId?.let { db.accountDao().getAccountById(trade.groupId, it) }
            val traderName = trade.traderId?.let { db.traderDao().queryTraderNameById(it) }
            // runCatching turns a missing project into an empty name instead of failing the whole
            // read.
            val projectName = trade.projectId?.let { runCatching { db.projectDao().queryForProjectId(it).blockingGet().projectName }.getOrNull() }
            // Only an edited trade can have stored images; a new trade's fresh tradeId has none.
            val tradeImages = if (isModify) db.imageDao().getImageByForeignId(trade.tradeId).blockingGet() else emptyList()
            val bookName: String? = db.bookDao().queryByBookId(trade.bookId)?.name
            // Missing names become "", so the String casts in the success handler never meet null.
            arrayOf(bookName ?: "", account?.name ?: "", traderName ?: "", projectName ?: "", tradeImages)
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                book_name.text = it[0] as String
                pay_type.text = it[1] as String
                person.text = it[2] as String
                project_name.text = it[3] as String
                @Suppress("UNCHECKED_CAST")
                images.addAll(it[4] as List<Image>)
                imageAdapter.addImages(images, false)
            }, {
                showActivityToast("读取失败")
                LogUtils.e("showTrade failed->", it)
            })
        // Bill types load in a separate Single, so a failed name lookup does not keep the grid
        // empty.
        loadBillTypes()
    }

    /**
     * Goods are offered on normal trades of users with commodities on, or when the caller says
     * the edited trade has goods.
     */
    private fun showGoodsRow() {
        // Example: an 应收款 (type 1) hides the row unless hasGoods is set; a 支出 (type 0) shows it
        // when useCommodity is 1.
        val show = hasGoods || (trade.type == 0 && BkApp.currUser.userExtra.useCommodity == 1)
        goods_layout.visibility = if (show) View.VISIBLE else View.GONE
        // The picked goods list hides and shows together with its row.
        goods_list.visibility = goods_layout.visibility
    }

    /**
     * The list depends on bookId and tradeType, so this runs again whenever kind or book changes.
     */
    private fun loadBillTypes() {
        BkDb.getInstance().billTypeDao()
            .getBookBtList(BkApp.currGroupId(), trade.bookId, trade.tradeType)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                billTypeAdapter.setData(it)
                // After the data is replaced, the trade's current bill type is marked again.
                billTypeAdapter.selectBillType(trade.billTypeId)
            }, BillTypeLoadErrorHandler)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // A new kind means a different tradeType and so a different bill-type list; setKind
            // also gives a receivable or payable a fresh typeId.
            R.id.trade_type_layout -> AlertDialog.Builder(this).setItems(KINDS) { _, which ->
                setKind(trade, which)
                // Cleared because the old bill type belongs to the other tradeType's list.
                trade.billTypeId = ""
                trade_type.text = KINDS[which]
                showGoodsRow()
                loadBillTypes()
            }.show()
            R.id.trade_time_layout -> showDatePicker()
            R.id.pay_type_layout -> showAccountSelector()
            // Trader list kind follows the trade: tradeType 0 asks for traderType 0, anything else
            // for 1. Request code 256 is handled in onActivityResult.
            R.id.person_layout -> startActivityForResult(
                TraderActivity.createIntent(true, traderType = if (trade.tradeType == 0) 0 else 1), 256
            )
            R.id.project_layout -> showProjectSelector()
            R.id.book_layout -> showBookSelector()
            // Request code 16 brings the edited memo back.
            R.id.add_memo_layout -> startActivityForResult(MemoActivity.newIntent(trade.memo), 16)
            R.id.goods_layout -> {
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this)
                } else {
                    // A local copy lets the null check smart-cast. The first pick starts empty;
                    // later picks reopen with the records already chosen.
                    val records = inventoryRecords
                    startActivityForResult(
                        if (records == null) InventoryRecordAddActivity.getSelectIntent(null, true, trade.tradeType)
                        else InventoryRecordAddActivity.getSelectIntentWithRecords(records, true, trade.tradeType), 257
                    )
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers leave the trade as it is; each branch below runs only on
        // RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            16 -> {
                // A missing extra sets the memo to null, clearing it.
                trade.memo = data?.getStringExtra(MemoActivity.PARAM_MEMO)
                memo.text = trade.memo
            }
            256 -> {
                val trader: Trader? = data?.getParcelableExtra("PARAM_TRADER")
                // A result without a trader clears traderId and the shown name.
                trade.traderId = trader?.traderId
                person.text = trader?.name
            }
            257 -> {
                // The returned list replaces any earlier pick completely and is what confirmTrade
                // later stamps and submits.
                inventoryRecords = data?.extras?.getParcelableArrayList("PARAM_INVENTORY_RECORD_LIST")
                Single.fromCallable {
                    val db = BkDb.getInstance()
                    inventoryRecords.orEmpty().mapNotNull {
                        // Records whose commodity is not found are skipped for display only; they
                        // stay in inventoryRecords.
                        val commodity: Commodity = db.commodityDao().queryForId(it.groupId, it.commodityId) ?: return@mapNotNull null
                        InventoryRecordData(
                            it.inventoryRecordId, it.commodityId, commodity.name, null, commodity.specification,
                            commodity.unitId, db.commodityUnitDao().queryUnitNameById(commodity.unitId) ?: "", it.amount,
                            warehouseId = it.warehouseId
                        )
                    }
                }
                    .applySingleSchedulers()
                    .`as`(autoDisposeScope())
                    .subscribe({ goods_list.setRecords(it) }, { LogUtils.e("loadGoods failed->", it) })
            }
            // This request code is treated as an image-pick result: its data is read as the Uri
            // list under "selector_results_uri".
            529 -> saveImages(data?.getParcelableArrayListExtra("selector_results_uri"))
        }
    }

    private fun saveImages(uris: List<Uri>?) {
        // Null or empty selections do nothing and show no toast.
        if (uris.isNullOrEmpty()) return
        showActivityToast("图片存储中，请稍后...")
        // Each Uri is compressed under a new UUID, which becomes the Image id tied to this trade's
        // tradeId. toList emits once, after all are done.
        Flowable.fromIterable(uris)
            .map {
                val imgId = UuidUtil.generateUuid()
                ImageUtils.compressImage(application, it, imgId)
                Image(imgId, trade.tradeId, 0, BkApp.currUserId(), BkApp.currGroupId())
            }
            .toList()
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // Images are added only if every compression succeeded; one failure adds none and
                // shows the error toast.
                images.addAll(it)
                imageAdapter.addImages(it, true)
            }, {
                showActivityToast("保存图片出错")
                LogUtils.e("addImages failed!", it)
            })
    }

    private fun showDatePicker() {
        val dialog = DatePickerDialogFragment()
        val calendar = Calendar.getInstance()
        // The picker opens on the trade's current date, not on today.
        calendar.time = DateUtils.parseDate(trade.date)
        dialog.setDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        dialog.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
            override fun onDateSet(year: Int, month: Int, day: Int) {
                // Only the date fields change; the rest of the calendar still comes from the
                // parsed trade date.
                calendar.set(year, month, day)
                // A trade cannot be dated in the future.
                if (calendar.after(Calendar.getInstance())) {
                    showActivityToast("交易时间不能大于当前时间哦")
                    return
                }
                // The rejected case returns before this, so trade.date and its label keep the
                // previous valid date.
                trade.date = DateUtils.formatDate(calendar.time)
                trade_time.text = trade.date
            }
        })
        dialog.show(supportFragmentManager, "DatePickerDialog")
    }

    private fun showAccountSelector() {
        // Built once; the listener attached here serves every later show.
        if (accountSelectDialog == null) {
            accountSelectDialog = AccountSelectDialog(true)
            accountSelectDialog?.setOnAccountSelectListener(object : AccountSelectDialog.AccountSelectListener {
                override fun onAccountSelected(account: Account) {
                    // "account_cancel" is the dialog's "no account" row.
                    trade.payTypeId = if ("account_cancel" == account.accountId) null else account.accountId
                    // Choosing the "no account" row clears the shown name along with the id.
                    pay_type.text = if (trade.payTypeId == null) null else account.name
                }
            })
        }
        // The preselection is set on every show, because payTypeId may have changed since the
        // dialog was built.
        accountSelectDialog?.setSelectedAccountId(trade.payTypeId)
        accountSelectDialog?.show(supportFragmentManager, "AccountSelDialog")
    }

    private fun showProjectSelector() {
        if (projectSelDialog == null) {
            projectSelDialog = ProjectPickerDialog(true)
            projectSelDialog?.setOnProjectSelectedListener(object : ProjectPickerDialog.OnProjectSelectedListener {
                override fun onProjectSelected(project: Project) {
                    // "project_cancel" is the dialog's "no project" row.
                    trade.projectId = if ("project_cancel" == project.projectId) null else project.projectId
                    // Same as for accounts: the "no project" row empties both id and label.
                    project_name.text = if (trade.projectId == null) null else project.projectName
                }
            })
        }
        // Set on each show so the dialog marks the trade's present project.
        projectSelDialog?.setPreselectedProjectId(trade.projectId)
        projectSelDialog?.show(supportFragmentManager, "ProjectSelDialog")
    }

    private fun showBookSelector() {
        if (bookSelDialog == null) {
            bookSelDialog = BookSelDialog()
            bookSelDialog?.setBookSelectListener(object : BookSelDialog.BookSelectListener {
                override fun onBookSelected(book: Book) {
                    // Bill types are per book, so the chosen one is dropped and the grid reloads
                    // for the new book.
                    trade.bookId = book.bookId
                    trade.billTypeId = ""
                    book_name.text = book.name
                    loadBillTypes()
                }
            })
        }
        // Marks the trade's current book each time the dialog opens.
        bookSelDialog?.setSelectedBookId(trade.bookId)
        bookSelDialog?.show(supportFragmentManager, "BookSelDialog")
    }

    private fun confirmTrade(again: Boolean) {
        // Checks run in order. Example: "" gives the empty-amount toast; "abc" parses to null,
        // becomes 0.0 and gives the zero toast; "-3" gives the negative toast; "12.5" passes.
        val text = money_input.text.toString().trim()
        val money = text.toDoubleOrNull() ?: 0.0
        val refusal = when {
            text.isEmpty() -> "金额不能为空哦"
            money == 0.0 -> "金额不能为0哦"
            money < 0.0 -> "金额不能为负数哦"
            else -> null
        }
        if (refusal != null) {
            showActivityToast(refusal)
            return
        }
        // bookId is empty when neither the intent nor the user's current book supplied one.
        if (trade.bookId.isEmpty()) {
            showActivityToast("请选择账本")
            return
        }
        // The amount is written only after every check has passed, so a refused save leaves
        // trade.money unchanged.
        trade.money = money
        // Each picked record takes the trade's date and id, so it is stored as part of this trade.
        inventoryRecords?.forEach {
            it.date = trade.date
            it.tradeId = trade.tradeId
        }
        // Members whose entries need approval save them as pending.
        if (BkApp.currGroupMemberBkNeedVerify()) {
            // The pending state is set on the trade and on every record alike; a "再记" copy resets
            // it to 0 and it is set again here.
            trade.verifyState = 1
            inventoryRecords?.forEach { it.verifyState = 1 }
        }
        // Visitors never reach the network path.
        if (BkApp.currUser.userIsVisitor()) saveVisitorTrade(again) else submitTrade(again)
    }

    private fun submitTrade(again: Boolean) {
        // Without a connection nothing is sent and no loading dialog appears.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        showDialog()
        // Images and goods travel with the trade in a single request; the earnest trade is
        // attached beside them.
        val tradeData = TradeData(trade, images, inventoryRecords)
        tradeData.earnestTrade = earnestTrade
        val action = if (isModify) BkApp.apiService.updateTrade(tradeData) else BkApp.apiService.addTrade(tradeData)
        // On an OK result with data, the server's returned rows are written locally, and their
        // images uploaded, before the subscriber sees the result. A refused result passes through
        // with nothing written.
        action.map { result: ApiResult<TradeAddModifyResult> ->
            val data = result.data
            if (result.isResultOk && data != null) {
                BkDb.getInstance().tradeDao().addModifyTrade(
                    data.trade, data.earnestTrade, data.imageList, data.inventoryRecordList, isModify
                )
                data.imageList?.let { BkApp.ossService.uploadImages(it) }
            }
            result
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                dismissLoadingDialog()
                // The server's copy of the trade is posted when present, else the local one. A
                // refusal shows the server's desc, or an empty toast when desc is null.
                if (it.isResultOk) onSaved(it.data?.trade ?: trade, again) else showActivityToast(it.desc ?: "")
            }, {
                dismissLoadingDialog()
                showActivityToast(if (isModify) "修改失败" else "添加失败")
                LogUtils.e("addModifyTrade failed->", it)
            })
    }

    /**
     * Visitors keep their trades on the device: a new one goes through the visitor helper, an
     * edit is stamped the same way and updated.
     */
    private fun saveVisitorTrade(again: Boolean) {
        val tradeDao = BkDb.getInstance().tradeDao()
        // A new trade goes through the visitor helper. An edit is stamped with the current time
        // and a millisecond version, then stored as a modification.
        val action = if (!isModify) tradeDao.addVisitorUserTrade(trade, earnestTrade) else Single.fromCallable {
            trade.updateTime = DateUtils.currentTime()
            trade.version = System.currentTimeMillis()
            tradeDao.addModifyTrade(trade, earnestTrade, isModify = true)
            true
        }
        action.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // Both paths yield a Boolean; false is reported with the same failure toast as an
                // error.
                if (it) onSaved(trade, again) else showActivityToast(if (isModify) "修改失败" else "添加失败")
            }, {
                showActivityToast(if (isModify) "修改失败" else "添加失败")
                LogUtils.e("addVisitorUserTrade failed->", it)
            })
    }

    /**
     * "再记" keeps date, kind, book, account and project and clears the rest for the next trade.
     */
    private fun onSaved(saved: Trade, again: Boolean) {
        // The event carries 1 for an edit and 0 for an add. It is read before isModify is reset
        // below.
        BkApp.eventBus.post(TradeEvent(saved, if (isModify) 1 else 0))
        // Goods listeners are told only when records were picked for this save.
        if (inventoryRecords != null) BkApp.eventBus.post(InventoryRecordEvent())
        showActivityToast(if (isModify) "修改成功" else "添加成功")
        if (!again) {
            finish()
            return
        }
        // From here the screen is a new entry, so the next save adds instead of updating and the
        // kind becomes selectable again.
        isModify = false
        toolbar.findViewById<TextView>(R.id.tv_title).text = "记一笔"
        trade_type_layout.setOnClickListener(this)
        earnestTrade = null
        // The copy also keeps billTypeId. The fresh tradeId makes the next save a separate record,
        // and verifyState 0 lets confirmTrade decide pending again.
        trade = trade.copy(tradeId = UuidUtil.generateUuid(), money = 0.0, memo = null, traderId = null, verifyState = 0)
        // Reapplying the same kind gives a receivable or payable a new typeId and state 0.
        // Example: a saved 应收款 (type 1) maps to kind 3 and back to type 1 under a new typeId.
        setKind(trade, kindOf(trade))
        // Images and goods were tied to the old tradeId, so both the lists and their views are
        // emptied.
        images.clear()
        imageAdapter.clearImages()
        inventoryRecords = null
        goods_list.setRecords(null)
        money_input.setText("")
        memo.text = null
        person.text = null
    }

    companion object {
        /**
         * Extra keys shared by intent() and onCreate; both sides must use the same strings.
         */
        private const val PARAM_BOOK = "PARAM_BOOK"
        private const val PARAM_PROJECT = "PARAM_PROJECT"
        private const val PARAM_TRADE = "PARAM_TRADE"
        private const val PARAM_EARNEST_TRADE = "PARAM_EARNEST_TRADE"
        private const val PARAM_HAS_GOODS = "PARAM_HAS_GOODS"

        /** Kinds in the order of SP_KEY_TRADE_TYPE_TAKE_ACCOUNT. */
        private val KINDS = arrayOf("支出", "收入", "应付款", "应收款")

        /** Kind 0 支出, 1 收入, 2 应付款 (type 4), 3 应收款 (type 1); tradeType 1 is expense. */
        private fun setKind(trade: Trade, kind: Int) {
            // Example: kind 2 gives tradeType 1, type 4, a new typeId and state 0; kind 1 gives
            // tradeType 0, type 0, typeId null and state 1.
            trade.tradeType = if (kind == 0 || kind == 2) 1 else 0
            trade.type = when (kind) {
                2 -> 4
                3 -> 1
                else -> 0
            }
            // A receivable or payable starts unsettled under a fresh typeId, the key its
            // settlements share; a plain trade is settled at once.
            trade.typeId = if (trade.type == 0) null else UuidUtil.generateUuid()
            trade.state = if (trade.type == 0) 1 else 0
        }

        /**
         * Inverse of setKind. Type 4 gives 2, type 1 gives 3, and type 0 gives 0 or 1 from
         * tradeType, so kindOf after setKind(k) returns k for 0 to 3.
         */
        private fun kindOf(trade: Trade): Int = when (trade.type) {
            4 -> 2
            1 -> 3
            else -> if (trade.tradeType == 1) 0 else 1
        }

        /**
         * Any argument may be null or false. Passing a trade is what makes onCreate open in edit
         * mode.
         */
        private fun intent(book: Book?, project: Project?, trade: Trade?, earnestTrade: Trade?, hasGoods: Boolean): Intent {
            return Intent(BkApp.appContext, TakeAccountActivity::class.java)
                .putExtra(PARAM_BOOK, book)
                .putExtra(PARAM_PROJECT, project)
                .putExtra(PARAM_TRADE, trade)
                .putExtra(PARAM_EARNEST_TRADE, earnestTrade)
                .putExtra(PARAM_HAS_GOODS, hasGoods)
        }

        /**
         * A new trade in the given book, or in the user's current book when book is null.
         */
        fun createIntent(book: Book?): Intent = intent(book, null, null, null, false)

        /**
         * A new trade inside a project; the book row is offered instead of the project row.
         */
        fun newInstance(project: Project?): Intent = intent(null, project, null, null, false)

        /**
         * Edits a book trade; the flag forces the goods row visible.
         */
        fun createModifyBookTradeIntent(trade: Trade, book: Book, hasInventoryRecord: Boolean): Intent =
            intent(book, null, trade, null, hasInventoryRecord)

        fun createModifyProjectTradeIntent(trade: Trade, project: Project, hasInventoryRecord: Boolean): Intent =
            intent(null, project, trade, null, hasInventoryRecord)

        /**
         * This factory also carries a trade, so the screen opens in edit mode with the earnest
         * trade attached. newIntent builds the same intent.
         */
        fun createBookTradeIntent(trade: Trade, book: Book, earnestTrade: Trade?, hasGoods: Boolean): Intent =
            intent(book, null, trade, earnestTrade, hasGoods)

        fun createProjectTradeIntent(trade: Trade, project: Project, earnestTrade: Trade?, hasGoods: Boolean): Intent =
            intent(null, project, trade, earnestTrade, hasGoods)

        fun newIntent(trade: Trade, book: Book, earnestTrade: Trade?, hasGoods: Boolean): Intent =
            intent(book, null, trade, earnestTrade, hasGoods)
    }
}
