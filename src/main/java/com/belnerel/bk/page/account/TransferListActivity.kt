/*
 * Lists every transfer of the current group and opens TransferDetailActivity for a tapped row.
 * onCreate builds the toolbar and adapter, loads the data once and then subscribes to the event
 * bus. Each TransferEvent, such as the one posted after a delete, triggers a full reload through
 * loadData.
 */
package com.belnerel.bk.page.account

import android.os.Bundle
import com.blankj.utilcode.util.LogUtils
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TransferListAdapter
import com.belnerel.bk.bean.db.TransferItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers

import app.event.TransferEvent

import io.reactivex.functions.Consumer

/**
 * 转账记录页面
 */
class TransferListActivity : BaseActivity() {
    /**
     * Created in initRecyclerView. Callers use safe calls, so data that arrives with no adapter is
     * dropped.
     */
    private var adapter: TransferListAdapter? = null

    private fun registerEventBus() {
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope())
                .subscribe(Consumer {
                    if (it is TransferEvent) {
                        // Reloads the whole list rather than patching the affected row.
                        loadData()
                    }
                })
    }

    private fun initRecyclerView() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("转账记录")

        adapter = TransferListAdapter(R.layout.view_transfer_item).also {
            // The empty view shows whenever the adapter holds no items, including before the first
            // load completes.
            it.setEmptyView(R.layout.page_default_empty, findViewById(R.id.transfer_list))
        }
        findViewById<RecyclerView>(R.id.transfer_list).adapter = adapter
        findViewById<RecyclerView>(R.id.transfer_list).setHasFixedSize(true)
        adapter?.setOnItemClickListener { _, _, position ->
            val transferItem = adapter?.getItem(position) ?: return@setOnItemClickListener
            startActivity(TransferDetailActivity.createIntent(transferItem))
        }
    }

    /**
     * Reads all transfers of the current group, then runs one account-name query per transfer to
     * build TransferItems. Example: 20 transfers make 21 database reads. The result replaces the
     * adapter's data entirely.
     */
    private fun loadData() {
        val transferDao = BkDb.getInstance().transferDao()
        transferDao.getAllTransfer(BkApp.currGroupId())
                .map {
                    // Presized to the transfer count, since exactly one item is added per
                    // transfer.
                    val transferItems = ArrayList<TransferItem>(it.size)
                    it.forEach { transfer ->
                        val ret = transferDao.getTransferAccountName(BkApp.currGroupId(),
                                transfer.accountOutId, transfer.accountInId)
                        val transferItem = TransferItem(transfer, ret[0], ret[1])
                        transferItems.add(transferItem)
                    }
                    transferItems
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(Consumer {
                    adapter?.setNewData(it)
                }, Consumer {
                    showActivityToast("读取数据失败")
                    LogUtils.e("loadData failed->", it)
                })
    }

    /**
     * initRecyclerView must come before loadData so the adapter exists when results arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_list)

        initRecyclerView()
        loadData()
        registerEventBus()
    }
}
