/*
 * Lets the user pick a phone contact and hands it back to the calling screen as the activity
 * result. onCreate lays out the toolbar, list and letter bar, then loads contacts off the main
 * thread through a Single that is disposed with the activity's scope. The loaded list goes into
 * the shared adapter field. A tap on a selectable row returns that row's contact under
 * "PARAM_CONTACT" with RESULT_OK and closes the screen. Touching a letter scrolls the list to the
 * adapter's position for that letter.
 */
package com.belnerel.bk.page.trader

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnerel.bk.R
import com.belnerel.bk.adapter.ContactListAdapter
import com.belnerel.bk.bean.db.ContactInfo
import com.belnerel.bk.bean.db.ContactInfoData
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.utils.loadContacts
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.view.LetterSlideBar
import com.chad.library.adapter.base.BaseQuickAdapter
import android.app.Activity
import android.content.Intent
import io.reactivex.Single
import io.reactivex.SingleEmitter

class ContactInfoActivity : BaseActivity() {

    companion object

    /**
     * Assigned only in initView, and read by showContacts and LetterTouchListener, so initView
     * must run before loading starts or a letter is touched.
     */
    private lateinit var adapter: ContactListAdapter
    private fun initView() {
        val toolbar: RelativeLayout = findViewById<View>(R.id.toolbar) as RelativeLayout
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("选择联系人")

        val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)

        // Starts with no rows, so the empty view shows until setContacts fills the list.
        adapter = ContactListAdapter(null)
        recyclerView.adapter = adapter
        adapter.setEmptyView(R.layout.empty_view, recyclerView)
        adapter.setOnItemClickListener { adapter, view, position ->
            onContactClick(adapter, view, position)
        }

        val letterSlideBar = findViewById<LetterSlideBar>(R.id.slide_bar)
        val listener = LetterTouchListener(layoutManager, this)
        letterSlideBar.setOnTouchLetterListener(listener)


    }

    private fun onContactClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Reads the activity's own adapter field rather than the lambda parameter; a null item at
        // this position ends the click with no result.
        val data = this.adapter.getItem(position) as ContactInfoData? ?: return
        // Rows with itemType 0 are ignored, so only other rows can return a contact.
        if (data.itemType == 0) {
            return
        }
        val intent = Intent()
        intent.putExtra("PARAM_CONTACT", data.contactInfo)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    private fun loadContacts() {
        // If loadContacts throws inside Single.create, RxJava sends the throwable to the error
        // callback (onLoadError) instead of crashing.
        val single = Single.create<List<ContactInfo>> {
            fetchContacts(it)
        }
        // Scheduling comes from applySingleSchedulers, and autoDisposeScope drops the subscription
        // with the activity, so a late result is not delivered to a finished screen.
        single.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                showContacts(it)
            }, {
                onLoadError(it)
            })
    }

    private fun fetchContacts(emitter: SingleEmitter<List<ContactInfo>>) {
        emitter.onSuccess(loadContacts(this))
    }

    private fun showContacts(datas: List<ContactInfo>) {
        // Passes the adapter a mutable copy of the emitted list.
        adapter.setContacts(datas.toMutableList())
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_info)

        initView()

        loadContacts()
    }

    private fun onLoadError(throwable: Throwable) {

    }

    /**
     * A nested, non-inner class, so it is given the activity explicitly to reach its adapter. An
     * offset of 0 puts the row found for the letter at the top of the list.
     */
    class LetterTouchListener(
        private val layoutManager: LinearLayoutManager,
        private val activity: ContactInfoActivity

    ) : LetterSlideBar.OnTouchLetterListener {
        override fun onLetterTouched(letter: String) {
            val adapter = activity.adapter
            val position = adapter.findPosition(letter)
            layoutManager.scrollToPositionWithOffset(position, 0)
        }
    }
}
