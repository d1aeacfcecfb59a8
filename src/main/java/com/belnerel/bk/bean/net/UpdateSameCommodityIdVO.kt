/*
 * Carries a list of Commodity records and a list of Image records together.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.Image

/**
 * Both lists start empty and mutable, but their nullable types also allow null.
 */
data class UpdateSameCommodityIdVO(
        val commoditys: MutableList<Commodity>? = mutableListOf(),
        val images: MutableList<Image>? = mutableListOf()
)
