package com.belnerel.bk.trade

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.*
import com.belnerel.bk.page.MemoActivity
import com.belnerel.bk.page.TakeAccountActivity
import com.belnerel.bk.page.main.MainActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers of the trade screen tests: the keypad, the kind list, rows found by their texts. */

/**
 * MainActivity reads the Umeng keys from the manifest's meta-data 500 ms after it starts; the
 * manifest has none yet, so the app gets an empty meta-data (as a manifest without those keys).
 */
fun giveAppMetaData() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = Bundle()
}

/** The first view under v that shows exactly this text. */
fun viewWithText(v: View, text: String): View? = when {
    v.visibility != View.VISIBLE -> null
    v is TextView && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { viewWithText(v.getChildAt(it), text) }
    else -> null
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

/** Taps the row of a list that shows this text, once the list has it. */
fun clickRow(activity: Activity, listId: Int, text: String) {
    val list = activity.findViewById<RecyclerView>(listId)
    try {
        settle { frames(activity); (0 until list.childCount).any { viewWithText(list.getChildAt(it), text) != null } }
    } catch (e: AssertionError) {
        printScreen(activity)
        throw e
    }
    (0 until list.childCount).map { list.getChildAt(it) }.first { viewWithText(it, text) != null }.performClick()
}

/**
 * Records a trade from the book page's add button: kind (0 支出, 1 收入, 2 应付款, 3 应收款),
 * the first bill type, the keys, a memo if given, then 保存.
 */
fun recordTrade(main: MainActivity, kind: Int, vararg amountKeys: String, memo: String? = null): TakeAccountActivity {
    main.findViewById<View>(R.id.add_btn).performClick()
    val take = open<TakeAccountActivity>(nextStarted(main))
    take.findViewById<View>(R.id.trade_type_layout).performClick()
    pickInDialog(kind)
    val grid = take.findViewById<RecyclerView>(R.id.bill_type_list)
    settle { grid.adapter!!.itemCount > 1 && grid.childCount > 1 }
    grid.getChildAt(0).performClick()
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
    println("${ShadowToast.getTextOfLatestToast()} ${take.findViewById<TextView>(R.id.money_input).text}")
    return take
}
