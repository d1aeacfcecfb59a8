/*
 * Wraps a server reply as code, desc, data and time; only code 200 counts as success.
 */
package com.belnerel.bk.net

data class ApiResult<out T>(val code: Int = 0, val desc: String = "", val data: T? = null, val time: String = "") {
    // 判断是否返回成功
    val isResultOk get() = code == 200

    override fun toString(): String {
        return "code=$code, desc=$desc, data=$data,time=$time"
    }
}
