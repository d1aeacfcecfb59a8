/*
 * Generates a random UUID string with its hyphens removed, leaving 32 hex characters.
 */
package com.belnerel.bk.utils

import java.util.UUID

object UuidUtil {

    fun generateUuid(): String {
        return UUID.randomUUID().toString().replace("-".toRegex(), "")
    }
}
