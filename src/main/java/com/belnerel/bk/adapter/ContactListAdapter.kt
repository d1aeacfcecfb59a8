/*
 * Turns a flat contact list into rows grouped by letter, using section rows (type 0) and contact
 * rows (type 1). setContacts sorts the contacts by the first character of firstLetterOfName. It
 * adds a section row the first time each letter appears, records that letter in letters and then
 * pushes the rows into the adapter. findPosition uses letters and the same rows to turn a letter
 * into an adapter position for scrolling.
 */
package com.belnerel.bk.adapter

import com.belnerel.bk.R
import com.belnerel.bk.bean.db.ContactInfo
import com.belnerel.bk.bean.db.ContactInfoData
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.Collections

/**
 * 联系人列表
 */
class ContactListAdapter(dataList: List<ContactInfoData>?) : BaseMultiItemQuickAdapter<ContactInfoData, BaseViewHolder>(dataList) {

    /**
     * Letters that already have a section row. setContacts uses it to avoid duplicate sections,
     * and findPosition uses it as a quick check before scanning.
     */
    private val letters = mutableListOf<String>()

    private val dataList = mutableListOf<ContactInfoData>()

    init {
        addItemType(0, R.layout.contact_list_item_pinyin)
        addItemType(1, R.layout.contact_list_item_details)
    }

    /**
     * Subtracts character codes, so contacts are ordered by the code value of their first letter.
     */
    private fun compareByLetter(o1: ContactInfo, o2: ContactInfo): Int {
        return firstLetterOf(o1) - firstLetterOf(o2)
    }

    private fun firstLetterOf(info: ContactInfo): Char {
        // Requires a non-empty firstLetterOfName, because index 0 of an empty string throws.
        return info.firstLetterOfName[0]
    }

    override fun convert(helper: BaseViewHolder, item: ContactInfoData) {
        if (item.itemType == 0) {
            helper.setText(R.id.tvContactSection, item.pinyin)
        } else {
            helper.setText(R.id.tvNameItem, item.contactInfo!!.userName)
        }
    }

    /**
     * Returns the adapter position of the section row for character, shifted
     * by header count; -1 if no section has that letter.
     */
    fun findPosition(character: String): Int {
        val contains = letters.contains(character)
        if (contains) {
            for (index in dataList.indices) {
                val node = dataList[index]
                if (node.itemType == 0 && node.pinyin == character) {
                    // For the rows A, A1, B, B1, B2, a call with "B" finds index 2 and returns 2
                    // plus the header count.
                    return index + headerLayoutCount
                }
            }
        }
        return -1
    }

    fun setContacts(contactInfoList: MutableList<ContactInfo>) {
        letters.clear()
        dataList.clear()
        // Collections.sort is stable, so contacts that share a letter keep their input order. For
        // example, B1, A1, B2 becomes A1, B1, B2, and the rows become A, A1, B, B1, B2.
        Collections.sort(contactInfoList) { info1, info2 -> compareByLetter(info1, info2) }
        contactInfoList.forEach {
            val firstLetter = firstLetterOf(it)
            if (!letters.contains(firstLetter.toString())) {
                val str = firstLetter.toString()
                letters.add(str)
                dataList.add(ContactInfoData(null, str, 0))
            }
            dataList.add(ContactInfoData(it, null, 1))
        }
        setNewData(dataList)
    }
}
