package app.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import com.belnerel.bk.R

/**
 * Base of the app's panel dialogs: it sits along the bottom of the screen at full width, like the
 * bottom dialogs of BkUtil.createDialog.
 */
open class BaseDialog(context: Context) : Dialog(context, R.style.BottomDialog) {

    override fun onStart() {
        super.onStart()
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
