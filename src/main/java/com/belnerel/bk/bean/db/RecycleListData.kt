/*
 * Holds a recycle-bin id with an untyped payload and an integer type.
 */
package com.belnerel.bk.bean.db

class RecycleListData(var recycleBinId: String,
                      var data: Any?,
                      var type: Int)
