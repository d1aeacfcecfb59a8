/*
 * Pairs a projectId string with a projectName in a read-only value.
 */
package com.belnerel.bk.bean.db

data class ProjectItem(
    val projectId: String,
    val projectName: String
)
