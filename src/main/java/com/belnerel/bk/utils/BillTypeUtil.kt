/*
 * Maps a bill type id string and a direction flag to a Chinese display label and a drawable. Where
 * a type has two labels, direction 0 picks the first and any other value picks the second. For
 * example, id "8" gives "收款" with 0 and "还款" with 1.
 */
package com.belnerel.bk.utils

import com.belnerel.bk.R

object BillTypeUtil {

    fun getBillTypeName(btId: String, direction: Int): String {
        return when (btId) {
            "1" -> "收款"
            "2" -> "发货款"
            "3" -> "付款"
            "4" -> "收货款"
            "5" -> if (direction == 0) "转入" else "转出"
            "6" -> "转账手续费"
            "7", "13" -> if (direction == 0) "借入款" else "借出款"
            "8" -> if (direction == 0) "收款" else "还款"
            "9" -> if (direction == 0) "利息收入" else "利息支出"
            "10" -> if (direction == 0) "余额增加" else "余额减少"
            "11", "12" -> "定金"
            else -> "未知"
        }
    }

    fun getBillTypeIcon(btId: String, direction: Int): Int {
        // Ids such as "11" and "12", which have a name but no branch here, get the generic
        // ic_bt_bill_item icon.
        return when (btId) {
            "3", "2" -> R.drawable.ic_btg_fu
            "1", "4" -> R.drawable.ic_btg_shou
            "5" -> R.drawable.ic_bt_out_in
            "6" -> R.drawable.ic_bt_shou_xu_fei
            "7", "13" -> R.drawable.ic_bt_borrow
            "8" -> if (direction == 0) R.drawable.ic_btg_shou else R.drawable.ic_btg_fu
            "9" -> R.drawable.ic_bt_fen_xi
            "10" -> R.drawable.ic_bt_balance
            else -> R.drawable.ic_bt_bill_item
        }
    }
}
