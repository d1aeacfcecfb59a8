/*
 * Verification dialog: a random four-digit code is shown, and the delete action runs only after
 * the user types that code into the CodeView. Each tap on the delete button goes through
 * wrapDeleteListener into onConfirmClick. On a match, onConfirmClick runs the wrapped listener and
 * dismisses the dialog. On a mismatch, it shows a toast, generates a new code and clears the
 * input. Until setDeleteAction replaces it, the wrapped action is the cancel handler, so a correct
 * code simply closes the dialog. The setters return the dialog so calls can be chained.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView

import com.belnerel.bk.R
import com.belnerel.bk.showToast
import com.belnerel.bk.view.CodeView

import java.util.Random

class VerifyCodeDialog(context: Context, themeId: Int = R.style.ThemeFullScreen_Dialog_NoDim) :
    Dialog(context, themeId) {
    private val codeView: CodeView
    private val codeText: TextView
    private val cancelButton: TextView
    private val deleteButton: TextView

    init {
        setContentView(R.layout.dialog_verify_code)

        deleteButton = findViewById(R.id.delete)
        cancelButton = findViewById(R.id.cancel)
        codeText = findViewById(R.id.tv_code)
        codeView = findViewById(R.id.cv_code)

        // A new code appears only at construction or after a wrong entry.
        codeText.text = generateCode()
        val onCancelListener = View.OnClickListener { onCancelClick(it) }
        deleteButton.setOnClickListener(wrapDeleteListener(onCancelListener))
        cancelButton.setOnClickListener(onCancelListener)
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    // Only runs the listener once the entered code matches the shown one
    private fun wrapDeleteListener(listener: View.OnClickListener): View.OnClickListener {
        return View.OnClickListener { v -> onConfirmClick(listener,v)}
    }

    private fun onConfirmClick(listener: View.OnClickListener, v: View) {
        // Compared against the full displayed text, spacing included, so the CodeView's value must
        // match that exact string.
        if (codeView.verificationCode == codeText.text.toString()) {
            listener.onClick(v)
            dismiss()
        } else {
            showToast("验证码错误, 请重新输入")
            codeText.text = generateCode()
            codeView.clearCode()
        }
    }

    // Four random digits separated by two spaces
    private fun generateCode(): String {
        val sb = StringBuilder()
        val r = Random()
        var i = 0
        // The post-increment check passes for i = 0, 1 and 2, giving three digit-plus-spaces
        // pairs; the last digit is added below with no trailing spaces, producing text such as "3
        // 8  0  5".
        while (i++ < 3) {
            sb.append(r.nextInt(10))
            sb.append("  ")
        }
        sb.append(r.nextInt(10))
        return sb.toString()
    }

    fun setDeleteAction(
        text: CharSequence = "删除",
        listener: View.OnClickListener
    ): VerifyCodeDialog {
        deleteButton.text = text
        // Replaces the earlier wrapped listener, so only the newest action runs, still behind the
        // code check.
        deleteButton.setOnClickListener(wrapDeleteListener(listener))
        return this
    }

    fun setMessage(message: CharSequence?): VerifyCodeDialog {
        (findViewById<TextView>(R.id.dialog_verify_code_message)).text = message
        return this
    }

    fun setTitleText(titleText: String): VerifyCodeDialog {
        (findViewById<TextView>(R.id.dialog_verify_code_title)).text = titleText
        return this
    }
}
