package app.sync

import android.annotation.SuppressLint
import app.event.SyncDataEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.blankj.utilcode.util.LogUtils
import io.reactivex.Single

/**
 * Client side of the server's sync. A sync asks the server for a group's changes since the last
 * version stored in the sync table, merges them into the local database and stores the new
 * version. When it ends SyncDataEvent(1) is posted on success, SyncDataEvent(0) on failure, and
 * the callback gets the same outcome on the main thread. A visitor has no server: a sync reports
 * success at once without a call.
 */
object VipRepository {

    fun onAppForeground() {
        syncData { }
    }

    fun syncData(callback: (Boolean) -> Unit) {
        syncData(BkApp.currUserId(), BkApp.currGroupId(), callback)
    }

    fun syncGroup(userId: String, groupId: String) {
        syncData(userId, groupId) { }
    }

    /**
     * [toast] shows the outcome when true.
     */
    fun syncGroupMembers(userId: String, groupId: String, toast: Boolean) {
        syncData(userId, groupId) { if (toast) showToast(if (it) "同步成功" else "同步失败") }
    }

    fun refreshVip(userId: String, groupId: String) {
        syncData(userId, groupId) { }
    }

    fun fetchVipStatus(onResult: (Boolean) -> Unit) {
        syncData(onResult)
    }

    @SuppressLint("CheckResult")
    fun syncData(userId: String, groupId: String, callback: (Boolean) -> Unit) {
        if (BkApp.currUser.userIsVisitor()) {
            finish(true, callback)
            return
        }
        Single.create<Boolean> { emitter ->
            val lastVersion = BkDb.instance.syncDao().getLastSyncSucTime(userId, groupId) ?: 0L
            val response = BkApp.apiService.syncData(userId, groupId, lastVersion).execute()
            if (response.isSuccessful) {
                val file = BkUtil.saveBytesToFile(response.body()!!.bytes(), "syncData")
                val obj = BkApp.bkJackson.readValue(file, SyncJsonObject::class.java)
                val merged = obj.code == 200 && BkDb.instance.dataSyncDao().mergeSyncJsonObject(userId, groupId, obj)
                // a VIP the sync brought reaches the cached user (VipActivity reads it on SyncDataEvent)
                val vip = if (merged && userId == BkApp.currUserId()) BkDb.instance.userVipDao().getUserVip(userId) else null
                if (vip != null && vip != BkApp.currUser.userVip) BkApp.currUser.userVip = vip
                emitter.onSuccess(merged)
            } else {
                emitter.onSuccess(false)
            }
        }.applySingleSchedulers()
            .subscribe({ finish(it, callback) }, { t ->
                LogUtils.e("syncData failed->", t)
                finish(false, callback)
            })
    }

    /**
     * Pulls every group the user belongs to, with their members, book sets, books and projects.
     */
    @SuppressLint("CheckResult")
    fun pullGroupList(callback: (Boolean) -> Unit) {
        if (BkApp.currUser.userIsVisitor()) {
            finish(true, callback)
            return
        }
        BkApp.apiService.getUserGroupInfo(BkApp.currUserId())
            .map { result ->
                val list = result.data?.userGroupInfoList
                if (result.isResultOk && list != null) {
                    BkDb.instance.dataSyncDao().mergeUserGroupInfo(list)
                }
                result.isResultOk
            }
            .applySingleSchedulers()
            .subscribe({ finish(it, callback) }, { t ->
                LogUtils.e("pullGroupList failed->", t)
                finish(false, callback)
            })
    }

    private fun finish(success: Boolean, callback: (Boolean) -> Unit) {
        BkApp.eventBus.post(SyncDataEvent(if (success) 1 else 0))
        callback(success)
    }
}
