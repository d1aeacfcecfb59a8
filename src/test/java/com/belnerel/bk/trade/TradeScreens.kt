package com.belnerel.bk.trade

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.*
import com.belnerel.bk.page.MemoActivity
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.page.main.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Helpers of the trade screen tests: the keypad, the kind list, rows found by their texts. */

/** The first view under v that shows exactly this text. */
fun viewWithText(v: View, text: String): View? = when {
    v.visibility != View.VISIBLE -> null
    v is TextView && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { viewWithText(v.getChildAt(it), text) }
    else -> null
}

/** A choice of the popup shown last, laid out at the popup's width: it has a size and shows its word. */
fun popupChoice(row: Int, word: String): View {
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    val content = popup.contentView
    content.measure(View.MeasureSpec.makeMeasureSpec(popup.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    content.layout(0, 0, content.measuredWidth, content.measuredHeight)
    val choice = content.findViewById<View>(row)
    assertTrue(word, choice.height > 0 && (viewWithText(choice, word)?.height ?: 0) > 0)
    return choice
}

/** Taps the keypad's keys by their labels. */
fun keys(take: TakeAccountActivity, vararg labels: String) {
    val keypad = take.findViewById<View>(R.id.numKeyboard)
    for (label in labels) viewWithText(keypad, label)!!.performClick()
}

/** Picks an entry of the list dialog that is showing (the kind list, the add-type list). */
fun pickInDialog(position: Int) {
    val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
}

/**
 * Lays the screen out again, as the next frame would: frames wait on the clock, which the paused
 * looper holds still (moving it would also run the main screen's delayed start-up work).
 */
fun frames(activity: Activity) {
    val decor = activity.window.decorView
    decor.measure(View.MeasureSpec.makeMeasureSpec(decor.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(decor.height, View.MeasureSpec.EXACTLY))
    decor.layout(decor.left, decor.top, decor.right, decor.bottom)
}

/** The row of a list that shows this text, once the list has it. */
fun rowWithText(activity: Activity, listId: Int, text: String): View {
    val list = activity.findViewById<RecyclerView>(listId)
    fun row() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { viewWithText(it, text) != null }
    try {
        settle { frames(activity); row() != null }
    } catch (e: AssertionError) {
        printScreen(activity)
        throw e
    }
    return row()!!
}

/** Taps the row of a list that shows this text, once the list has it. */
fun clickRow(activity: Activity, listId: Int, text: String) = rowWithText(activity, listId, text).performClick()

/**
 * Records a trade from the book page's add button: kind (0 支出, 1 收入, 2 应付款, 3 应收款),
 * a bill type, the keys, a memo if given, then 保存.
 */
fun recordTrade(main: MainActivity, kind: Int, billType: String, vararg amountKeys: String, memo: String? = null): TakeAccountActivity {
    settle { main.findViewById<View>(R.id.add_btn) != null }  // the book page comes once the book is read
    main.findViewById<View>(R.id.add_btn).performClick()
    val take = open<TakeAccountActivity>(nextStarted(main))
    take.findViewById<View>(R.id.trade_type_layout).performClick()
    pickInDialog(kind)
    clickRow(take, R.id.bill_type_list, billType)
    if (memo != null) {
        take.findViewById<View>(R.id.add_memo_layout).performClick()
        val toMemo = nextStarted(take)
        val memoScreen = open<MemoActivity>(toMemo)
        memoScreen.findViewById<TextView>(R.id.memo).text = memo
        memoScreen.findViewById<View>(R.id.btn_right).performClick()
        shadowOf(take).receiveResult(toMemo, Activity.RESULT_OK, shadowOf(memoScreen).resultIntent)
    }
    keys(take, *amountKeys)
    keys(take, "保存")
    settle { take.isFinishing }
    return take
}

/** Types the code that the verify-code dialog shows into its boxes and confirms. */
fun enterVerifyCode() {
    val dialog = ShadowDialog.getLatestDialog()
    val digits = dialog.findViewById<TextView>(R.id.tv_code).text.filter { it.isDigit() }
    val boxes = dialog.findViewById<ViewGroup>(R.id.cv_code).let { code -> (0 until code.childCount).map { code.getChildAt(it) }.filterIsInstance<EditText>() }
    digits.forEachIndexed { i, digit -> boxes[i].setText(digit.toString()) }
    dialog.findViewById<View>(R.id.delete).performClick()
}
