/*
 * Holds a money total together with the integer trade type it belongs to.
 */
package com.belnerel.bk.bean.db

data class TotalOutInMoney(val money: Double, val tradeType: Int)
