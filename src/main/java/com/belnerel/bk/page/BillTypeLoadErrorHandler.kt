/*
 * Handles a failed bill type list load by showing a short failure toast and logging the exception.
 */
package com.belnerel.bk.page

import io.reactivex.functions.Consumer
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils

object BillTypeLoadErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        ToastUtils.showShort("读取失败")
        LogUtils.e("getBookBtList failed->", e)
    }
}
