package com.belnerel.bk.page

import com.blankj.utilcode.util.i
import com.blankj.utilcode.util.s
import io.reactivex.functions.Consumer

/**
 * Error consumer for bill type loading; shows a toast and logs, and leaves the adapter data
 * unchanged.
 */
object BillTypeLoadErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        s.a("读取失败")
        i.b("getBookBtList failed->", e)
    }
}
