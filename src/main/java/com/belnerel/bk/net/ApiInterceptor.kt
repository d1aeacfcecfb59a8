package com.belnerel.bk.net

import com.blankj.utilcode.util.ActivityUtils
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.showToast
import okhttp3.Interceptor
import okhttp3.Response

/**
 * A 401 (unauthorized) response toasts the HTTP status message and starts LoginByWX; every
 * response is returned unchanged.
 */
class ApiInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val proceed = chain.proceed(chain.request())
        if (proceed.code() != 401) return proceed
        val string = proceed.message()
        showToast(string)
        ActivityUtils.startActivity(LoginByWX::class.java)
        return proceed
    }
}
