/*
 * Bottom-sheet dialog that lists the current group's accounts, marks the selected one and hands
 * the tapped account to the listener before closing. onCreateDialog styles the window.
 * onCreateView builds the list, picks the selected id (the value from setSelectedAccountId, else
 * the SEL_ACCOUNT_ID argument) and starts loadAccounts. loadAccounts reads the accounts through
 * applySingleSchedulers and fills the adapter. The listener and the selected id are plain fields,
 * so set them before calling show.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.BkImageView
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.Single

/**
 * <p>描述：选择账户对话框。</p>
 * With showNone a first row "不选择" reports an account whose accountId is "account_cancel".
 */
class AccountSelectDialog(private val showNone: Boolean = false) : DialogFragment() {

    interface AccountSelectListener {
        fun onAccountSelected(account: Account)
    }

    private var listener: AccountSelectListener? = null

    private var adapter: AccountAdapter? = null

    /**
     * 已选择账户ID; when empty, the SEL_ACCOUNT_ID argument is used.
     */
    private var selectedAccountId: String? = null

    /**
     * Gives a window with no title that closes on an outside touch, sits at the bottom at full
     * width and dims what lies behind it to 0.35.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.BottomPickerDialog)
        with(dialog) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
            window?.run {
                with(attributes) {
                    windowAnimations = R.style.BottomPickerDialogAnimation
                    gravity = Gravity.BOTTOM
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    dimAmount = 0.35f
                }
                // Writes the changed params back so the window applies them.
                setAttributes(attributes)
                // dimAmount only takes effect while FLAG_DIM_BEHIND is set.
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // The callers keep one dialog and show it again; a dialog already shown is left as is.
        if (isAdded) {
            return
        }
        super.show(manager, tag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_account_select, container)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = AccountAdapter()
        recyclerView.adapter = adapter
        // getItem gives null for a position outside the data, and the click is then ignored. The
        // listener runs before dismiss, so it still sees a live dialog.
        adapter?.setOnItemClickListener { _, _, position ->
            val account = adapter?.getItem(position) ?: return@setOnItemClickListener
            listener?.onAccountSelected(account)
            dismiss()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }

        // TextUtils.isEmpty is true for both null and "". For example, setSelectedAccountId("")
        // also falls back to the argument.
        val selId = if (TextUtils.isEmpty(selectedAccountId)) arguments?.getString(SEL_ACCOUNT_ID) else selectedAccountId
        loadAccounts(selId)
        return view
    }

    private fun loadAccounts(selId: String?) {
        Single.fromCallable {
            val accounts = ArrayList<Account>()
            if (showNone) {
                // With showNone this row is always at position 0. It is matched like any account,
                // so it is ticked when selId is "account_cancel".
                accounts.add(Account(accountId = ACCOUNT_NONE_ID, name = "不选择"))
            }
            // A null DAO result becomes an empty list. With showNone the list then holds only the
            // "不选择" row.
            accounts.addAll(BkDb.getInstance().accountDao().getAllAccount(BkApp.currGroupId()) ?: emptyList())
            accounts
        }
            .applySingleSchedulers()
            .subscribe({
                // The selected id is set before setNewData, so the rows bound by that call already
                // compare against it.
                adapter?.selectedAccountId = selId
                adapter?.setNewData(it)
            }, {
                // On failure the adapter keeps whatever rows it had.
                showFragmentToast("读取失败")
                LogUtils.e("getAllAccount failed->", it)
            })
    }

    fun setOnAccountSelectListener(listener: AccountSelectListener) {
        this.listener = listener
    }

    fun setSelectedAccountId(selectedAccountId: String?) {
        this.selectedAccountId = selectedAccountId
    }

    private class AccountAdapter : BaseQuickAdapter<Account, BaseViewHolder>(R.layout.item_account_select) {
        var selectedAccountId: String? = null

        override fun convert(helper: BaseViewHolder, item: Account) {
            helper.getView<BkImageView>(R.id.ic).setImageName(item.accountTypeIcon)
            helper.setText(R.id.name, item.name)
            // TextUtils.equals treats two nulls as equal, so an account with a null id is ticked
            // when no id is selected.
            helper.getView<View>(R.id.selected).visibility =
                    if (TextUtils.equals(item.accountId, selectedAccountId)) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private const val SEL_ACCOUNT_ID = "SEL_ACCOUNT_ID"
        private const val ACCOUNT_NONE_ID = "account_cancel"
    }
}
