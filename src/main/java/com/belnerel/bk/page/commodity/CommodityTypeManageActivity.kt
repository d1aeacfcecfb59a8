/*
 * Lets the user give a product type to commodities in one warehouse that have no type yet. On
 * create it loads those untyped commodities from the local database, sets each one's cover from
 * its first image, and shows them in a selectable list. Tapping rows adds or removes them in the
 * adapter's selection set, which turns the confirm button on or off. Confirming opens a reused
 * type picker, then a confirmation dialog; the chosen type is sent to the server, the returned
 * rows are written back locally, an event is posted and the list reloads. The picker can also open
 * a dialog that creates a new type through the server and then shows the picker again.
 */
package com.belnerel.bk.page.commodity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.dialog.CommodityTypePickerDialog
import app.event.CommodityEvent
import app.event.CommodityTypeEvent
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.CommodityTypeManageListAdapter
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText

class CommodityTypeManageActivity : BaseActivity() {
    private var adapter: CommodityTypeManageListAdapter? = null
    /**
     * Created on the first confirm and kept for the activity's lifetime, so the same dialog
     * instance and its listener are shown again on later confirms.
     */
    private var typeDialog: CommodityTypePickerDialog? = null

    companion object {
        private const val kPARAM_WAREHOUSE_ID = "PARAM_WAREHOUSE_ID"
        /**
         * Puts the warehouse id into the extra that loadUncategorizedCommodities reads back.
         */
        fun createIntent(wareHouseId: String): Intent {
            val intent = Intent(BkApp.appContext, CommodityTypeManageActivity::class.java)
            intent.putExtra(kPARAM_WAREHOUSE_ID, wareHouseId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_commodity_type_manage)
        initViews()
        // Runs after initViews because the load callback uses the adapter and the select_complete
        // view.
        loadUncategorizedCommodities()
    }

    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("产品类别管理")

        adapter = CommodityTypeManageListAdapter(R.layout.item_commodity_type_selection)
        findViewById<RecyclerView>(R.id.commodity_list).adapter = adapter
        adapter?.setEmptyView(R.layout.empty_data, findViewById<RecyclerView>(R.id.commodity_list))
        val emptyText = adapter?.emptyView?.findViewById<TextView>(R.id.content)
        emptyText?.text = "暂无未分类产品"
        // A tap toggles the row in the adapter's selection set and redraws only that row. For
        // example, selecting two rows and then deselecting one keeps the button enabled;
        // deselecting the last one disables it and turns it grey.
        adapter?.setOnItemClickListener { _, _, position ->
            val item: CommodityData = adapter?.getItem(position) ?: return@setOnItemClickListener
            val selectedItems = adapter?.selectedItems ?: return@setOnItemClickListener
            if (selectedItems.contains(item)) {
                selectedItems.remove(item)
            } else {
                selectedItems.add(item)
            }
            adapter?.notifyItemChanged(position)
            if (selectedItems.isEmpty()) {
                findViewById<TextView>(R.id.select_complete).isEnabled = false
                findViewById<TextView>(R.id.select_complete).setBackgroundColor(resources.getColor(R.color.setting))
            } else {
                findViewById<TextView>(R.id.select_complete).isEnabled = true
                findViewById<TextView>(R.id.select_complete).setBackgroundColor(resources.getColor(R.color.green))
            }
        }
        // Starts disabled to match the empty selection.
        findViewById<TextView>(R.id.select_complete).isEnabled = false
        findViewById<TextView>(R.id.select_complete).setBackgroundColor(resources.getColor(R.color.setting))
        findViewById<TextView>((R.id.select_complete)).setOnClickListener {
            val selectedItems = adapter?.selectedItems ?: return@setOnClickListener
            // Guards the click even when the button is enabled.
            if (selectedItems.isEmpty()) {
                showActivityToast("请选择产品")
                return@setOnClickListener
            }
            showTypePickerDialog(selectedItems)
        }
    }

    private fun loadUncategorizedCommodities() {
        val wareHouseId = intent.getStringExtra(kPARAM_WAREHOUSE_ID) ?: ""
        BkDb.instance.commodityDao().getWarehouseCommodityDataWithNoCommodityType(
            BkApp.currGroupId(), wareHouseId
        )
            .map {
                // Blocks once per commodity on the image query keyed by sameCommodityId. The first
                // image's name becomes the cover; commodities with no image keep their existing
                // cover.
                for (i in it) {
                    val coverImages = BkDb.instance.imageDao().getImageByForeignId(i.sameCommodityId).blockingGet()
                    if (!coverImages.isEmpty()) {
                        i.cover = coverImages[0].imageName
                    }
                }
                it
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // Replaces all rows with the fresh result and hides the confirm button when
                // nothing is left to classify, for example after every commodity has been typed.
                adapter?.clearItems()
                adapter?.setNewData(it)
                val pageIsEmpty = it.isEmpty()
                findViewById<TextView>(R.id.select_complete).isVisible = !pageIsEmpty
            }) {
                showActivityToast("读取失败")
                LogUtils.e("loadCommodityListData failed->", it)
            }
    }

    private fun setCommodityType(selectedItems: List<CommodityData>, commodityType: CommodityType) {
        // The list holds CommodityData, so the full Commodity rows are fetched by id before they
        // are changed and sent.
        val commodityIds = selectedItems.map { it.commodityId }
        val ob = BkDb.instance.commodityDao().queryCommodityByIds(ArrayList(commodityIds))
            .map {
                updateCommodityTypes(commodityType, it)
            }
        ob.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // True only when updateCommodityTypes got an ok result from the server.
                if (it) {
                    showActivityToast("分类成功")
                    loadUncategorizedCommodities()
                } else {
                    showActivityToast("分类失败")
                }
            }) {
                showActivityToast("分类失败")
                LogUtils.e("setCommodityType failed->", it)
            }
    }

    /**
     * Changes the type id on the passed rows in place, then blocks on the server call. Only an ok
     * result writes the server's returned list to the database and posts CommodityEvent. A null
     * data field throws here, and the exception reaches setCommodityType's error callback, which
     * shows the failure toast.
     */
    private fun updateCommodityTypes(commodityType: CommodityType, it: List<Commodity>): Boolean {
        it.forEach {
            it.commodityTypeId = commodityType.commodityTypeId
        }
        val result = BkApp.apiService.modifyCommodityList(it).blockingGet()
        if (result.isResultOk) {
            BkDb.instance.commodityDao().update(result.data!!)
            BkApp.eventBus.post(CommodityEvent())
            return true
        }
        return false
    }

    private fun showAddTypeDialog() {
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.dialog_commodity_type)
        dialog.findViewById<TextView>(R.id.title).text = "添加产品分类"
        val etCommodityType = dialog.findViewById<ClearEditText>(R.id.et_commodity_type)
        dialog.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.save).setOnClickListener {
            // Trimming makes a name of only spaces count as empty.
            val trim = etCommodityType.text.toString().trim()
            if (trim.isEmpty()) {
                showActivityToast("名字不能为空哦")
                return@setOnClickListener
            }
            // Each new type gets a fresh UUID and is tied to the current user and group.
            val item = CommodityType(
                UuidUtil.generateUuid(), trim, userId = BkApp.currUserId(),
                groupId = BkApp.currGroupId()
            )
            // Counts existing types in the current group with this name; any count above zero
            // stops the save and keeps the dialog open.
            val hasSameCommodityType = BkDb.instance.commodityTypeDao()
                .queryHasSameNameCommodityType(
                    item.commodityTypeId,
                    BkApp.currGroupId(), item.name
                )
            if (hasSameCommodityType > 0) {
                showActivityToast("产品类别已经存在，请勿重复添加")
                return@setOnClickListener
            }
            // The dialog closes right away; the result is reported later by toast.
            saveCommodityType(item)
            dialog.dismiss()
        }
        dialog.show()
        // The 200 ms delay lets the just-shown dialog take focus before the keyboard is requested.
        BkApp.mainHandler.postDelayed({
            KeyboardUtils.showSoftInput(etCommodityType)
        }, 200)
    }

    /**
     * 保存产品类别
     */
    private fun saveCommodityType(item: CommodityType) {
        // Without a connection nothing is sent, and the type is not stored locally either.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val delete = 0
        val ob = BkApp.apiService
            .modifyCommodityType(item)
            .map {
                // Only a type the server accepted is written to the local table, using the
                // server's returned copy.
                if (it.isResultOk) {
                    BkDb.instance.commodityTypeDao().addModifyDelete(it.data!!, delete)
                }
                it.isResultOk
            }
        ob.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                if (it) {
                    // Resets and shows the picker again so the newly added type can be chosen. The
                    // event carries the locally built item, not the server's copy.
                    typeDialog?.reset()
                    typeDialog?.show(supportFragmentManager, "MonthPickerDialog")
                    BkApp.eventBus.post(CommodityTypeEvent(item))
                    showActivityToast("添加成功")
                } else {
                    showActivityToast("添加失败")
                }
            }) {
                showActivityToast("添加失败")
                LogUtils.e("addModifyCommodityType failed->", it)
            }
    }

    /**
     * "确定" applies the type and closes the picker; "重新选择" shows the picker again so another type
     * can be chosen.
     */
    private fun showCheckAgainDialog(selectedItems: List<CommodityData>, type: CommodityType) {
        BkUtil.showConfirmDialog(
            this, "温馨提示", "确认将以上产品分到类别${type.name}下吗？",
            "确定", "重新选择", {
                setCommodityType(selectedItems, type)
                typeDialog?.dismiss()
            }, {
                typeDialog?.show(supportFragmentManager, "MonthPickerDialog")
            }
        )
    }

    /**
     * The listener is attached only when the dialog is first created, so it keeps the
     * selectedItems list passed on that first call.
     */
    private fun showTypePickerDialog(selectedItems: List<CommodityData>) {
        if (typeDialog == null) {
            typeDialog = CommodityTypePickerDialog().also {
                it.setOnSelectListener(object : CommodityTypePickerDialog.Listener {
                    override fun onAddType() {
                        showAddTypeDialog()
                    }

                    override fun onTypeSelected(commodityType: CommodityType) {
                        showCheckAgainDialog(selectedItems, commodityType)
                    }
                })
            }
        }
        // All show calls use the same fragment tag.
        typeDialog?.show(supportFragmentManager, "MonthPickerDialog")
    }
}
