/*
 * Reads phone contacts through the ContentResolver and keeps those whose number passes
 * RegexUtils.isMobileExact. Before that check, spaces and dashes are removed and only the last 11
 * characters are kept. Each kept contact gets an uppercase A–Z index letter or '#'. A probe query
 * decides whether the provider accepts the phonebook_label column. The chosen third column then
 * serves both as the sort order and as the source of the index letter.
 */
@file:JvmName("ContactsLoader")

package com.belnerel.bk.utils

import android.content.Context
import com.blankj.utilcode.util.RegexUtils
import android.provider.ContactsContract.CommonDataKinds
import com.belnerel.bk.bean.db.ContactInfo
import java.util.Locale

fun loadContacts(context: Context): List<ContactInfo> {
    val list = mutableListOf<ContactInfo>()
    val uri = CommonDataKinds.Phone.CONTENT_URI
    val contentResolver = context.contentResolver
    val projection = arrayOf(
        CommonDataKinds.Phone.DISPLAY_NAME,
        CommonDataKinds.Phone.NUMBER,
        CommonDataKinds.Phone.SORT_KEY_PRIMARY
    )
    // Sort by phonebook_label when the provider supports it, otherwise fall back to sort_key
    projection[2] = "phonebook_label"
    try {
        // The probe only tests whether querying phonebook_label throws; its cursor is closed
        // unread.
        val phoneBookLabel = contentResolver.query(
            uri,
            arrayOf(
                "phonebook_label"
            ), null, null, null
        )
        if (phoneBookLabel != null) {
            phoneBookLabel.close()
        }
    } catch (e: Exception) {
        projection[2] = CommonDataKinds.Phone.SORT_KEY_PRIMARY
    }
    val cursor = contentResolver.query(
        uri, projection, null, null,
        projection[2]
    )
    try {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val contactDetails = ContactInfo()
                contactDetails.userName = cursor.getString(0)
                // Example: '+86 138-0013-8000' becomes '+8613800138000', 14 characters, and
                // trimming to the last 11 gives '13800138000'.
                var tempPhoneNumber = cursor.getString(1).replace(" ", "")
                    .replace("-", "")
                if (tempPhoneNumber.length > 11) {
                    tempPhoneNumber = tempPhoneNumber.substring(
                        tempPhoneNumber.length - 11,
                        tempPhoneNumber.length
                    )
                }
                // Numbers shorter than 11 characters or rejected by RegexUtils.isMobileExact are skipped.
                if (tempPhoneNumber.length != 11 || !RegexUtils.isMobileExact(tempPhoneNumber)) {
                    continue
                }
                val alias = cursor.getString(2)
                var nameSpell = ""
                // The letter comes from the first character of the label or sort key when one is
                // present, otherwise from the first character of the display name. Anything
                // outside A–Z, such as a digit, leaves nameSpell empty.
                if (contactDetails.userName.isNotEmpty()) {
                    if (alias.isNotEmpty()) {
                        nameSpell = alias.uppercase(Locale.getDefault())
                        nameSpell = if (nameSpell[0] in 'A'..'Z') {
                            nameSpell.substring(0, 1)
                        } else {
                            ""
                        }
                    } else {
                        val c = contactDetails.userName.substring(0, 1)
                        if (c.isNotEmpty()) {
                            nameSpell = c.substring(0, 1).uppercase(Locale.getDefault())
                            nameSpell = if (nameSpell[0] in 'A'..'Z') {
                                nameSpell
                            } else {
                                ""
                            }
                        }
                    }
                }
                // An empty nameSpell, which includes every contact with an empty name, groups the
                // contact under '#'.
                contactDetails.firstLetterOfName = if (nameSpell.isEmpty()) {
                    "#"
                } else {
                    nameSpell
                }
                contactDetails.mobilePhone = tempPhoneNumber

                // mobilePhone is always 11 characters here, so only an empty name can still drop
                // the contact.
                if (contactDetails.userName.isNotEmpty() &&
                    contactDetails.mobilePhone.isNotEmpty()
                ) {
                    list.add(contactDetails)
                }
            }
        }
    } finally {
        // Closing in finally releases the cursor even if reading a row throws.
        cursor?.close()
    }
    return list
}
