package com.belnerel.bk.bean.db

/**
 * Every parameter has a default, so the JVM also gets a no-argument constructor.
 */
data class TradeExportData(
    //账单ID
    var tradeId: String = "",
    //分类父名称
    var bpName: String = "",
    //交易类型
    var tradeType: String = "",
    var btName: String = "",
    //金额
    var money: Double = 0.0,
    //交易时间
    var date: String = "",
    //账户名
    var accountName: String? = "",
    //交易人
    var traderName: String? = "",
    //商品信息
    var commodityInfo: String? = "",
    //备注
    var memo: String? = "",
    //图片列表
    var imageList: String = ""
)
