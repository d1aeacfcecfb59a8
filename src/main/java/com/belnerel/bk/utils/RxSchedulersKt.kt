/*
 * Extension functions that make a Single, Completable or Observable subscribe and dispose on the
 * scheduler from AppExecutor.getExecutor(), and deliver results on the Android main thread. Each
 * public function wraps its private helper with compose so it can sit inside a call chain.
 */
package com.belnerel.bk.utils

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers

fun <T> Single<T>.applySingleSchedulers(): Single<T> =
    compose { it.singleSchedulers() }

/**
 * subscribeOn affects the whole upstream wherever it sits in the chain, while observeOn moves only
 * the downstream callbacks to the main thread.
 */
private fun <T> Single<T>.singleSchedulers(): SingleSource<T> = this
    .subscribeOn(AppExecutor.getExecutor())
    .observeOn(AndroidSchedulers.mainThread())
    .unsubscribeOn(AppExecutor.getExecutor())

fun Completable.applyCompletableSchedulers(): Completable =
    compose { it.completableSchedulers() }

private fun Completable.completableSchedulers(): CompletableSource = this
    .subscribeOn(AppExecutor.getExecutor())
    .observeOn(AndroidSchedulers.mainThread())
    .unsubscribeOn(AppExecutor.getExecutor())

fun <T> Observable<T>.applyObservableSchedulers(): Observable<T> = compose { it.observableSchedulers() }

private fun <T> Observable<T>.observableSchedulers(): ObservableSource<T> =
    subscribeOn(AppExecutor.getExecutor())
        .observeOn(AndroidSchedulers.mainThread())
        .unsubscribeOn(AppExecutor.getExecutor())
