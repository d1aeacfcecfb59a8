/*
 * Shows one inventory record passed in through the launching intent and lets the user delete it.
 * onCreate stores the record in inventoryRecordData before anything else, because the toolbar
 * setup and the detail rendering both read that field. The cover image comes from a local file
 * when ImageUtils finds one, otherwise from the OSS image service. Attached images come from the
 * local database by the record's sameGroupId. Deletion runs from the toolbar button through user
 * checks and a confirm dialog to an API call; on success the returned records are written back
 * locally, an InventoryRecordEvent is posted and the screen closes.
 */
package com.belnerel.bk.page.commodity

import com.bumptech.glide.Glide
import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import app.event.InventoryRecordEvent

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.net.InventoryRecordResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ImageLayout
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import com.blankj.utilcode.util.NetworkUtils
import callback.ImageLoadCallback
import com.alibaba.sdk.android.oss.common.utils.IOUtils
import com.alibaba.sdk.android.oss.model.GetObjectResult

class CommodityInventoryRecordDetailActivity : BaseActivity() {

    companion object {
        private const val PARAM_INVENTORY_RECORD_DATA = "PARAM_INVENTORY_RECORD_DATA"

        /**
         * Puts the record under PARAM_INVENTORY_RECORD_DATA, the same key that
         * loadRecordFromIntent reads back, so the activity should be started with this intent.
         */
        fun createIntent(inventoryRecordData: InventoryRecordData): Intent {
            val intent = Intent(BkApp.appContext, CommodityInventoryRecordDetailActivity::class.java)
            intent.putExtra(PARAM_INVENTORY_RECORD_DATA, inventoryRecordData)
            return intent
        }
    }

    /**
     * Set once in loadRecordFromIntent; every other method reads it, so they must run after that
     * call.
     */
    private lateinit var inventoryRecordData: InventoryRecordData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.commodity_inventory_record_detail_activity)

        val intent = intent
        // Must come before setupToolbar and showRecordDetails, since both read
        // inventoryRecordData.
        loadRecordFromIntent(intent)
        setupToolbar()
        showRecordDetails()
    }

    private fun setupToolbar() {
        val toolbarLayout = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbarLayout)

        // The title is chosen by typeId first: a typeId of "1" gets one fixed title whatever type
        // is, otherwise type 1 picks one title and any other type value the other.
        if (TextUtils.equals("1", inventoryRecordData.typeId)) {
            ToolbarHelper.setTitleText("库存变更")
        } else {
            val titleText = if (1 == inventoryRecordData.type) "入库" else "出库"
            ToolbarHelper.setTitleText(titleText)
        }
        ToolbarHelper.showRightText("删除")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                // Delete is gated: visitors get the login dialog, users for whom
                // currGroupMemberCantBk() is true get a tip, and only the remaining users reach
                // the confirmation dialog.
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this@CommodityInventoryRecordDetailActivity)
                } else if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(this@CommodityInventoryRecordDetailActivity)
                } else {
                    showDeleteConfirmDialog()
                }
            }
        })
    }

    private fun loadRecordFromIntent(intent: Intent) {
        val inventoryRecordData = intent.getParcelableExtra<InventoryRecordData>(PARAM_INVENTORY_RECORD_DATA)
        // A missing extra closes the activity instead of filling the views.
        if (inventoryRecordData == null) {
            finish()
            return
        }

        this.inventoryRecordData = inventoryRecordData
    }

    @SuppressLint("SetTextI18n")
    private fun showRecordDetails() {
        loadCoverImage()

        val nameTextView = findViewById<TextView>(R.id.name)
        nameTextView.text = inventoryRecordData.commodityName

        // The specification row is hidden for null or empty text and otherwise shown with a label
        // prefix.
        if (TextUtils.isEmpty(inventoryRecordData.specification)) {
            val specificationTextView = findViewById<TextView>(R.id.specification)
            specificationTextView.visibility = View.GONE
        } else {
            val specificationTextView = findViewById<TextView>(R.id.specification)
            specificationTextView.visibility = View.VISIBLE
            specificationTextView.text = "规格：" + inventoryRecordData.specification
        }

        val timeTextView = findViewById<TextView>(R.id.time)
        timeTextView.text = inventoryRecordData.date

        // The unit name is appended to the formatted amount with no separator, so if formatAmount
        // returns "3" and the unit name is "kg", the view shows "3kg".
        val amount = BkUtil.formatAmount(inventoryRecordData.amount)
        val amountTextView = findViewById<TextView>(R.id.amount)
        amountTextView.text = "$amount${inventoryRecordData.commodityUnitName}"

        val warehouseTextView = findViewById<TextView>(R.id.warehouse)
        warehouseTextView.text = inventoryRecordData.warehouseName

        val memoTextView = findViewById<TextView>(R.id.memo)
        memoTextView.text = inventoryRecordData.memo
        val memoView = findViewById<LinearLayout>(R.id.memo_layout)
        // The memo text is set even when empty, but its whole row is hidden in that case.
        memoView.visibility = if (TextUtils.isEmpty(inventoryRecordData.memo)) View.GONE else View.VISIBLE

        loadImageLayout()
    }

    private fun loadCoverImage() {
        val coverUrl = inventoryRecordData.cover

        // With no cover URL a bundled default cover is shown, using the alternate drawable in dark
        // mode, with the same centre crop and 4 dp rounded corners as the other paths.
        if (TextUtils.isEmpty(coverUrl)) {
            Glide.with(getContext())
                    .load(if (BkUtil.isDarkMode()) R.drawable.default_cover_alt else R.drawable.default_cover)
                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4.0f)))
                    .into(findViewById<ImageView>(R.id.cover))
            return
        }

        // A local file for the URL is preferred; only when none is found is the image fetched
        // through the OSS image service, sized to the cover view's layout params.
        val imageFile = ImageUtils.getImageFile(this, coverUrl)
        if (imageFile == null) {
            val layoutParams = findViewById<ImageView>(R.id.cover).layoutParams
            BkApp.ossImageService
                .loadImage(coverUrl!!, layoutParams.width, layoutParams.height, object : ImageLoadCallback {
                    override fun onSuccess(imageResult: GetObjectResult) {
                        // The object stream is read fully into bytes here, and the Glide call is
                        // posted to BkApp.mainHandler before it touches the view.
                        val imageByteArray = IOUtils.readStreamAsBytesArray(imageResult.objectContent)
                        BkApp.mainHandler.post {
                            setCoverImage(this@CommodityInventoryRecordDetailActivity, imageByteArray)
                        }
                    }

                    override fun onFailure() {
                        // A failed download leaves the cover view unchanged and only shows a
                        // toast.
                        showActivityToast("图片加载失败")
                    }
                })
        } else {
            Glide.with(this)
                    .load(imageFile)
                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4.0f)))
                    .into(findViewById<ImageView>(R.id.cover))
        }
    }

    /**
     * Takes the activity explicitly because it is called from inside the download callback; a
     * loading placeholder shows while Glide decodes the bytes.
     */
    private fun setCoverImage(activity: CommodityInventoryRecordDetailActivity, imageByteArray: ByteArray) {
        Glide.with(activity.getContext())
                .load(imageByteArray)
                .placeholder(R.drawable.commodity_cover_loading)
                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4.0f)))
                .into(activity.findViewById<ImageView>(R.id.cover))
    }

    private fun loadImageLayout() {
        val sameGroupId = inventoryRecordData.sameGroupId
        // Without a sameGroupId there is nothing to look up, so the image layout is hidden and no
        // query runs.
        if (sameGroupId == null || 0 == sameGroupId.length) {
            findViewById<ImageLayout>(R.id.image_layout).visibility = View.GONE
            return
        }

        // Images are looked up with the record's sameGroupId as their foreign id; the Single runs
        // with applySingleSchedulers, is bound to the activity's auto-dispose scope, and its list
        // goes to onLoadImages.
        BkDb.getInstance().imageDao()
                .getImageByForeignId(inventoryRecordData.sameGroupId!!)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ onLoadImages(it) }) { onLoadImagesError(it) }
    }

    private fun onLoadImages(images: List<Image>) {
        // An empty result also hides the layout, so it is only visible when at least one image
        // exists.
        if (images.isEmpty()) {
            findViewById<ImageLayout>(R.id.image_layout).visibility = View.GONE
        } else {
            findViewById<ImageLayout>(R.id.image_layout).visibility = View.VISIBLE
            val imageLayout = findViewById<ImageLayout>(R.id.image_layout)
            imageLayout.setImages(images)
        }
    }

    // Failures while loading the attached images are ignored.
    private fun onLoadImagesError(throwable: Throwable) {
    }

    /**
     * Only the positive button has a listener; the negative button just closes the dialog.
     */
    private fun showDeleteConfirmDialog() {
        AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定删除该条记录吗?")
                .setPositiveButton("删除") { dialogInterface, i -> onDeleteConfirmed(this, dialogInterface, i) }
                .setNegativeButton("取消", null)
                .show()
    }

    /**
     * deleteInventoryRecord only starts the request, so the dialog is dismissed before the server
     * answers.
     */
    private fun onDeleteConfirmed(activity: CommodityInventoryRecordDetailActivity, dialogInterface: DialogInterface, i: Int) {
        activity.deleteInventoryRecord()

        dialogInterface.dismiss()
    }

    private fun deleteInventoryRecord() {
        // Deletion goes through the server, so it is refused while offline, with a toast, before
        // any database work.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }

        // The full record is read from the local database by id; if it is not there the method
        // returns without feedback.
        val inventoryRecord = BkDb.getInstance().inventoryRecordDao()
                .queryForId(inventoryRecordData.inventoryRecordId)
            ?: return

        val inventoryRecordResult: InventoryRecordResult
        // For typeId "2" the request may carry a second record. Among records with the same
        // sameGroupId in the current group, the first match by the rule below is sent with this
        // one. Example: record A (this one, commodity c1) and record B (commodity c2), where c1
        // and c2 share a sameCommodityId, give a request of [A, B]; with no match only [A] is
        // sent.
        inventoryRecordResult = if (inventoryRecord.typeId == "2") {
            var sameGroupId = inventoryRecordData.sameGroupId
            // A null sameGroupId is replaced by an empty string before the lookup.
            if (sameGroupId == null) {
                sameGroupId = ""
            }

            var inventoryRecord1: InventoryRecord? = null
            val inventoryRecords = BkDb.getInstance().inventoryRecordDao()
                    .queryInventoryRecordBySameGroupId(BkApp.currGroupId(), sameGroupId).blockingGet()
            if (inventoryRecords.isNotEmpty()) {
                val commodityDao = BkDb.getInstance().commodityDao()

                for (tempInventoryRecord in inventoryRecords) {
                    // If no commodity is found, both sides of the checks below compare against
                    // null through TextUtils.equals.
                    val commodity = commodityDao.queryForId(BkApp.currGroupId(), tempInventoryRecord.commodityId)

                    if (TextUtils.equals(inventoryRecordData.sameCommodityId, commodity?.sameCommodityId)
                        && !TextUtils.equals(inventoryRecordData.commodityId, commodity?.commodityId)) {
                        // 必须是同一种商品，但不能是当前商品
                        inventoryRecord1 = tempInventoryRecord
                        break
                    }
                }
            }
            if (inventoryRecord1 != null) {
                InventoryRecordResult(mutableListOf(inventoryRecord, inventoryRecord1))
            } else {
                InventoryRecordResult(mutableListOf(inventoryRecord))
            }
        } else {
            InventoryRecordResult(mutableListOf(inventoryRecord))
        }

        // The local record queried above, not the server copy, is what gets passed on to
        // onDeleteSuccess.
        BkApp.apiService
            .deleteInventoryRecord(inventoryRecordResult)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ onDeleteSuccess(inventoryRecord, this, result = it) }) { onDeleteFailure(this, it) }
    }

    private fun onDeleteSuccess(inventoryRecord: InventoryRecord, activity: CommodityInventoryRecordDetailActivity,
                                result: ApiResult<InventoryRecordResult>) {
        // On an OK result the server's records are saved with update rather than being removed
        // locally, and the event carries the original local record.
        if (result.isResultOk) {
            BkDb.getInstance().inventoryRecordDao().update(result.data!!.inventoryRecords)

            BkApp.eventBus.post(InventoryRecordEvent(inventoryRecord))

            activity.finish()
        } else {
            // A non-OK result keeps the screen open and shows the server's desc.
            showActivityToast(result.desc)
        }
    }

    private fun onDeleteFailure(activity: CommodityInventoryRecordDetailActivity, throwable: Throwable) {
        // Any error from the request shows a generic toast and logs a fixed message.
        showActivityToast("删除失败")
        LogUtils.e("deleteInventoryRecord failed->")
    }

}
