package com.belnerel.bk.bean.db

/**
 * 导出库存记录表格列
 */
data class InventoryRecordExportData(
    var warehouseName: String = "",     // 仓库名称
    var type: String = "",              // 库存记录类型
    var commodityInfo: String = "",     // 商品详情
    var amountInfo: String = "",        // 数量及单位详情
    var date: String = "",              // 发生日期
    var memo: String = ""               // 备注
)
