/*
 * Checks, each time the app comes to the foreground, whether the current user is still a member of
 * the current group. If the server says the user is not, it sends the user back to login. run
 * registers the lifecycle observer, so calling it twice adds a second observer and doubles the
 * checks.
 */
package com.belnerel.bk

import android.annotation.SuppressLint

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import app.sync.VipRepository

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.utils.applySingleSchedulers

object BkAppStateObserver : Runnable {
    override fun run() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onEnterForeground() {
                checkUserInGroup()
                VipRepository.onAppForeground()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onEnterBackground() {

            }
        })
    }

    @SuppressLint("CheckResult")
    private fun checkUserInGroup() {
        val currUser = BkApp.currUser
        val currGroup = BkApp.currGroup
        // The group admin is never checked, so no request is sent for them.
        if (currUser.userId == currGroup.adminId) return

        BkApp.apiService.checkUserInGroupState(currGroup.groupId, currUser.userId).applySingleSchedulers()
                .subscribe( { result -> onCheckResult(result) }, {throwable -> onCheckError(throwable)})
    }

    private fun onCheckResult(result: ApiResult<Int>) {
        if (result.isResultOk) {
            // Only a successful result whose data is exactly 0 counts as removal. A null or other
            // value, or a failed result, leaves the user where they are.
            val userInGroupState = result.data as Int?
            if (userInGroupState != null && userInGroupState == 0) {
                showToast("您已被管理员移除当前群组，请重新登录")
                val activity = ActivityUtils.getTopActivity()
                activity.startActivity(LoginByWX.createIntent(1))
                activity.finish()
            }
        }
    }

    private fun onCheckError(throwable: Throwable?) {
        LogUtils.e("checkCurrUserGroupMemberState failed->", throwable)
    }
}
