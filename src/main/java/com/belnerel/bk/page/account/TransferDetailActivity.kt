/*
 * Shows one transfer in detail and lets the user edit or delete it. onCreate reads the
 * TransferItem from the intent, fills the views in bindTransferData and subscribes to the app
 * event bus. Editing and deleting are reached through the toolbar's right action, then an options
 * dialog, and deleting also passes through VerifyCodeDialog. Deleting sends the request to the
 * server first and writes the local tables only on success, then posts a TransferEvent and closes
 * the page. Any TransferEvent makes the page reload its transfer from the database and bind it
 * again.
 */
package com.belnerel.bk.page.account

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TransferItem
import com.belnerel.bk.bean.net.TransferData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Transfer
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers

import app.dialog.VerifyCodeDialog
import app.event.TransferEvent

import io.reactivex.functions.Consumer

/**
 * 转账详情页面
 */
class TransferDetailActivity : BaseActivity() {
    /**
     * Set in loadTransferItem before any view is bound, and replaced whenever registerEventBus
     * reloads the transfer; every method here reads it, so it must be set before initToolbar or
     * bindTransferData runs.
     */
    private lateinit var mTransferItem: TransferItem

    companion object Navigator {
        /**
         * The extra key must match the one read in loadTransferItem.
         */
        fun createIntent(transferItem: TransferItem): Intent {
            return Intent(BkApp.appContext, TransferDetailActivity::class.java).apply {
                putExtra("PARAM_TRANSFER_ITEM", transferItem)
            }
        }
    }

    /**
     * Builds a TransferData from the transfer's trades in the local database, sends it to the
     * server, and mirrors the server's reply locally. The map step yields true or false, and only
     * true shows success, posts the event and closes the page.
     */
    private fun deleteTransfer() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        val transfer = mTransferItem.transfer
        val transferDao = BkDb.getInstance().transferDao()
        transferDao
                .getTransferTrades(BkApp.currGroupId(), transfer.transferId)
                .map { trades ->
                    val transferData = TransferData(transfer)
                    // 账单类型 "5" 为转账本身：类型 1 为转出，其余为转入；其他账单为手续费
                    trades.forEach {
                        // Trades with bill type "5" are the transfer legs: for example, type 1
                        // becomes tradeOut and type 2 becomes tradeIn. Any other trade becomes
                        // tradeFee, and when several exist the last one in the list is kept.
                        if (it.billTypeId == "5") {
                            if (it.tradeType == 1) {
                                transferData.tradeOut = it
                            } else {
                                transferData.tradeIn = it
                            }
                        } else {
                            transferData.tradeFee = it
                        }
                    }

                    // The server delete runs before any local change. Local rows are touched only
                    // when isResultOk, so a refused delete leaves the database as it was.
                    val response = BkApp.apiService.deleteTransfer(transferData).blockingGet()
                    if (response.isResultOk) {
                        // Shadows the request object, so the local write uses the server's
                        // returned transfer and trades rather than those sent.
                        val transferData = response.data!!
                        transferDao.addModifyDeleteTransfer(
                                transferData.transfer,
                                transferData.tradeOut,
                                transferData.tradeIn,
                                transferData.tradeFee,
                                2,
                                2)
                        true
                    } else {
                        false
                    }
                }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(Consumer {
                    // A false result (server refused) shows no message, and the page stays open.
                    if (it) {
                        showActivityToast("删除转账成功")
                        // TransferListActivity reloads its list on this event.
                        BkApp.eventBus.post(TransferEvent(transfer))
                        finish()
                    }
                }, Consumer {
                    // Reached when the database query, the network call or the non-null assertion
                    // on response.data throws.
                    showActivityToast("删除转账失败")
                    LogUtils.e("deleteTransfer failed->", it)
                })
    }

    private fun loadTransferItem(intent: Intent) {
        // A missing extra yields a default TransferItem, so the lateinit field is always set.
        mTransferItem = intent.getParcelableExtra("PARAM_TRANSFER_ITEM") ?: TransferItem()
    }

    @SuppressLint("SetTextI18n")
    private fun bindTransferData() {
        val transfer = mTransferItem.transfer

        // 金额
        findViewById<TextView>(R.id.money).text = BkUtil.formatMoney(transfer.money)

        // 支出账户
        findViewById<TextView>(R.id.account_out_name).text = mTransferItem.accountOutNameIcon.name

        // 收入账户
        findViewById<TextView>(R.id.account_in_name).text = mTransferItem.accountInNameIcon.name

        // 时间
        findViewById<TextView>(R.id.time).text = transfer.date

        // 手续费
        if (transfer.fee != null || transfer.feeType != null) {
            findViewById<LinearLayout>(R.id.fee_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.real_money_layout).visibility = View.VISIBLE
            // Fee deducted inside the principal changes the real amount shown below.
            val inFee = transfer.feeType != null && transfer.feeType == Transfer.FeeType.TypeInMoney.type
            findViewById<TextView>(R.id.fee_desc).text = "手续费（${if (inFee) "本金内扣款" else "本金外扣款"}）"
            // The fee block opens when only feeType is set, so a missing fee shows no amount.
            val fee = transfer.fee
            findViewById<TextView>(R.id.fee).text = if (fee != null) BkUtil.formatMoney(fee) else ""
            // Example: money 100 and fee 2 with the in-principal type show 98. With the other
            // type, or no fee, 100 is shown.
            findViewById<TextView>(R.id.real_money).text = BkUtil.formatMoney(if (inFee && fee != null) transfer.money - fee else transfer.money)
        } else {
            findViewById<LinearLayout>(R.id.fee_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.real_money_layout).visibility = View.GONE
        }

        // 备注
        if (!TextUtils.isEmpty(transfer.memo)) {
            findViewById<LinearLayout>(R.id.memo_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.memo).text = transfer.memo
        } else {
            findViewById<LinearLayout>(R.id.memo_layout).visibility = View.GONE
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("详情")
        ToolbarHelper.showRightText("编辑")
        ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
            override fun onClick() {
                when {
                    // Visitors are stopped first and members without booking rights second. Only
                    // then do the edit and delete options open.
                    BkApp.currUser.userIsVisitor() -> BkUtil.showVisitorLoginDialog(this@TransferDetailActivity)
                    BkApp.currGroupMemberCantBk() -> BkUtil.showMemberCantBkTip(this@TransferDetailActivity)
                    else -> showOptionsDialog()
                }
            }
        })
    }

    /**
     * Deleting runs only from the verify dialog's delete action.
     */
    private fun showActionSheet() {
        VerifyCodeDialog(this)
                .setDeleteAction { deleteTransfer() }
                .show()
    }

    /**
     * 显示编辑、删除选项弹窗
     */
    private fun showOptionsDialog() {
        val dialog = Dialog(this, R.style.CustomDialog)
        dialog.setContentView(R.layout.dialog_trade_bottom_action)
        val disp = windowManager.defaultDisplay
        val window = dialog.window
        if (window != null) {
            val attr = window.attributes
            // Example: a 1080-pixel-wide display gives an 864-pixel dialog.
            attr.width = (disp.width * 0.8).toInt()
            window.attributes = attr
        }

        dialog.findViewById<View>(R.id.edit).setOnClickListener {
            // This page stays open under the edit screen. A later TransferEvent would refresh it
            // through registerEventBus.
            startActivity(TransferActivity.newModifyIntent(mTransferItem.transfer))

            // 关闭窗口
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.delete).setOnClickListener {
            showActionSheet()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun registerEventBus() {
        // Listens to every bus event and reacts only to TransferEvent. It looks the transfer up by
        // the event's group and id, not by the one currently shown.
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope())
                .subscribe(Consumer {
                    if (it is TransferEvent) {
                        val transferDao = BkDb.getInstance().transferDao()
                        transferDao
                                .getTransferById(it.transfer.groupId, it.transfer.transferId)
                                .map { transfer ->
                                    val ret = transferDao.getTransferAccountName(BkApp.currGroupId(),
                                            transfer.accountOutId, transfer.accountInId)
                                    // The two account-name entries are passed in the same order as
                                    // in TransferListActivity.loadData.
                                    TransferItem(transfer, ret[0], ret[1])
                                }
                                .applySingleSchedulers()
                                .`as`(autoDisposeScope())
                                .subscribe(Consumer { value ->
                                    mTransferItem = value
                                    bindTransferData()
                                }, Consumer { value ->
                                    LogUtils.e("initData failed->", value)
                                })
                    }
                })
    }

    /**
     * The layout must be set before any findViewById, and loadTransferItem must run before
     * initToolbar and bindTransferData because both read mTransferItem.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_detail)

        loadTransferItem(intent)
        initToolbar()
        bindTransferData()
        registerEventBus()
    }
}
