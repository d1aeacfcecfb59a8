/*
 * Shows bill type icons and highlights the one whose icon name equals selectedIcon with a white
 * image on a selected background.
 */
package com.belnerel.bk.adapter

import android.view.View
import android.widget.TextView
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.BillTypeData
import com.belnerel.bk.view.BkImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BillTypeAdapter(layoutResID: Int) : BaseQuickAdapter<BillTypeData, BaseViewHolder>(layoutResID) {

    /**
     * Null until the first selectIcon, so no row starts highlighted; matching is by icon name, so
     * items sharing an icon all highlight.
     */
    private var selectedIcon: String? = null;

    override fun convert(helper: BaseViewHolder, item: BillTypeData) {
        helper.getView<TextView>(R.id.icName).visibility = View.GONE
        val bkImageView = helper.getView<BkImageView>(R.id.icon)
        if (selectedIcon == item.icon) {
            val state = BkImageView.ImageStateBuilder().setIcon(item.icon).setColor("#ffffff")
            bkImageView.setImageState(state)
            bkImageView.setBackgroundResource(R.drawable.bg_ic_sel);
        } else {
            // Clears the image state because a recycled view may still carry the selected look.
            bkImageView.clearImageState()
            bkImageView.setImageName(item.icon)
            bkImageView.setBackgroundResource(R.drawable.bg_ic_def)
        }
    }

    fun selectIcon(iconName: String, position: Int) {
        // Finds the old selection by icon name before selectedIcon changes, so both old and new
        // rows get rebound.
        val findIndex = data.indexOfFirst { it.icon == selectedIcon };
        if (findIndex != -1) {
            notifyItemChanged(findIndex)
        }
        notifyItemChanged(position)
        selectedIcon = iconName
    }
}
