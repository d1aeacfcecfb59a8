/*
 * Relays each posted object to current subscribers, buffering under backpressure and delivering on
 * the main thread; earlier posts are never replayed.
 */
package com.belnerel.bk.utils

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.PublishProcessor

class EventBus {
    private val subject = PublishProcessor.create<Any>()

    fun post(o: Any) {
        subject.onNext(o)
    }

    fun observeEvents(): Flowable<Any> {
        return subject.onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread())
    }
}
