/*
 * Shows one grouped stock record passed in by intent and lets non-visitor users edit or delete it.
 * onCreate reads the parcel, sets up the toolbar, binds the views, then listens on the app event
 * bus. An InventoryRecordEvent reloads the group from the local database by sameGroupId, rewrites
 * the held list data and rebinds. Edit and delete are both reached from the toolbar's right action
 * through a menu dialog. Delete also needs a confirm dialog, calls the server, writes the returned
 * records to the database, posts InventoryRecordEvent and closes. Several paths read the first
 * entry of inventoryRecordDatas and stop early when its sameGroupId is null.
 */
package com.belnerel.bk.page.commodity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.event.InventoryRecordEvent
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.db.InventoryRecordListData
import com.belnerel.bk.bean.net.InventoryRecordResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ImageLayout
import com.belnerel.bk.view.InventoryRecordLayout

class InventoryRecordDetailActivity : BaseActivity() {

    /**
     * Every view renders from this object; it is read once from the intent, and reloadRecordData
     * later overwrites its header fields and entry list.
     */
    private lateinit var inventoryRecordListData: InventoryRecordListData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_record_detail)

        // Must run before initToolbar and bindRecordViews, since both read the lateinit field.
        readIntentData(intent)
        initToolbar()
        bindRecordViews()
        subscribeEvents()
    }

    private fun subscribeEvents() {
        // The subscription is bound to autoDisposeScope so it ends with the activity; events of
        // any other type fall through the when and are ignored.
        BkApp.eventBus
                .observeEvents()
                .`as`(autoDisposeScope())
                .subscribe {
                    when (it) {
                        is InventoryRecordEvent -> {
                            reloadRecordData()
                        }
                    }
                }
    }

    private fun editRecord() {
        // The first entry stands for the whole group: its typeId decides the transfer check and
        // its sameGroupId selects the rows to edit.
        val t = inventoryRecordListData.inventoryRecordDatas[0]
        // typeId "2" is a transfer record; op type 2 marks a deleted entry
        if ("2" == t.typeId) {
            // Example: a transfer whose entries have op types 0, 2, 0 sets modified to true, shows
            // the "cannot modify" toast and never opens the editor.
            var modified = false
            inventoryRecordListData.inventoryRecordDatas.forEach {
                if (it.inventoryRecordOpType == 2) {
                    modified = true
                }
            }
            if (modified) {
                showActivityToast("该调拨记录存在已被删除的数据，不支持修改")
                return
            }
        }
        // A group without a sameGroupId does nothing, with no message.
        val sameGroupId = t.sameGroupId ?: return

        BkDb
                .instance
                .inventoryRecordDao()
                .queryInventoryRecordDataBySameGroupId(BkApp.currGroupId(), sameGroupId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    // The query result is copied into an ArrayList sized to it before the modify
                    // intent is built.
                    val datas = ArrayList<InventoryRecordData>(it.size)
                    datas.addAll(it)
                    startActivity(InventoryRecordAddActivity.createModifyIntent(datas))
                }, { LogUtils.e("queryInventoryRecordBySameGroupId failed->", it) })
    }

    private fun deleteRecords() {
        // Deleting needs the server, so the offline check comes before any database work.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }

        val sameGroupId = inventoryRecordListData.inventoryRecordDatas[0].sameGroupId ?: return
        BkDb
                .instance
                .inventoryRecordDao()
                .queryInventoryRecordBySameGroupId(BkApp.currGroupId(), sameGroupId)
                .map {
                    // The group's rows are sent as one request; blockingGet waits for the reply
                    // inside map, so the Single emits only after the server call ends.
                    val param = InventoryRecordResult(it.toMutableList())
                    val result = BkApp.apiService.deleteInventoryRecord(param)
                            .blockingGet() as ApiResult<InventoryRecordResult>
                    if (result.isResultOk) {
                        val dao = BkDb.instance.inventoryRecordDao()
                        // On success the records the server returns are written back with update,
                        // then the activity finishes.
                        dao.update(result.data!!.inventoryRecords)
                        finish()

                        // The Boolean tells the subscriber whether to show the success toast and
                        // post the event; on failure the server's desc has already been shown.
                        return@map true
                    } else {
                        showActivityToast(result.desc)
                        return@map false
                    }
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    if (it) {
                        showActivityToast("删除成功")
                        // Posting the event lets any screen listening on the bus reload, since
                        // this one is closing.
                        BkApp.eventBus.post(InventoryRecordEvent())
                    }
                }, { LogUtils.e("queryInventoryRecordBySameGroupId failed->", it) })
    }

    private fun readIntentData(intent: Intent) {
        // If the extra is missing, an empty InventoryRecordListData is used; the key must match
        // the one in newIntent.
        inventoryRecordListData = intent.getParcelableExtra("PARAM_INVENTORY_RECORD_LIST_DATA")
                ?: InventoryRecordListData()
    }

    @SuppressLint("SetTextI18n")
    private fun bindRecordViews() {
        val name: TextView = findViewById(R.id.name)
        // typeId "2" gives the transfer label; otherwise type 0 means outbound and any other value
        // means inbound.
        val type = if ("2" == inventoryRecordListData.typeId) {
            "调拨"
        } else {
            if (inventoryRecordListData.type == 0) "出库" else "入库"
        }
        name.text = type

        val time: TextView = findViewById(R.id.time)
        time.text = "时间：${inventoryRecordListData.date}"

        val memo: TextView = findViewById(R.id.memo)
        // A null or empty memo shows "-".
        memo.text = if (inventoryRecordListData.memo.isNullOrEmpty()) "-" else inventoryRecordListData.memo

        val inventoryRecordList: InventoryRecordLayout = findViewById(R.id.inventory_record_list)
        inventoryRecordList.setRecords(inventoryRecordListData.inventoryRecordDatas)

        // This also runs after each reload, so images are queried again every time the views are
        // rebound.
        loadImages()
    }

    private fun loadImages() {
        val t = inventoryRecordListData.inventoryRecordDatas[0]
        val sameGroupId = t.sameGroupId ?: return

        // Images are looked up with the group's sameGroupId as their foreign id.
        BkDb
                .instance
                .imageDao()
                .getImageByForeignId(sameGroupId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    val images: ImageLayout = findViewById(R.id.image_layout)
                    images.setImages(it, 125f)
                }, { LogUtils.e("initImage fialed->", it) })
    }

    private fun initToolbar() {
        val viewGroup: RelativeLayout = findViewById(R.id.toolbar)
        setupToolbar(viewGroup)

        ToolbarHelper.setTitleText("详情")
        ToolbarHelper.showRightText("编辑")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                // Visitors get the login dialog instead of the edit/delete menu.
                if (!BkApp.currUser.userIsVisitor()) {
                    showActionMenu()
                } else {
                    BkUtil.showVisitorLoginDialog(this@InventoryRecordDetailActivity)
                }
            }
        })

        val tradeId = inventoryRecordListData.inventoryRecordDatas[0].tradeId
        // The right action shows only when the first entry's tradeId is null or empty, so
        // trade-linked records offer no edit or delete here.
        if (TextUtils.isEmpty(tradeId)) {
            ToolbarHelper.setRightVisible(true)
        } else {
            ToolbarHelper.setRightVisible(false)
        }
    }

    private fun reloadRecordData() {
        val sameGroupId = inventoryRecordListData.inventoryRecordDatas[0].sameGroupId ?: return

        BkDb
                .instance
                .inventoryRecordDao()
                .queryInventoryRecordDataBySameGroupId(BkApp.currGroupId(), sameGroupId)
                .map {
                    // Each entry with a sameCommodityId takes the name of the first image stored
                    // for that commodity as its cover; entries with no image keep their current
                    // cover.
                    it.forEach {
                        if (it.sameCommodityId != null) {
                            val images = BkDb.instance
                                    .imageDao()
                                    .getImageByForeignId(it.sameCommodityId!!)
                                    .blockingGet() as List<Image>
                            if (images.isNotEmpty()) {
                                it.cover = images[0].imageName
                            }
                        }
                    }

                    return@map it
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    // Header fields come from the first reloaded row; typeId is not refreshed
                    // here.
                    val first = it[0]
                    inventoryRecordListData.type = first.type
                    inventoryRecordListData.date = first.date
                    inventoryRecordListData.memo = first.memo
                    inventoryRecordListData.inventoryRecordDatas = it.toMutableList()
                    bindRecordViews()
                }, { LogUtils.e("queryInventoryRecordBySameGroupId failed->", it) })
    }

    private fun showDeleteConfirm() {
        val builder = AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定删除该条记录吗?")
                .setPositiveButton("删除") { dialog, _ ->
                    dialog.dismiss()
                    // The dialog closes first, and the network check and delete follow.
                    deleteRecords()
                }
                .setNegativeButton("取消", null)
        builder.show()
    }

    private fun showActionMenu() {
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.action_commodity_detail)

        dialog.findViewById<View>(R.id.edit).setOnClickListener {
            // The menu is dismissed after the chosen action has started.
            editRecord()
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.delete).setOnClickListener {
            showDeleteConfirm()
            dialog.dismiss()
        }

        dialog.show()
    }

    companion object {
        fun newIntent(inventoryRecordListData: InventoryRecordListData): Intent {
            // The intent is built from the application context and carries the list data under the
            // key readIntentData reads.
            val intent = Intent(BkApp.appContext, InventoryRecordDetailActivity::class.java)
            intent.putExtra("PARAM_INVENTORY_RECORD_LIST_DATA", inventoryRecordListData)
            return intent
        }
    }
}
