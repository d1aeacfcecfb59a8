package com.belnerel.bk.bean.db

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A row of the contact list: 0 a letter header (pinyin), 1 a contact.
 */
class ContactInfoData(val contactInfo: ContactInfo?, val pinyin: String?, itemType: Int) : MultiItemEntity {
    private val type = itemType

    override fun getItemType(): Int = type
}
