/*
 * Lets the user pick trades from a list passed in by the caller, then hands the picked trades to
 * MultiRPTradeSettlementActivity. The list travels in the intent under "PARAM_RP_TRADE_LIST".
 * onCreate builds the adapter in initView before loadTradeList hands that list to it. Each
 * selection change copies the adapter's selected trades into rpTradeList and enables or disables
 * the complete button to match. Any TradeEvent on the app event bus closes the screen, and the
 * subscription ends with this activity's scope.
 */
package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.event.TradeEvent
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.RpTradeSettleSelListAdapter
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper

class MultiRPTradeSettlementSelActivity : BaseActivity() {
    companion object{
        fun createIntent(rpTradeList : ArrayList<TradeItemData>) : Intent{
            return Intent(BkApp.appContext,MultiRPTradeSettlementSelActivity::class.java).apply {
                putParcelableArrayListExtra("PARAM_RP_TRADE_LIST",rpTradeList)
            }
        }
    }

    /**
     * Holds the current selection. It is replaced on every selection change and read by
     * onCompleteClick.
     */
    private var rpTradeList = ArrayList<TradeItemData>()
    private var adapter : RpTradeSettleSelListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_rp_trade_settlement_sel)

        // initView must run first because it creates the adapter. Otherwise the safe call in
        // loadTradeList would skip loadTrades and show an empty list.
        initView()
        loadTradeList()
        subscribeEvents()
    }



    private fun subscribeEvents(){
        // Every bus event reaches onCloseEvent, which ignores anything that is not a TradeEvent.
        BkApp.eventBus.observeEvents().`as`(this.autoDisposeScope()).subscribe {
            onCloseEvent(it)
        }
    }

    private fun onCloseEvent(event: Any?){
        if(event is TradeEvent){
            finish()
        }
    }

    private fun loadTradeList(){
        this.adapter?.loadTrades(intent?.getParcelableArrayListExtra("PARAM_RP_TRADE_LIST"))
    }

    private fun initView(){
        val toolbar : RelativeLayout = findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("选择交易结清")

        // Called whenever the selection changes; the complete button is only enabled with a selection
        adapter = RpTradeSettleSelListAdapter {
            // A null adapter falls back to an empty list, which leaves the button disabled.
            rpTradeList = adapter?.getSelectedTrades() ?: ArrayList<TradeItemData>()
            if (rpTradeList.isEmpty()){
                findViewById<TextView>(R.id.complete_sel).isEnabled = false
                findViewById<TextView>(R.id.complete_sel).setBackgroundColor(resources.getColor(R.color.color_eeeeee))
            }else{
                findViewById<TextView>(R.id.complete_sel).isEnabled = true
                findViewById<TextView>(R.id.complete_sel).setBackgroundColor(resources.getColor(R.color.color_bg_color))
            }
        }
        findViewById<RecyclerView>(R.id.rp_trade_list).adapter = adapter

        // Starts disabled because nothing is selected before the first selection callback.
        findViewById<TextView>(R.id.complete_sel).isEnabled = false
        findViewById<TextView>(R.id.complete_sel).setBackgroundColor(resources.getColor(R.color.color_eeeeee))
        findViewById<TextView>(R.id.complete_sel).setOnClickListener {
            onCompleteClick(it)
        }
    }

    private fun onCompleteClick(v : View){
        // Second guard behind the disabled button, so an empty list is never forwarded.
        if(rpTradeList.isEmpty()){
            showActivityToast("请选择交易")
            return
        }
        // This screen stays open after forwarding and closes only when a TradeEvent arrives.
        startActivity(MultiRPTradeSettlementActivity.createIntent(rpTradeList))
    }
}
