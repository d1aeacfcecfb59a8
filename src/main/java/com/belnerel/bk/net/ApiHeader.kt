/*
 * Builds a fresh request-header map on each call: fixed version, client, app id and user type,
 * plus the access token read from shared preferences at that moment.
 */
package com.belnerel.bk.net

import com.blankj.utilcode.util.SPStaticUtils
import header.HeaderProvider

import java.util.HashMap

class ApiHeader : HeaderProvider {
    override fun buildHeaders(): Map<String, String> {
        val header = HashMap<String, String>()
        header["appVersion"] = "3.2.4"
        header["client"] = "android"
        val token = SPStaticUtils.getString("SP_KEY_ACCESS_TOKEN")
        header["token"] = token
        header["appId"] = "com.belnerel.bk"
        header["userType"] = "boss"
        return header
    }
}
