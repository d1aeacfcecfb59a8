package com.belnerel.bk.bean.net

/**
 * @Desc:         创建/加入分组时返回的数据
 */
data class AddJoinResult(var groupId: String = "")
