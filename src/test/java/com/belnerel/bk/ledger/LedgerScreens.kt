package com.belnerel.bk.ledger

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.R
import com.belnerel.bk.nextStarted
import com.belnerel.bk.open
import com.belnerel.bk.page.account.AccountActivity
import com.belnerel.bk.page.account.AccountDetailActivity
import com.belnerel.bk.page.main.MainActivity
import com.belnerel.bk.settle
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowToast

/** Helpers the ledger tests share: the ledger tab's pages, rows by what they show, the account dialog. */

/** Opens the ledger tab and returns its page of type T once the page has its view. */
inline fun <reified T : Fragment> ledgerPage(main: MainActivity): T {
    main.findViewById<View>(R.id.tab_fund_layout).performClick()
    var page: T? = null
    settle {
        page = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<T>().firstOrNull { it.view != null }
        page != null
    }
    return page!!
}

/** The texts of the visible text views under v. */
fun textsIn(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> if (v.text.isBlank()) emptyList() else listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { textsIn(v.getChildAt(it)) }
    else -> emptyList()
}

/** The visible text view under root that shows text, if any. */
fun viewShowing(root: View, text: String): View? = when {
    root.visibility != View.VISIBLE -> null
    root is TextView -> if (root.text.toString() == text) root else null
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewShowing(root.getChildAt(it), text) }
    else -> null
}

/** The row of the list that shows text, if any. */
fun rowShowing(list: RecyclerView, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { viewShowing(it, text) != null }

/** Waits for the row of the list that shows text. */
fun waitRow(list: RecyclerView, text: String): View {
    settle { rowShowing(list, text) != null }
    return rowShowing(list, text)!!
}

/** Picks the named account in the account dialog that the activity shows. */
fun pickAccount(activity: FragmentActivity, name: String) {
    var list: RecyclerView? = null
    settle {
        val dialog = activity.supportFragmentManager.findFragmentByTag("AccountSelDialog") as DialogFragment?
        list = dialog?.dialog?.findViewById(R.id.recycler)
        list != null && rowShowing(list!!, name) != null
    }
    rowShowing(list!!, name)!!.performClick()
    settle { activity.supportFragmentManager.findFragmentByTag("AccountSelDialog") == null }
}

/** Waits until the row of the list that shows texts[0] shows all of texts. */
fun assertRow(list: RecyclerView, vararg texts: String) {
    val shown = { rowShowing(list, texts[0])?.let(::textsIn) ?: emptyList() }
    runCatching { settle { shown().containsAll(texts.toList()) } }
    assertEquals(texts.toList(), shown().filter { it in texts })
}

/** Waits for the toast. */
fun assertToast(text: String) {
    runCatching { settle { ShadowToast.getTextOfLatestToast() == text } }
    assertEquals(text, ShadowToast.getTextOfLatestToast())
}

/** Adds an account through the account list's footer and the account form; returns the form. */
fun addAccount(main: MainActivity, accounts: RecyclerView, name: String, balance: String): AccountActivity {
    (accounts.adapter as BaseQuickAdapter<*, *>).footerLayout!!.getChildAt(0).performClick()
    val form = open<AccountActivity>(nextStarted(main))
    form.findViewById<EditText>(R.id.name).setText(name)
    form.findViewById<EditText>(R.id.money).setText(balance)
    form.findViewById<View>(R.id.save).performClick()
    return form
}

/** Opens the account's detail from the account list, then its 编辑 form; returns both. */
fun editAccount(main: MainActivity, accounts: RecyclerView, name: String): Pair<AccountDetailActivity, AccountActivity> {
    waitRow(accounts, name).performClick()
    val detail = open<AccountDetailActivity>(nextStarted(main))
    settle { detail.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }  // 编辑 waits for the account
    detail.findViewById<View>(R.id.btn_right).performClick()
    return detail to open(nextStarted(detail))
}
