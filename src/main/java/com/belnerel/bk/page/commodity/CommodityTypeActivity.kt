/*
 * Shows the current group's commodity types, returns a tapped type to the caller, and adds,
 * renames or deletes types through dialogs. loadTypes reads the list from the local database into
 * the shared adapter. Adds and renames go straight to the local DAO for visitors. Other users call
 * the API first and store the returned record locally with a status code; the list is then
 * reloaded and a CommodityTypeEvent is posted. Deletion checks the local product count before
 * calling the API, and every Rx chain is bound to autoDisposeScope.
 */
package com.belnerel.bk.page.commodity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import decoration.SpacingItemDecoration
import app.event.CommodityTypeEvent
import kotlinx.android.synthetic.main.activity_commodity_type.*
import com.blankj.utilcode.util.NetworkUtils

class CommodityTypeActivity : BaseActivity() {

    /**
     * initViews and loadTypes share this one adapter; each load replaces its whole data set.
     */
    private val adapter = CommodityTypeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_commodity_type)
        initViews()
        loadTypes()
    }

    private fun initViews() {
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("产品类别")
        ToolbarHelper.showRightText("添加")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                // A null type puts the edit dialog in add mode.
                showEditDialog(null)
            }

        })
        commodity_type_list.adapter = adapter
        val spacingItemDecoration = SpacingItemDecoration()
        spacingItemDecoration.setDefaults()
        spacingItemDecoration.setMargin(SizeUtils.dp2px(16F), 0, 0, 0)
        commodity_type_list.addItemDecoration(spacingItemDecoration)
        // setEmptyView must run before getEmptyView on the next line; the view appears whenever
        // the list holds no items.
        adapter.setEmptyView(R.layout.layout_commodity_type_empty, commodity_type_list)
        adapter.getEmptyView().findViewById<TextView>(R.id.empty_text).setText("暂无产品类别")

        // If no item sits at the tapped position, nothing happens; otherwise the type is returned
        // under "PARAM_COMMODITY_TYPE" with RESULT_OK.
        adapter.setOnItemClickListener { adapter, view, position ->
            val type = this.adapter.getItem(position) ?: return@setOnItemClickListener
            val intent = Intent()
            intent.putExtra("PARAM_COMMODITY_TYPE", type)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        adapter.setOnItemLongClickListener { adapter, view, position ->
            val type = this.adapter.getItem(position) ?: return@setOnItemLongClickListener false
            showActionDialog(type)
            // Returning true consumes the long press so it does not also count as a tap.
            true
        }
    }

    private fun loadTypes() {
        // On failure the adapter keeps whatever it showed before.
        BkDb.instance.commodityTypeDao().queryAllCommodityTypes(BkApp.currGroupId()).applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    adapter.setNewData(it)
                }, {
                    showActivityToast("读取失败")
                    LogUtils.e("queryAllCommodityTypes failed->", it)
                })
    }

    private fun showEditDialog(type: CommodityType?) {
        val add = type == null

        val dialog = BkUtil.createDialog(this, layoutId = R.layout.dialog_commodity_type)
        val title = dialog.findViewById<TextView>(R.id.title)
        val etType = dialog.findViewById<ClearEditText>(R.id.et_commodity_type)
        if (!add) {
            title.setText("修改产品分类")
            etType.setText(type!!.name)
            // Puts the cursor after the existing name.
            etType.setSelection(etType.length())
        } else {
            title.setText("添加产品分类")
        }
        dialog.findViewById<TextView>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.save).setOnClickListener {
            // Trimming makes a name of only spaces count as empty, so "  " is rejected.
            val typeName = etType.text.toString().trim()
            if (typeName.isEmpty()) {
                showActivityToast("名字不能为空哦")
                return@setOnClickListener
            }

            var backupType: CommodityType? = null
            if (add) {
                backupType = CommodityType(UuidUtil.generateUuid(), typeName,
                        userId = BkApp.currUserId(), groupId = BkApp.currGroupId())
            } else {
                // A rename changes the adapter's own object before the save is confirmed, so the
                // row can show the new name early. The duplicate, offline and failure paths
                // therefore reload the list to bring back the stored name.
                backupType = type!!
                backupType.name = typeName
            }

            // This check runs synchronously, outside any Rx chain; any count above zero blocks the
            // save.
            val hasSameName = BkDb.instance.commodityTypeDao().queryHasSameNameCommodityType(backupType.commodityTypeId,
                    BkApp.currGroupId(), backupType.name) > 0
            if (hasSameName) {
                showActivityToast("产品类别已经存在，请勿重复添加")
                if (!add) loadTypes()
                return@setOnClickListener
            }

            // Visitors can only reach this dialog in add mode, because showActionDialog sends them
            // to login before a rename. Their types are written only to the local database.
            if (BkApp.currUser.userIsVisitor()) {
                saveVisitorCommodityType(backupType)
            } else {
                saveCommodityType(backupType, add)
            }
            // The dialog closes as soon as the save starts. A network or server failure shows a
            // toast and reloads the list, and the typed name is not kept.
            dialog.dismiss()
        }
        dialog.show()

        // Waits 200 ms after show() before raising the keyboard on the name field.
        BkApp.mainHandler.postDelayed({ KeyboardUtils.showSoftInput(etType) }, 200)
    }

    private fun showActionDialog(type: CommodityType) {
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.dialog_unit_action)
        // Both actions close the menu first; visitors are sent to the login dialog instead.
        dialog.findViewById<TextView>(R.id.modify_commodity_type).setOnClickListener {
            dialog.dismiss()
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(this)
                return@setOnClickListener
            }
            showEditDialog(type)
        }
        dialog.findViewById<TextView>(R.id.delete_commodity_type).setOnClickListener {
            dialog.dismiss()
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(this)
                return@setOnClickListener
            }
            deleteCommodityType(type)
        }
        dialog.show()
    }

    private fun saveVisitorCommodityType(type: CommodityType) {
        BkDb.instance.commodityTypeDao().addVisitorUserCommodityType(type).applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    loadTypes()
                    showActivityToast("添加成功")
                    BkApp.eventBus.post(CommodityTypeEvent(type))
                }, {
                    showActivityToast("添加失败")
                    LogUtils.e("addVisitorUserCommodityUnit failed->", it)
                })
    }

    private fun saveCommodityType(type: CommodityType, addType: Boolean) {
        // When offline nothing is sent, and the reload undoes any in-memory rename.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            loadTypes()
            return
        }

        val apiService = if (addType) {
            BkApp.apiService.addCommodityType(type)
        } else {
            BkApp.apiService.modifyCommodityType(type)
        }
        // On success the server's returned record, not the local object, is stored with status 0
        // for an add or 1 for a rename. A non-ok result throws, and so does missing data through
        // !!, so both end in the error branch.
        apiService.map { result ->
                    if (result.isResultOk) {
                        val backupType = result.data!!
                        // status 0: added, 1: modified
                        BkDb.instance.commodityTypeDao().addModifyDelete(backupType,
                                if (addType) 0 else 1)
                    } else {
                        throw IllegalStateException("result not ok")
                    }
                }.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    loadTypes()
                    // The event carries the local object, not the record the server returned.
                    BkApp.eventBus.post(CommodityTypeEvent(type))
                    showActivityToast(if (addType) "添加成功" else "修改成功")
                }, {
                    showActivityToast(if (addType) "添加失败" else "修改失败")
                    loadTypes()
                    LogUtils.e("addModifyCommodityType failed->", it)
                })
    }

    private fun deleteCommodityType(type: CommodityType) {
        // If the count is above zero, the chain emits false and the subscriber does nothing
        // further. Otherwise the server delete runs.
        BkDb.instance.commodityDao().getCommodityCountInCommodityType(type.commodityTypeId)
                        .map {
                            if (it > 0) {
                                showActivityToast("产品类别下有产品，不可删除")
                                return@map false
                            }

                            // blockingGet waits for the server inside this map. A failed or non-ok
                            // response throws and reaches the error branch.
                            val result = BkApp.apiService.deleteCommodityType(type).blockingGet()
                            if (result.isResultOk) {
                                val backupType = result.data!!
                                // status 2: deleted
                                BkDb.instance.commodityTypeDao().addModifyDelete(backupType, 2)
                                return@map true
                            } else {
                                throw IllegalStateException("result not ok")
                            }
                        }.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    // false means deletion was refused because the type still holds products; the
                    // toast for that was already shown.
                    if (it) {
                        loadTypes()
                        showActivityToast("删除成功")
                    }
                }, {
                    showActivityToast("删除失败")
                    LogUtils.e("deleteCommodityUnit failed->", it)
                })
    }

    companion object

}
