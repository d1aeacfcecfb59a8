package com.belnerel.bk.bean.db

/**
 * A trade being settled, the date the settlement is booked on and the account it goes through.
 */
class RpTradeSettlementListData<T>(val data: T? = null, var date: String = "", var accountId: String? = null, var accountName: String? = null)
