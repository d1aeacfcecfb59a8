/*
 * Edits a warehouse name, either creating a new warehouse or changing an existing one passed in
 * the intent. onCreate reads the mode from the intent and sets up the toolbar. It then fills the
 * form from the passed warehouse, or builds a fresh one with a new UUID and the current user and
 * group ids. Saving checks the name and sends the warehouse to the server. On success it stores
 * the returned copy in the local database, posts a WarehouseEvent and closes the screen.
 */
package com.belnerel.bk.page.commodity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import app.event.WarehouseEvent
import kotlinx.android.synthetic.main.a_warehouse.name as etName
import kotlinx.android.synthetic.main.a_warehouse.toolbar
import com.blankj.utilcode.util.NetworkUtils

class WarehouseActivity : BaseActivity() {

    /**
     * Set once in readIntent. It decides the title, the API call, whether the local row is
     * inserted or updated, and the toast texts.
     */
    private var isModify: Boolean = false
    /**
     * Assigned by readIntent in modify mode, or by initNewWarehouse otherwise. Reading it before
     * onCreate has done either throws.
     */
    private lateinit var warehouse: Warehouse

    companion object {
        fun createAddIntent(): Intent {
            val stockIntent = Intent(BkApp.appContext, WarehouseActivity::class.java)
            // The extra keys used here must match those read in readIntent.
            stockIntent.putExtra("PARAM_IS_MODIFY", false)
            return stockIntent
        }

        fun createModifyIntent(warehouse: Warehouse): Intent {
            val stockIntent = Intent(BkApp.appContext, WarehouseActivity::class.java)
            stockIntent.putExtra("PARAM_IS_MODIFY", true)
            stockIntent.putExtra("PARAM_WAREHOUSE", warehouse)
            return stockIntent
        }
    }

    private fun save() {
        val name = etName.text.toString().trim()
        // Whitespace-only names are rejected too, because the text is trimmed first.
        if (TextUtils.isEmpty(name)) {
            showActivityToast("名称不能为空哦")
            return
        }
        // The name is written to the warehouse before the visitor and network checks, so it stays
        // on the object even if those checks stop the save.
        this.warehouse.name = name
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
            return
        }
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }

        val observable = if (isModify) {
            BkApp.apiService.modifyWarehouse(warehouse)
        } else {
            BkApp.apiService.addWarehouse(warehouse)
        }
        observable.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ result -> onSaveResult(result) }, { e -> onSaveError(e) })
    }

    private fun onSaveResult(result: ApiResult<Warehouse>) {
        if (result.isResultOk) {
            if (isModify) {
                BkDb.instance.warehouseDao()
                        .update(result.data!!)
            } else {
                BkDb.instance.warehouseDao()
                        .insert(result.data!!)
            }
            showActivityToast(if (isModify) "修改成功" else "添加成功")
            BkApp.eventBus.post(WarehouseEvent(result.data))
            finish()
        } else {
            showActivityToast(result.desc)
        }
    }

    private fun onSaveError(e: Throwable) {
        showActivityToast(if (isModify) "修改失败" else "添加失败")
        LogUtils.e("save warehouse failed->", e)
    }

    private fun readIntent(intent: Intent) {
        isModify = intent.getBooleanExtra("PARAM_IS_MODIFY", false)
        if (isModify) {
            // A missing extra falls back to a default Warehouse, so warehouse is always
            // initialized in modify mode.
            warehouse = intent.getParcelableExtra("PARAM_WAREHOUSE") ?: Warehouse()
        }
    }

    private fun initNewWarehouse() {
        val uuid = UuidUtil.generateUuid()
        warehouse = Warehouse(uuid, userId = BkApp.currUserId(), groupId = BkApp.currGroupId())
    }

    private fun fillForm() {
        etName.setText(warehouse.name)
        etName.setSelection(etName.length())
    }

    private fun initViews() {
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText(
                if (isModify) {
                    "修改仓库"
                } else {
                    "添加仓库"
                })
        ToolbarHelper.showRightText("保存")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                save()
            }
        })
        etName.requestFocus()
        BkApp.mainHandler.postDelayed({ showKeyboard() }, 200)
    }

    private fun showKeyboard() {
        KeyboardUtils.showSoftInput(etName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_warehouse)
        val intent = intent
        readIntent(intent)
        initViews()
        // readIntent must run first, because initViews sets the title from isModify and this
        // branch initializes warehouse.
        if (isModify) {
            fillForm()
        } else {
            initNewWarehouse()
        }
    }
}
