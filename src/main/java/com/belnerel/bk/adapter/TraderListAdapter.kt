/*
 * Shows traders in sections by initial, meaning the first pinyin letter for a Chinese first
 * character and the uppercased character otherwise. setTraderList sorts the traders by that
 * initial, then puts a type 0 section row with the letter ahead of the first trader of each
 * initial and a type 1 row for every trader. getSectionPosition finds where a letter's traders
 * begin in that list.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TraderData
import com.belnerel.bk.db.table.Trader
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.Collections
import pinyin.PinyinUtil

class TraderListAdapter(list: List<TraderData>? = null) : BaseMultiItemQuickAdapter<TraderData, BaseViewHolder>(list) {
  private val sectionLetters = arrayListOf<String>()
  private val items = arrayListOf<TraderData>()

  init {
    addItemType(0, R.layout.item_trader_list_section)
    addItemType(1, R.layout.item_trader_list)
  }

  private fun getPinyinInitial(trader: Trader): Char {
    // Throws if a trader's name is empty.
    val first = trader.name[0]
    return if (PinyinUtil.isChinese(first)) {
      PinyinUtil.toPinyin(first)[0]
    } else {
      first.toUpperCase()
    }
  }

  private fun compareByInitial(trader: Trader, trader1: Trader): Int {
    // Subtracting the characters orders initials by code point, and because Collections.sort is
    // stable, traders with the same initial keep their input order.
    return getPinyinInitial(trader) - getPinyinInitial(trader1)
  }

  override fun convert(helper: BaseViewHolder, item: TraderData) {
    if (item.getItemType() == 0) {
      helper.setText(R.id.tvPinYin, item.pinyin)
    } else {
      helper.setText(R.id.tvName, item.trader!!.name)
    }
  }

  /**
   * Returns the position of the first trader row for the letter, not of its section row, counting
   * header views, or -1 if no trader has that initial.
   */
  fun getSectionPosition(character: String): Int {
    if (sectionLetters.contains(character)) {
      var i = 0
      val l = items.size - 1
      while (i <= l) {
        if (items[i].getItemType() == 1) {
          val pinYin = items[i].trader!!.run { getPinyinInitial(this) }
          if (pinYin.toString() == character) {
            return i + headerLayoutCount
          }
        }
        i++
      }
    }
    return -1
  }

  fun setTraderList(traderList: List<Trader>) {
    sectionLetters.clear()
    items.clear()
    // Sorts the caller's list in place.
    Collections.sort(traderList, { trader, trader1 ->
      compareByInitial(trader, trader1)
    })
    traderList.forEach {
      val pinyin = getPinyinInitial(it)
      val pinyinStr = pinyin.toString()
      if (!sectionLetters.contains(pinyinStr)) {
        sectionLetters.add(pinyinStr)
        items.add(TraderData(null, pinyinStr, 0))
      }
      items.add(TraderData(it, null, 1))
    }
    setNewData(items)
  }
}
