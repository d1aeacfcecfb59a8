/*
 * Collects database table names as compile-time constants, each prefixed with bk_, so they can be
 * used where constant expressions are required, such as annotations.
 */
package com.belnerel.bk.db

/**
 * 各数据表名字
 */
object TableName {

    /**
     * The queries in BookDao and BookSetDao write bk_book, bk_book_set and bk_group_member as
     * literal text, so renaming a constant here does not change those queries.
     */
    const val TB_NAME_USER = "bk_user"

    const val TB_NAME_USER_VIP = "bk_user_vip"

    const val TB_NAME_GROUP = "bk_group"

    /**
     * BookDao.queryAllBookInBookSetOld reads this table by its literal name to find members with
     * join_state=1.
     */
    const val TB_NAME_GROUP_MEMBER = "bk_group_member"

    /**
     * A separate table from bk_group_member; GenerateDefUserData writes a default member row into
     * each of the two.
     */
    const val TB_NAME_GROUP_MEMBER_NEW = "bk_group_member_new"

    const val TB_NAME_GROUP_CONTENT_PERMISSIONS = "bk_group_content_permissions"

    const val TB_NAME_USER_EXTRA = "bk_user_extra"

    const val TB_NAME_BOOK_SET = "bk_book_set"

    const val TB_NAME_BOOK = "bk_book"

    const val TB_NAME_BILL_TYPE = "bk_bill_type"

    const val TB_NAME_ACCOUNT = "bk_account"

    const val TB_NAME_TRANSFER = "bk_transfer"

    const val TB_NAME_TRADE = "bk_trade"

    const val TB_NAME_REMIND = "bk_remind"

    const val TB_NAME_TRADER = "bk_trader"

    const val TB_NAME_PROJECT = "bk_project"

    const val TB_NAME_SYNC = "bk_sync"

    const val TB_NAME_RECYCLE_BIN = "bk_recycle_bin"

    const val TB_NAME_IMAGE = "bk_image"

    const val TB_NAME_EXPORT_DATA = "bk_export_data"

    const val TB_NAME_LOAN = "bk_loan"

    const val TB_NAME_WAREHOUSE = "bk_warehouse"

    /**
     * 商品
     */
    const val TB_NAME_COMMODITY = "bk_commodity"

    /**
     * 商品类型
     */
    const val TB_NAME_COMMODITY_TYPE = "bk_commodity_type"

    /**
     * 商品单位
     */
    const val TB_NAME_COMMODITY_UNIT = "bk_commodity_unit"

    /**
     * 库存盘点记录
     */
    const val TB_NAME_INVENTORY_RECORD = "bk_inventory_record"

    /**
     * 商品生产模板
     */
    const val TB_NAME_COMMODITY_PRODUCE_TEMPLATE = "bk_commodity_produce_template"

    /**
     * 商品生产记录
     */
    const val TB_NAME_COMMODITY_PRODUCE_RECORD = "bk_commodity_produce_record"
}
