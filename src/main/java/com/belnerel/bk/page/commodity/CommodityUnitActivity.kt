/*
 * Lets the user pick, add, rename and delete commodity units for the current group, and hands the
 * picked unit back to the screen that opened it. On creation it reads the units from the local
 * database. If the group has no default units yet, it first asks the server to generate them and
 * stores them locally. Additions and renames go through a name dialog that rejects duplicates.
 * Visitors write only to the local database, while other users submit to the server and then
 * mirror the returned unit locally before reloading the list.
 */
package com.belnerel.bk.page.commodity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.CommodityUnit
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import decoration.SpacingItemDecoration
import com.blankj.utilcode.util.NetworkUtils

class CommodityUnitActivity : BaseActivity() {

    /**
     * Single adapter for the list; loadUnits replaces its whole data set after every read or
     * write.
     */
    private val adapter: CommodityUnitAdapter = CommodityUnitAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_commodity_unit)
        initViews()
        loadUnits()
    }

    private fun initViews() {
        val toolbar: RelativeLayout = findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("单位")
        ToolbarHelper.showRightText("添加")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                showUnitDialog(null)
            }
        })

        findViewById<RecyclerView>(R.id.unit_list).adapter = adapter
        var decoration: SpacingItemDecoration = SpacingItemDecoration();
        decoration.setDefaults();
        decoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0);
        findViewById<RecyclerView>(R.id.unit_list).addItemDecoration(decoration);
        // Tapping a row puts the unit under "PARAM_UNIT" with RESULT_OK and closes the screen; a
        // position with no item is ignored.
        adapter.setOnItemClickListener { _, _, position ->
            val unit: CommodityUnit = adapter.getItem(position) ?: return@setOnItemClickListener
            val intent: Intent = Intent()
            intent.putExtra("PARAM_UNIT", unit)
            setResult(RESULT_OK, intent)
            finish()
        }
        adapter.setOnItemLongClickListener { adapter, view, position ->
            val unit: CommodityUnit = this.adapter.getItem(position) ?: return@setOnItemLongClickListener false
            showModifyDeleteDialog(unit)
            // Returning true consumes the long press so it is not also handled as a click.
            return@setOnItemLongClickListener true
        }
    }

    private fun loadUnits() {
        // This count is read synchronously on the calling thread, unlike the Single-based reads
        // that follow.
        val checkDefUnit: Int = BkDb.getInstance().commodityUnitDao().checkDefUnit(BkApp.currGroupId())
        if (checkDefUnit > 0) {
            BkDb.getInstance().commodityUnitDao()
                .queryAllCommodityUnits(BkApp.currGroupId()).applySingleSchedulers()
                .`as`(autoDisposeScope()).subscribe({ units ->
                    adapter.setNewData(units)
                }, { t ->
                    showActivityToast("读取失败")
                    LogUtils.e("queryAllCommodityUnits failed->", t)
                })
        } else {
            // No default units yet: the server generates them for this group and user.
            BkApp.apiService.generateDefCommodityUnit(BkApp.currGroupId(), BkApp.currUserId())
                .map<OptionalValue<List<CommodityUnit>>> { t ->
                    if (t.isResultOk) {
                        // Stored locally before they are shown, so the next loadUnits finds a
                        // nonzero count and reads from the database instead of calling the server
                        // again.
                        BkDb.getInstance().commodityUnitDao().insert(t.data!!)
                        return@map OptionalValue.of(t.data)
                    } else {
                        // A rejected result falls through to an empty value, which leaves the list
                        // unchanged.
                        showActivityToast(t.desc)
                    }
                    // An empty OptionalValue stands for "nothing to show", because the map step
                    // cannot emit null.
                    OptionalValue.empty()
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ t ->
                    if (t.isPresent) {
                        // Only a present value replaces the list contents.
                        adapter.setNewData(t.get())
                    }
                }, { t ->
                    showActivityToast("读取失败")
                    LogUtils.e("queryAllCommodityUnits failed->", t)
                })
        }
    }

    private fun showUnitDialog(commodityUnit: CommodityUnit?) {
        // A null argument means a new unit is being added; a non-null one is renamed in place.
        val isModify: Boolean = (commodityUnit != null)
        val sheetDialog: Dialog = BkUtil.createDialog(this, layoutId = R.layout.dialog_add_unit)
        val mEtUnit: ClearEditText = sheetDialog.findViewById(R.id.et_unit)
        if (commodityUnit !=null) {
            mEtUnit.setText(commodityUnit.name)
            // Puts the cursor after the existing name.
            mEtUnit.setSelection(mEtUnit.length())
        }
        sheetDialog.findViewById<TextView>(R.id.cancel).setOnClickListener {
            sheetDialog.dismiss()
        }
        sheetDialog.findViewById<TextView>(R.id.save).setOnClickListener {
            // Trimmed, so a name made only of spaces counts as empty.
            val unitName: String = mEtUnit.getText().toString().trim()
            if (unitName.isEmpty()) {
                showActivityToast("名字不能为空哦")
                return@setOnClickListener
            }
            var unit: CommodityUnit
            if (isModify) {
                // Mutates the same object the adapter holds, so the list can show the new name
                // before it is saved. This is why the failure paths call loadUnits when renaming:
                // the reload restores the stored name.
                unit = commodityUnit!!
                unit.name = unitName
            } else {
                val unitId: String = UuidUtil.generateUuid()
                unit = CommodityUnit(unitId, unitName, userId = BkApp.currUserId(), groupId = BkApp.currGroupId())
            }
            // Passes the unit's own id along with the trimmed name to the duplicate-name query for
            // the current group.
            val unitCount: Int = BkDb.getInstance().commodityUnitDao().queryHasSameNameUnit(BkApp.currGroupId(), unit.commodityUnitId, unit.name)
            if (unitCount > 0) {
                showActivityToast("单位已经存在，请勿重复添加")
                // Reloads so that a rejected rename does not stay visible in the list.
                if (isModify) loadUnits()
                return@setOnClickListener
            }
            if (BkApp.currUser.userIsVisitor()) {
                addVisitorUnit(unit)
            } else {
                submitUnit(unit, isModify)
            }
            // Closes the dialog right after starting the save; the outcome is reported later by a
            // toast.
            sheetDialog.dismiss()
        }
        sheetDialog.show()
        // The 200 ms delay gives the dialog time to appear before the keyboard is requested for
        // its field.
        BkApp.mainHandler.postDelayed(Runnable {
            KeyboardUtils.showSoftInput(mEtUnit)
        }, 200L)
    }

    /**
     * Visitor units are written only to the local database and then reloaded.
     */
    private fun addVisitorUnit(unit: CommodityUnit) {
        BkDb.getInstance().commodityUnitDao()
            .addVisitorUserCommodityUnit(unit).applySingleSchedulers()
            .`as`(autoDisposeScope()).subscribe({
                loadUnits()
                showActivityToast("添加成功")
            }, { t ->
                showActivityToast("添加失败")
                LogUtils.e("addVisitorUserCommodityUnit failed->", t)
            })
    }

    private fun submitUnit(unit: CommodityUnit, isModify: Boolean) {
        // Checks for a network connection before any request; when renaming, the reload undoes the
        // in-memory name change.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            if (isModify) loadUnits()
            return
        }
        // Chooses the add or the modify endpoint; both results are handled the same way below.
        val modifyUnitObservable = if (!isModify) {
            BkApp.apiService.addCommodityUnit(unit)
        } else {
            BkApp.apiService.modifyCommodityUnit(unit)
        }
        modifyUnitObservable.applySingleSchedulers()
            .`as`(autoDisposeScope()).subscribe({ t ->
                if (t.isResultOk) {
                    // 本地库存顺便赋值（0 新增，1 修改，2 删除）
                    BkDb.getInstance().commodityUnitDao()
                        .addModifyDelete(
                            t.data!!,
                            if (isModify) 1 else 0
                        )
                    // Reloads from the database after the local write, so the list shows the unit
                    // as the server returned it.
                    loadUnits()
                    showActivityToast(
                        if (isModify) "修改成功" else "添加成功"
                    )
                } else {
                    showActivityToast(t.desc)
                    // The server rejected the change; its description is shown and a rename is
                    // rolled back by reloading.
                    if (isModify) loadUnits()
                }
            }, { t ->
                showActivityToast(
                    if (isModify) "修改失败" else "添加失败"
                )
                if (isModify) loadUnits()
                LogUtils.e("addModifyCommodityUnit failed->", t)
            })
    }

    /**
     * Both choices close the menu first; visitors get a login prompt instead of editing or
     * deleting.
     */
    private fun showModifyDeleteDialog(commodityUnit: CommodityUnit) {
        val sheetDialog = BkUtil.createDialog(this, layoutId = R.layout.dialog_modify_delete_unit)
        sheetDialog.findViewById<TextView>(R.id.modify_unit).setOnClickListener {
            sheetDialog.dismiss()
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(this)
                return@setOnClickListener
            }
            showUnitDialog(commodityUnit)
        }
        sheetDialog.findViewById<TextView>(R.id.delete_unit).setOnClickListener {
            sheetDialog.dismiss()
            if (BkApp.currUser.userIsVisitor()) {
                BkUtil.showVisitorLoginDialog(this)
                return@setOnClickListener
            }
            deleteUnit(commodityUnit)
        }
        sheetDialog.show()
    }

    private fun deleteUnit(commodityUnit: CommodityUnit) {
        // The server is asked first, and the local copy is changed only after it succeeds.
        BkApp.apiService.deleteCommodityUnit(commodityUnit).applySingleSchedulers()
            .`as`(autoDisposeScope()).subscribe({ t ->
                if (t.isResultOk) {
                    // 本地库存顺便赋值
                    BkDb.getInstance().commodityUnitDao()
                        .addModifyDelete(
                            t.data!!,
                            2
                        )
                    loadUnits()
                    showActivityToast(
                        "删除成功"
                    )
                }
            }, { t ->
                showActivityToast(
                    "删除失败"
                )
                LogUtils.e("deleteCommodityUnit failed->", t)
            })
    }
}
