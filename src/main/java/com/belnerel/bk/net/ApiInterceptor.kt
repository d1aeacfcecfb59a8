package com.belnerel.bk.net

import com.blankj.utilcode.util.ActivityUtils
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.showToast
import okhttp3.Interceptor
import okhttp3.Response

/**
 * For every response, whatever its status, this toasts the HTTP status message, starts LoginByWX
 * and returns the response unchanged.
 */
class ApiInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val proceed = chain.proceed(chain.request())
        val string = proceed.message()
        showToast(string)
        ActivityUtils.startActivity(LoginByWX::class.java)
        return proceed
    }
}
