/*
 * Holds the user id, group id and token returned by login.
 */
package com.belnerel.bk.bean.net

data class LoginResult(val userId: String = "",
                       val groupId: String = "",
                       val token: String = "")
