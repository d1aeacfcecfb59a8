/*
 * Posts short toasts to the main thread through BkApp.mainHandler, skipping empty text, and gives
 * View extensions that set visibility.
 */
package com.belnerel.bk

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Posts even when the text is empty, because the emptiness check runs later on the main thread, so
 * this can be called from any thread.
 */
fun showToast(toast: String) {
    BkApp.mainHandler.post { showToastNowIfNotEmpty(toast) }
}

/**
 * Checks emptiness before posting, so empty text posts nothing; the toast uses the application
 * context, not the receiver Activity.
 */
fun Activity.showActivityToast(toast: String) {
    if (!TextUtils.isEmpty(toast)) {
        BkApp.mainHandler.post { showToastNow(toast) }
    }
}

fun Fragment.showFragmentToast(toast: String) {
    if (!TextUtils.isEmpty(toast)) {
        BkApp.mainHandler.post { showFragmentToastNow(toast) }
    }
}

fun View.setVisible() {
    this.visibility = View.VISIBLE;
}
fun View.setInvisible() {
    this.visibility = View.INVISIBLE;
}
fun View.setGone() {
    this.visibility = View.GONE;
}

private fun showToastNow(toast: String) {
    Toast.makeText(BkApp.appContext, toast, Toast.LENGTH_SHORT).show()
}

private fun showFragmentToastNow(toast: String) {
    Toast.makeText(BkApp.appContext, toast, Toast.LENGTH_SHORT).show()
}

private fun showToastNowIfNotEmpty(toast: String) {
    if (!TextUtils.isEmpty(toast)) {
        Toast.makeText(BkApp.appContext, toast, Toast.LENGTH_SHORT).show()
    }
}
