/*
 * Pairs one Commodity with an optional Image list, which is null when not given.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.Image

data class CommodityData(
    val commodity: Commodity = Commodity(),
    val imageList: List<Image>? = null
)
