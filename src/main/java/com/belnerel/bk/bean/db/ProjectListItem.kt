package com.belnerel.bk.bean.db

/**
 * Fields are var, so mutating one changes equals and hashCode results.
 */
data class ProjectListItem(
    var projectId: String,
    //项目名
    var name: String,
    //封面
    var cover: String,
    //状态
    var state: Int,
    //备注
    var memo: String?,
    //项目总支出
    var totalOut: Double,
    //项目总收入
    var totalIn: Double,
    //项目未结清金额
    var totalLeft: Double,
    //添加时间
    var addTime: String,
    var orderNum: Int
)
