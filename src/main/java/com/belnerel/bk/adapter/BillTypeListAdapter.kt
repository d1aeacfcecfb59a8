/*
 * Adapter that keeps its own copy of the bill types, plus one extra cell at the end. setData
 * replaces the copy and selectBillType sets the billId to highlight. Both, like setState, redraw
 * the whole grid with notifyDataSetChanged. Each bound cell sends its click to the listener: a
 * type cell to onBillTypeClick and the last cell to onAddBillType.
 */
package com.belnerel.bk.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.R
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.view.BkImageView

/**
 * The bill type grid of the trade forms: one cell per bill type, the selected one tinted, and a
 * last "设置" cell that asks for the bill type manager. State 1 is the list's second mode, which
 * Back on the forms turns back to 0.
 */
class BillTypeListAdapter(private val recyclerView: RecyclerView) : RecyclerView.Adapter<BillTypeListAdapter.Holder>() {

    interface BillTypeClickListener {
        fun onBillTypeClick(billType: BillType)

        fun onAddBillType()
    }

    private val billTypes = ArrayList<BillType>()
    private var selectedId: String? = null
    private var listener: BillTypeClickListener? = null
    var state = 0
        private set

    fun setBillTypeClickListener(listener: BillTypeClickListener) {
        this.listener = listener
    }

    fun setData(list: List<BillType>) {
        billTypes.clear()
        billTypes.addAll(list)
        notifyDataSetChanged()
    }

    fun selectBillType(billId: String?) {
        selectedId = billId
        notifyDataSetChanged()
    }

    fun setState(state: Int) {
        this.state = state
        notifyDataSetChanged()
    }

    /**
     * The extra item is the settings cell. For example, 5 types give 6 items, and position 5 is
     * the settings cell.
     */
    override fun getItemCount(): Int = billTypes.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(recyclerView.context).inflate(R.layout.item_bill_type_icon, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val icon = holder.itemView.findViewById<BkImageView>(R.id.icon)
        val name = holder.itemView.findViewById<TextView>(R.id.icName)
        if (position == billTypes.size) {
            // Holders are recycled, so the selected-state tint a type cell left behind is cleared
            // before the plain icon is set.
            icon.clearImageState()
            icon.setImageResource(R.drawable.ic_bt_bill_item)
            icon.setBackgroundResource(R.drawable.bg_ic_def)
            name.text = "设置"
            holder.itemView.setOnClickListener { listener?.onAddBillType() }
            return
        }
        val billType = billTypes[position]
        // When selectedId is null, only a type whose billId is also null is highlighted.
        if (billType.billId == selectedId) {
            icon.setImageState(BkImageView.ImageStateBuilder().setIcon(billType.icon).setColor("#ffffff"))
            icon.setBackgroundResource(R.drawable.bg_ic_sel)
        } else {
            icon.clearImageState()
            icon.setImageName(billType.icon)
            icon.setBackgroundResource(R.drawable.bg_ic_def)
        }
        name.text = billType.name
        // The click handler captures this bind's billType, so each rebind replaces it.
        holder.itemView.setOnClickListener { listener?.onBillTypeClick(billType) }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
