/*
 * Handles a failed load of a trade's images by logging the exception, with no message shown to the
 * user.
 */
package com.belnerel.bk.page

import io.reactivex.functions.Consumer
import com.blankj.utilcode.util.LogUtils

object ImagesInitErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        LogUtils.e("initImages failed->", e)
    }
}
