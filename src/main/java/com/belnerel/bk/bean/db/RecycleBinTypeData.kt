package com.belnerel.bk.bean.db

/**
 * A recycle-bin filter: -1 all, otherwise the RecycleBin type it shows.
 */
data class RecycleBinTypeData(var typeId: Int, var typeName: String)
