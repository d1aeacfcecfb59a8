/*
 * Wraps a HashMap of string lists in a type marked java.io.Serializable.
 */
package com.belnerel.bk.bean.db

import java.io.Serializable

data class SerializableHashMap(
    val data: HashMap<String, List<String>>
) : Serializable {
}
