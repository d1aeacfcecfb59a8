/*
 * Keeps optional features ordered by featureOrder: addFeatureItem inserts an item in order only
 * when its feature type is not already present, and removeFeatureItem deletes by type. Both adjust
 * the RecyclerView's vertical padding, 9dp while items are present and 0dp once the list is empty.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.bean.db.FeatureType
import com.belnerel.bk.bean.db.OptionalFeatureListData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class OptionalFeatureListAdapter(layoutResId: Int) : BaseQuickAdapter<OptionalFeatureListData, BaseViewHolder>(layoutResId, null) {
    private fun findByFeatureType(type: FeatureType): OptionalFeatureListData? {
        for (item in data) {
            if (item.featureType == type) {
                return item
            }
        }
        return null
    }

    override fun convert(holder: BaseViewHolder, item: OptionalFeatureListData) {
        holder.setText(R.id.tv_feature_name, item.featureName)
    }

    fun addFeatureItem(item: OptionalFeatureListData) {
        var findIndex = -1
        val findByFeatureType = findByFeatureType(item.featureType)
        // An existing entry of the same type leaves findIndex at -1, so the new item is not added.
        if (findByFeatureType == null) {
            findIndex = 0
            if (!data.isEmpty()) {
                // insert before the first item with a higher order, or at the end
                findIndex = data.indexOfFirst {
                    // Strict less-than places equal orders after existing ones: orders 1, 3, 5 and
                    // a new 3 give index 2, after the old 3.
                    item.featureOrder < it.featureOrder
                }

                if (findIndex == -1) {
                    findIndex = data.size
                }
            }
        }

        if (findIndex != -1) {
            addData(findIndex, item)
        }

        if (!data.isEmpty()) {
            recyclerView.setPadding(SizeUtils.dp2px(16f), SizeUtils.dp2px(9f), SizeUtils.dp2px(16f), SizeUtils.dp2px(9f))
        }
    }

    fun removeFeatureItem(featureType: FeatureType) {
        // Removes only the first entry that matches the type.
        val findIndex = data.indexOfFirst {
            it.featureType == featureType
        }

        if (findIndex != -1) {
            remove(findIndex)
        }

        if (data.isEmpty()) {
            recyclerView.setPadding(SizeUtils.dp2px(16f), SizeUtils.dp2px(0f), SizeUtils.dp2px(16f), SizeUtils.dp2px(0f))
        }
    }
}
