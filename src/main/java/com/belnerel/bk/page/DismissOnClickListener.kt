/*
 * Dialog button listener that only dismisses the dialog it belongs to.
 */
package com.belnerel.bk.page

import android.content.DialogInterface

object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
