package com.belnerel.bk.bean.db

/**
 * A way of paying a trade: the account it goes through.
 */
data class PayType(var payTypeId: String = "", var name: String = "")
