/*
 * Turns a LifecycleOwner into an AutoDispose converter that disposes a stream once the owner
 * reaches ON_DESTROY, whatever lifecycle state the subscription started in.
 */
package com.belnerel.bk.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDisposeConverter
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

object AutoDisposeHelper {

    /**
     * 一行 auotoDispose
     */
    fun <T> autoDispose(lifecycleOwner: LifecycleOwner): AutoDisposeConverter<T> {
        return AutoDispose.autoDisposable(
            AndroidLifecycleScopeProvider.from(
                lifecycleOwner,
                Lifecycle.Event.ON_DESTROY
            )
        )
    }

}
