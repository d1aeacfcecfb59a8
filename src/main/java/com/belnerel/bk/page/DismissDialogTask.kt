/*
 * Runnable that dismisses its dialog, so the dialog can be closed later through a delayed post.
 */
package com.belnerel.bk.page

import android.app.Dialog

class DismissDialogTask(private val dialog: Dialog) : Runnable {
    override fun run() {
        dialog.dismiss()
    }
}
