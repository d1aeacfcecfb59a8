package com.belnerel.bk.page

import com.blankj.utilcode.util.i
import io.reactivex.functions.Consumer

/**
 * Error consumer for loading trade images; it only logs, so the image list is left unchanged.
 */
object ImagesInitErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        i.b("initImages failed->", e)
    }
}
