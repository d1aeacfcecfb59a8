/*
 * Runs local-data checks on the IntentService worker thread. When the local database has no
 * default account, warehouse or member row for the current group, it asks the server to create
 * one. Each request's callback stores the returned rows locally, or shows the server's message
 * when the result is not OK. Network errors are only logged. Callers start the service through the
 * companion launcher methods, which set the action that onHandleIntent dispatches on.
 */
package com.belnerel.bk

import android.annotation.SuppressLint
import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.net.ApiResult

class BkService(name: String = "BkService") : IntentService(name) {
    /**
     * 服务检查并产生默认的账户
     * 这个接口错误也不上传
     */
    @SuppressLint("CheckResult")
    private fun checkDefAccount() {
        val dao = BkDb.getInstance().accountDao()
        // Account ID "1" is treated as the default account; the request is sent only when that row
        // is absent for the current group.
        if (dao.getAccountById(BkApp.currGroupId(), "1") == null) {
            // 产生默认账户
            BkApp.apiService.generateDefAccount(BkApp.currGroupId(), BkApp.currUserId())
                    .subscribe( { result -> onDefAccountResult(result) }, {throwable -> onDefAccountError(throwable)})
        }
    }

    /**
     * 服务检查并在数据中心产生群成员
     * 这个接口错误也不上传
     */
    @SuppressLint("CheckResult")
    private fun checkGroupMemberNew() {
        val dao = BkDb.getInstance().groupMemberNewDao()
        val currGroupMembersIgnoreDelete = dao.getCurrGroupMembersIgnoreDelete(BkApp.currGroupId())

        // Deleted members are included in the check, so a group whose only members are deleted
        // still counts as having members and sends no request.
        if (currGroupMembersIgnoreDelete == null || currGroupMembersIgnoreDelete.isEmpty()) {
            // 产生群成员
            BkApp.apiService.generateDefGroupMemberNew(BkApp.currGroupId(), BkApp.currUserId(), BkApp.currUser.nickname ?: "", BkApp.currUser.icon ?: "")
                    .subscribe( { result -> onGroupMemberNewResult(result) }, {throwable -> onGroupMemberNewError(throwable)})
        }
    }

    /**
     * 服务检查并在数据中心产生默认的仓库
     * 这个接口错误也不上传
     */
    @SuppressLint("CheckResult")
    private fun checkDefWarehouse() {
        val dao = BkDb.getInstance().warehouseDao()
        val warehouses = dao.getAllWarehousesIgnoreDelete(BkApp.currGroupId())

        if (warehouses == null || warehouses.isEmpty()) {
            // 产生默认仓库
            BkApp.apiService.generateDefWarehouse(BkApp.currGroupId(), BkApp.currUserId())
                    .subscribe( { result -> onDefWarehouseResult(result) }, {throwable -> onDefWarehouseError(throwable)})
        }
    }

    /**
     * One ACTION_CHECK_DEF_ACCOUNT intent runs both the account check and the warehouse check, in
     * that order. ACTION_CHECK_GROUP_MEMBER_NEW runs only the member check. A null intent or an
     * unknown action matches no branch and does nothing.
     */
    override fun onHandleIntent(intent: Intent?) {
        when(intent?.action) {
            ACTION_CHECK_DEF_ACCOUNT -> checkDefAccount()
        }
        when(intent?.action) {
            ACTION_CHECK_DEF_ACCOUNT -> checkDefWarehouse()
        }
        when (intent?.action) {
            ACTION_CHECK_GROUP_MEMBER_NEW -> checkGroupMemberNew()
        }
    }

    companion object BkServiceLauncher {
        private const val ACTION_CHECK_DEF_ACCOUNT = "ACTION_CHECK_DEF_ACCOUNT"
        private const val ACTION_CHECK_GROUP_MEMBER_NEW = "ACTION_CHECK_GROUP_MEMBER_NEW"
        fun startCheckDefAccount(context: Context) {
            val intent = Intent(context, BkService::class.java)
            intent.action = ACTION_CHECK_DEF_ACCOUNT
            context.startService(intent)
        }

        fun startCheckGroupMemberNew(context: Context) {
            val intent = Intent(context, BkService::class.java)
            intent.action = ACTION_CHECK_GROUP_MEMBER_NEW
            context.startService(intent)
        }

        /**
         * Sends the same action as startCheckDefAccount, so it runs the same account and warehouse
         * checks.
         */
        fun startCheckDefAccountAgain(context: Context) {
            val intent = Intent(context, BkService::class.java)
            intent.action = ACTION_CHECK_DEF_ACCOUNT
            context.startService(intent)
        }

        private fun onDefAccountResult(result: ApiResult<*>) {
            if (result.isResultOk) {
                // The cast is unchecked, so the element type is not verified at this point. A null
                // list is skipped, and a non-null one is inserted as a whole.
                val accounts = result.data as List<Account?>?
                if (accounts != null) {
                    BkDb.getInstance().accountDao().insert(accounts)
                }
            } else {
                showToast(result.desc)
            }
        }

        private fun onDefAccountError(throwable: Throwable?) {
            LogUtils.e("checkAndGenerateDefAccount failed->", throwable)
        }

        private fun onGroupMemberNewResult(result: ApiResult<*>) {
            if (result.isResultOk) {
                // The server returns a single member record, which is inserted only when it is
                // non-null.
                val groupMemberNews = result.data as GroupMemberNew?
                if (groupMemberNews != null) {
                    BkDb.getInstance().groupMemberNewDao().insert(groupMemberNews)
                }
            } else {
                showToast(result.desc)
            }
        }

        private fun onGroupMemberNewError(throwable: Throwable?) {
            LogUtils.e("checkAndGenerateDefGroupMemberNew failed->", throwable)
        }

        private fun onDefWarehouseResult(result: ApiResult<*>) {
            if (result.isResultOk) {
                val warehouses = result.data as Warehouse?
                if (warehouses != null) {
                    BkDb.getInstance().warehouseDao().insert(warehouses)
                }
            } else {
                showToast(result.desc)
            }
        }

        private fun onDefWarehouseError(throwable: Throwable?) {
            LogUtils.e("checkAndGenerateDefWarehouse failed->", throwable)
        }
    }
}
