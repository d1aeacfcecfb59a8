/*
 * Edits a memo of at most 140 characters and returns it to the caller. newIntent puts the starting
 * text under PARAM_MEMO. The toolbar's save action sends the current text back under the same key
 * with RESULT_OK and closes the screen. A text watcher keeps the counter up to date and cuts off
 * anything past 140 characters.
 */
package com.belnerel.bk.page

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.widget.RelativeLayout
import com.blankj.utilcode.util.KeyboardUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper
import kotlinx.android.synthetic.main.activity_memo.*
import watcher.SimpleTextWatcher

class MemoActivity : BaseActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_memo)
		val intent = intent

		initViews(intent)
	}

	private fun initViews(intent: Intent) {
		setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
		ToolbarHelper.setTitleText("输入备注")
		ToolbarHelper.showRightText("保存")
		ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
			override fun onClick() {
				val resultIntent = Intent()
				resultIntent.putExtra(PARAM_MEMO, memo.text.toString())
				setResult(Activity.RESULT_OK, resultIntent)
				finish()
			}
		})
		val memoStr = intent.getStringExtra(PARAM_MEMO)
		memo.setText(memoStr)
		// Places the cursor after the existing text.
		memo.setSelection(memo.length())
		left_words.text =
			String.format("%s / 140", if (TextUtils.isEmpty(memoStr)) 0 else memoStr!!.length)
		memo.addTextChangedListener(object : SimpleTextWatcher() {
			override fun afterTextChanged(s: Editable) {
				val size = s.length
				if (size > 140) {
					showActivityToast("不能超过140字哦~")
					// Deleting inside afterTextChanged triggers the watcher again with length 140,
					// and that second call updates the counter.
					s.delete(140, size)
				} else {
					left_words.text = String.format("%s / 140", size)
				}
			}
		})
		memo.requestFocus()
		// Focus is requested first so the soft keyboard opens on the memo field.
		KeyboardUtils.showSoftInput(memo)
	}

	companion object {
		const val PARAM_MEMO = "PARAM_MEMO"

		fun newIntent(memo: String?): Intent {
			// A null memo is allowed; the screen then starts empty with a count of 0.
			return Intent(BkApp.appContext, MemoActivity::class.java).putExtra(PARAM_MEMO, memo)
		}
	}
}
