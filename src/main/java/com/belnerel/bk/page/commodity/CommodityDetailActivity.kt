/*
 * Shows one commodity's details (name, price, specification, memo, stock amount, cover image,
 * enabled state) together with its inventory record list, and lets the user edit the stock amount
 * or modify, delete, stop or restart the commodity. The commodity arrives as an intent extra and
 * is held in mCommodityData, which bindViews renders and loadCommodityData replaces from the local
 * database. A reload runs whenever a CommodityEvent or InventoryRecordEvent arrives on the app
 * event bus, and after a successful stock change. Stock edits become a signed difference, stored
 * as an InventoryRecord: locally for visitors, through the API and then the local database for
 * everyone else.
 */
package com.belnerel.bk.page.commodity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import callback.ImageLoadCallback
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.CommodityInventoryRecordListAdapter
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.net.CommodityDeleteResult
import com.belnerel.bk.bean.net.InventoryRecordResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.ImageActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import app.dialog.VerifyCodeDialog
import app.event.CommodityEvent
import app.event.InventoryRecordEvent
import io.reactivex.Single
import com.alibaba.sdk.android.oss.common.utils.IOUtils
import com.blankj.utilcode.util.NetworkUtils
import com.alibaba.sdk.android.oss.model.GetObjectResult
import java.util.Date
import kotlin.math.abs

/**
 * Each mutating action (amount edit, stop, restart, delete) first re-reads or rebuilds data from
 * the local database or server, so the screen never edits mCommodityData in place; it only swaps
 * in fresh copies.
 */
class CommodityDetailActivity : BaseActivity() {

    /**
     * Set once from the intent, then replaced wholesale by every successful loadCommodityData;
     * bindViews and all actions read ids and state from whatever copy is current.
     */
    private lateinit var mCommodityData: CommodityData

    /**
     * Nullable because it is only created in initToolbarAndList; every later use goes through a
     * safe call, so a call made before creation would drop its data without an error.
     */
    private var inventoryAdapter: CommodityInventoryRecordListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView and the view setup, so that bindViews can read
        // mCommodityData.
        readIntentData(intent)
        setContentView(R.layout.activity_commodity_detail)
        // Must precede bindViews: bindViews calls loadInventoryRecords, which hands its result to
        // inventoryAdapter, and that adapter is created here.
        initToolbarAndList()
        bindViews()
        // Subscribed last, so events can only trigger reloads once views and adapter exist.
        subscribeEvents()
    }

    private fun readIntentData(intent: Intent) {
        // The key must match the one written by newIntent in the companion object.
        val commodityData = intent.getParcelableExtra<CommodityData>("PARAM_COMMODITY_DATA")
        if (commodityData == null) {
            finish()
            return
        }
        mCommodityData = commodityData
    }

    @SuppressLint("SetTextI18n")
    private fun bindViews() {
        loadCover()
        val finalCommodityData = mCommodityData
        findViewById<TextView>(R.id.name).text = finalCommodityData.name
        // Only a positive purchase price is formatted; zero or a negative value both show a dash,
        // e.g. priceIn 0.0 gives "价格：-".
        if (finalCommodityData.priceIn > 0) {
            findViewById<TextView>(R.id.price_in).text = "价格：" + BkUtil.formatMoney(finalCommodityData.priceIn)
        } else {
            findViewById<TextView>(R.id.price_in).text = "价格：-"
        }
        if (TextUtils.isEmpty(finalCommodityData.specification)) {
            findViewById<TextView>(R.id.specification).text = "规格：-"
        } else {
            findViewById<TextView>(R.id.specification).text = "规格：" + finalCommodityData.specification
        }
        // Both a null and an empty memo show "-".
        findViewById<TextView>(R.id.memo).text =
            if (finalCommodityData.memo.isNullOrEmpty()) "-" else finalCommodityData.memo
        val amount = BkUtil.formatAmount(finalCommodityData.amount)
        // The unit name is appended directly after the formatted amount with no separator.
        findViewById<TextView>(R.id.amount).text = amount + finalCommodityData.unitName
        // Each rebind also re-queries the inventory records, so every loadCommodityData refreshes
        // the list too.
        loadInventoryRecords()
        // A state of 1 hides the state marker; any other value shows it. showMenu uses the same
        // check to choose between the stop and enable labels.
        findViewById<ImageView>(R.id.state).visibility =
            if (finalCommodityData.state == 1) View.GONE else View.VISIBLE
    }

    private fun initToolbarAndList() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("详情")
        ToolbarHelper.showRightText("编辑")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                // The visitor check is made first, then the group-member check; the menu opens
                // only when neither applies.
                when {
                    BkApp.currUser.userIsVisitor() -> {
                        BkUtil.showVisitorLoginDialog(this@CommodityDetailActivity)
                    }
                    BkApp.currGroupMemberCantBk() -> {
                        BkUtil.showMemberCantBkTip(this@CommodityDetailActivity)
                    }
                    else -> {
                        showMenu()
                    }
                }
            }
        })
        inventoryAdapter = CommodityInventoryRecordListAdapter()
        val recyclerView = findViewById<RecyclerView>(R.id.inventory_record_list)
        recyclerView.adapter = inventoryAdapter
        inventoryAdapter?.setEmptyView(
            R.layout.view_empty_inventory,
            recyclerView
        )
        // Set after setEmptyView so that emptyView already exists; otherwise the safe calls would
        // skip the text.
        inventoryAdapter?.emptyView?.findViewById<TextView>(R.id.text)?.text = "暂无库存流水"
        inventoryAdapter?.setOnItemClickListener { _, _, position ->
            val data = inventoryAdapter?.getItem(position)?.data ?: return@setOnItemClickListener
            startActivity(CommodityInventoryRecordDetailActivity.createIntent(data))
        }
        findViewById<TextView>(R.id.edit_amount).setOnClickListener {
            showAmountEditor()
        }
        findViewById<ImageView>(R.id.cover).setOnClickListener {
            // Only a null cover is filtered here; the preview opens at index 0 of a one-element
            // list.
            val cover = mCommodityData.cover
            if (cover != null) {
                startActivity(ImageActivity.newIntent(arrayListOf(cover), 0))
            }
        }
    }

    /**
     * Takes one of three paths: an empty cover name loads a built-in drawable chosen by dark mode;
     * a name with a local file loads that file; otherwise the bytes are fetched through
     * BkApp.ossImageService. All paths apply the same centre crop with 4dp rounded corners.
     */
    private fun loadCover() {
        val imageName = mCommodityData.cover
        if (TextUtils.isEmpty(imageName)) {
            Glide.with(this)
                .load(if (BkUtil.isDarkMode()) R.drawable.ic_cover2 else R.drawable.ic_cover3)
                .transform(
                    CenterCrop(),
                    RoundedCorners(SizeUtils.dp2px(4f)),
                )
                .into(findViewById<ImageView>(R.id.cover))
            return
        }
        val imageFile = ImageUtils.getImageFile(this, imageName)
        if (imageFile == null) {
            // No local copy, fetch the image from OSS
            val layoutParams = findViewById<ImageView>(R.id.cover).layoutParams
            // The non-null assertion holds because TextUtils.isEmpty returned false above. The
            // view's layout width and height are passed as they stand, so match_parent or
            // wrap_content reach the service as -1 or -2.
            BkApp.ossImageService.load(imageName!!, layoutParams.width, layoutParams.height, object : ImageLoadCallback {
                override fun onSuccess(result: GetObjectResult) {
                    // The whole stream is read into memory on the callback's thread, and use
                    // closes it even if the read throws.
                    val ossBytes = result.objectContent.use { IOUtils.readStreamAsBytesArray(it) }
                    BkApp.mainHandler.post {
                        // Glide.with rejects a destroyed activity, so a response arriving after
                        // the screen closed is dropped here instead.
                        if (isFinishing || isDestroyed) return@post
                        Glide.with(this@CommodityDetailActivity)
                            .load(ossBytes)
                            .placeholder(if (BkUtil.isDarkMode()) R.drawable.ic_cover_loading else R.drawable.ic_cover_loading2)
                            .transform(
                                CenterCrop(),
                                RoundedCorners(SizeUtils.dp2px(4f)),
                            )
                            .into(findViewById<ImageView>(R.id.cover))
                    }
                }

                override fun onFailure() {
                    showActivityToast("图片加载失败")
                }
            })
            return
        }
        Glide.with(this)
            .load(imageFile)
            .transform(
                CenterCrop(),
                RoundedCorners(SizeUtils.dp2px(4f)),
            )
            .into(findViewById<ImageView>(R.id.cover))
    }

    /**
     * Records are selected by the current group, the commodity's warehouse and its commodity id,
     * then enriched with covers before reaching the adapter.
     */
    private fun loadInventoryRecords() {
        BkDb.instance.inventoryRecordDao()
            .queryCommodityInventoryRecord(
                BkApp.currGroupId(),
                mCommodityData.warehouseId,
                mCommodityData.commodityId,
            )
            .map(::attachRecordCovers)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                inventoryAdapter?.setRecords(it)
            }, {
                showActivityToast("读取失败")
                LogUtils.e("queryCommodityInventoryRecord failed->", it)
            })
    }

    /**
     * Mutates the given records in place and returns the same list. Records without
     * sameCommodityId are skipped, and a record whose image query returns nothing keeps its
     * current cover. Each remaining record costs one blocking image query.
     */
    private fun attachRecordCovers(commodityDataList: List<InventoryRecordData>): List<InventoryRecordData> {
        for (inventoryRecordData in commodityDataList) {
            val sameCommodityId = inventoryRecordData.sameCommodityId ?: continue
            val images = BkDb.instance.imageDao()
                .getImageByForeignId(sameCommodityId).blockingGet()
            if (images.isNotEmpty()) {
                // Only the first image returned by the query becomes the cover.
                inventoryRecordData.cover = images[0].imageName
            }
        }
        return commodityDataList
    }

    /**
     * Re-reads the commodity by group, warehouse and commodity id, gives it the first stored image
     * as cover, swaps it into mCommodityData and rebinds every view.
     */
    private fun loadCommodityData() {
        BkDb.instance.commodityDao().getCommodityDataById(
            BkApp.currGroupId(),
            mCommodityData.warehouseId,
            mCommodityData.commodityId
        )
            .map {
                val images = BkDb.instance.imageDao()
                    .getImageByForeignId(it.sameCommodityId).blockingGet()
                if (images.isNotEmpty()) {
                    it.cover = images[0].imageName
                }
                it
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                mCommodityData = it
                bindViews()
            }, {
                showActivityToast("读取失败")
                LogUtils.e("getCommodityDataById failed->", it)
            })
    }

    private fun subscribeEvents() {
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe {
                // Both event types trigger the same full reload; any other event type is ignored.
                when (it) {
                    is CommodityEvent -> loadCommodityData()
                    is InventoryRecordEvent -> loadCommodityData()
                }
            }
    }

    private fun showDeleteConfirm() {
        // Deletion runs only from the dialog's delete action; dismissing the dialog does nothing.
        VerifyCodeDialog(this).setDeleteAction {
            deleteCommodity()
        }.show()
    }

    /**
     * count is the signed stock change. The record stores its magnitude and encodes the direction
     * in type: 1 for an increase, 0 for a decrease. For example, amount 10 edited to 7.5 gives
     * count -2.5, which is stored as 2.5 with type 0.
     */
    private fun add(count: Double) {
        val recordUuid = UuidUtil.generateUuid()
        val warehouseId = mCommodityData.warehouseId
        val commodityId = mCommodityData.commodityId
        val finalCount = abs(count)
        val recordDate = DateUtils.formatDate(Date())
        val recordType = if (count > 0) 1 else 0
        // Every record created from this screen carries the same fixed typeId value "1".
        val inventorySource = "1"
        val userId = BkApp.currUserId()
        val groupId = BkApp.currGroupId()
        val inventoryRecord = InventoryRecord(
            recordUuid,
            warehouseId,
            commodityId,
            finalCount,
            date = recordDate,
            type = recordType,
            typeId = inventorySource,
            userId = userId,
            groupId = groupId,
        )
        // Visitors only write to the local database; everyone else sends the record to the server
        // and stores what it returns.
        if (BkApp.currUser.userIsVisitor()) {
            addVisitorInventoryRecord(arrayListOf(inventoryRecord))
        } else {
            addInventoryRecord(
                InventoryRecordResult(
                    mutableListOf(inventoryRecord),
                    null,
                )
            )
        }
    }

    private fun addVisitorInventoryRecord(inventoryRecords: ArrayList<InventoryRecord>) {
        BkDb.instance.inventoryRecordDao()
            .addVisitorUserInventoryRecord(
                inventoryRecords,
            )
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // The local write reports its outcome as a Boolean; false is treated the same as
                // an error.
                if (it) {
                    BkApp.eventBus.post(InventoryRecordEvent())
                    loadCommodityData()
                } else {
                    showActivityToast("库存调整失败")
                }
            }, {
                showActivityToast("库存调整失败")
                LogUtils.e("addInventoryRecord failed->", it)
            })
    }

    private fun addInventoryRecord(inventoryRecordResult: InventoryRecordResult) {
        BkApp.apiService.addInventoryRecord(inventoryRecordResult)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                if (it.isResultOk) {
                    val inventoryRecordDao = BkDb.instance.inventoryRecordDao()
                    // The record saved locally is the one the server returns, not the one built in
                    // add. The non-null assertion assumes an OK result always carries data.
                    inventoryRecordDao.addModifyInventoryRecord(it.data!!, false)
                    BkApp.eventBus.post(InventoryRecordEvent())
                    loadCommodityData()
                } else {
                    showActivityToast(it.desc)
                }
            }, {
                showActivityToast("库存调整失败")
                LogUtils.e("addInventoryRecord failed->", it)
            })
    }

    private fun deleteCommodity() {
        // This lookup runs synchronously on the calling thread; if the commodity is no longer
        // stored locally, the delete silently does nothing.
        val commodity = BkDb.instance.commodityDao().queryForId(
            BkApp.currGroupId(),
            mCommodityData.commodityId,
        ) ?: return
        Single.create<OptionalValue<Commodity>> {
            // Uses a blocking execute inside Single.create, so the request runs on the thread the
            // schedulers assign. An exception thrown from the request or the parsing ends the
            // Single with an error, which reaches the error branch below.
            val response = BkApp.apiService.deleteCommodity(commodity).execute()
            if (!response.isSuccessful) {
                // A non-2xx HTTP response emits an empty value instead of an error, and the
                // subscriber turns that into the same "删除失败" toast.
                it.onSuccess(OptionalValue.empty())
                return@create
            }
            // The response body is written to a file and parsed from there
            val responseBody = response.body()!!
            val bytes = responseBody.bytes()
            val file = BkUtil.saveBytesToFile(bytes, "deleteCommodity")
            val commodityDeleteResult = BkApp.bkJackson.readValue(file, CommodityDeleteResult::class.java)
            // The local deletion happens before success is emitted, so by the time the event is
            // posted, listeners reloading from the database already see the deletion.
            BkDb.instance.commodityDao().deleteCommodity(commodityDeleteResult)
            it.onSuccess(OptionalValue.of(commodityDeleteResult.commodity))
        }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                if (it.isPresent()) {
                    BkApp.eventBus.post(CommodityEvent(it.get()))
                    // The screen closes after a successful delete, since the commodity it shows no
                    // longer exists.
                    finish()
                } else {
                    showActivityToast("删除失败")
                }
            }, {
                showActivityToast("删除失败")
                LogUtils.e("deleteCommodity failed->", it)
            })
    }

    private fun stopCommodity() {
        // Checks connectivity first, before any database or network work, so offline users get a
        // toast and no request.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val commodityDao = BkDb.instance.commodityDao()
        val commodity = commodityDao.queryForId(
            BkApp.currGroupId(),
            mCommodityData.commodityId,
        ) ?: return
        BkApp.apiService.stopCommodity(commodity)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                if (it.isResultOk) {
                    // The server's returned commodity overwrites the local row, and the event
                    // carries that same object to listeners before the screen closes.
                    commodityDao.update(it.data!!)
                    BkApp.eventBus.post(CommodityEvent(it.data))
                    finish()
                } else {
                    showActivityToast(it.desc)
                }
            }, {
                showActivityToast("停用失败")
                LogUtils.e("stopUseCommodity failed->", it)
            })
    }

    /**
     * Mirrors stopCommodity step for step, but calls the restart endpoint.
     */
    private fun restartCommodity() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val commodityDao = BkDb.instance.commodityDao()
        val commodity = commodityDao.queryForId(
            BkApp.currGroupId(),
            mCommodityData.commodityId,
        ) ?: return
        BkApp.apiService.restartCommodity(commodity)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                if (it.isResultOk) {
                    commodityDao.update(it.data!!)
                    BkApp.eventBus.post(CommodityEvent(it.data))
                    finish()
                } else {
                    showActivityToast(it.desc)
                }
            }, {
                showActivityToast("停用失败")
                LogUtils.e("stopUseCommodity failed->", it)
            })
    }

    private fun showMenu() {
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.dialog_menu_commodity)
        dialog.findViewById<TextView>(R.id.modify_commodity).setOnClickListener {
            val commodityDao = BkDb.instance.commodityDao()
            // A commodity missing from the local database leaves the menu open and starts nothing.
            val commodity = commodityDao.queryForId(
                BkApp.currGroupId(),
                mCommodityData.commodityId,
            ) ?: return@setOnClickListener
            startActivity(CommodityAddActivity.getModifyIntent(commodity))
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.delete_commodity).setOnClickListener {
            showDeleteConfirm()
            dialog.dismiss()
        }
        // The label is fixed when the dialog opens; the click handler below re-checks
        // mCommodityData.state, so both use the same rule.
        if (mCommodityData.state == 1) {
            dialog.findViewById<TextView>(R.id.stop_commodity).text = "停用"
        } else {
            dialog.findViewById<TextView>(R.id.stop_commodity).text = "启用"
        }
        dialog.findViewById<TextView>(R.id.stop_commodity).setOnClickListener {
            if (mCommodityData.state == 1) {
                stopCommodity()
            } else {
                restartCommodity()
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Prefills the current amount using Double.toString, so 10 shows as "10.0", with the cursor at
     * the end. Confirm turns the typed value into a difference from the current amount, cut to two
     * decimal places by BkUtil.keepDecimalPlaces, and records it through add.
     */
    private fun showAmountEditor() {
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.dialog_modify_commodity_amount)
        val amountEt = dialog.findViewById<EditText>(R.id.amount_et)
        amountEt.requestFocus()
        KeyboardUtils.showSoftInput(amountEt)
        amountEt.setText(mCommodityData.amount.toString())
        amountEt.setSelection(amountEt.length())
        dialog.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.confirm).setOnClickListener {
            val s = amountEt.text.toString().trim()
            if (s.isEmpty()) {
                showActivityToast("数量不能为空哦")
                return@setOnClickListener
            }
            // Text that does not parse as a number leaves the dialog open without any message,
            // unlike empty text, which shows a toast.
            val newAmount = s.toDoubleOrNull() ?: return@setOnClickListener
            val amount = mCommodityData.amount
            val round = BkUtil.keepDecimalPlaces(2, newAmount - amount)
            // An unchanged amount gives a difference of 0.0, so no record is created but the
            // dialog still closes. For example, 10.0 edited to 12.5 calls add(2.5).
            if (round != 0.0) {
                add(round)
            }
            dialog.dismiss()
        }
        dialog.show()
        // The keyboard request is repeated 200 ms after show, because the earlier request was made
        // before the dialog was visible.
        BkApp.mainHandler.postDelayed({
            KeyboardUtils.showSoftInput(amountEt)
        }, 200)
    }

    companion object {

        /**
         * The intent is built from the application context. The extra key must match the one
         * readIntentData reads, or the screen finishes at once.
         */
        fun newIntent(commodityData: CommodityData): Intent {
            val intent = Intent(BkApp.appContext, CommodityDetailActivity::class.java)
            intent.putExtra("PARAM_COMMODITY_DATA", commodityData)
            return intent
        }

    }

}
