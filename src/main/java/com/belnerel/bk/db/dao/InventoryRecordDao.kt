/*
 * Reads and writes inventory records in t_inventory_record_5_13_1 through Room. Read queries build
 * InventoryRecordData by left-joining each record to its commodity, type and unit, so a record
 * still appears when those rows are missing, with the joined columns null.
 * addModifyInventoryRecord saves records, images and commodities in one transaction.
 * addVisitorUserInventoryRecord stamps records and optional commodities before inserting them
 * inside a Single. Both methods reach sibling DAOs through BkDb.getInstance().
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.bean.db.InventoryRecordData
import com.belnerel.bk.bean.net.InventoryRecordResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

@Dao
abstract class InventoryRecordDao {

    @Insert
    abstract fun insert(inventoryRecord: InventoryRecord)

    /**
     * Room inserts the list in one transaction, so a conflicting record aborts the whole batch.
     */
    @Insert
    abstract fun insert(inventoryRecords: List<InventoryRecord>)

    @Update
    abstract fun update(inventoryRecord: InventoryRecord)

    /**
     * Each record is matched by its primary key, and records with no stored row are skipped.
     */
    @Update
    abstract fun update(inventoryRecords: List<InventoryRecord>)

    /**
     * Loads a warehouse's records for one same_group_id, newest first, capped at 1000. The left
     * joins keep records whose commodity, type or unit row is missing and leave those columns
     * null.
     */
    @Query(
        "SELECT ir.*" +
        ", cy.commodity_type_id as commodity_type_id" +
        ", cy.name as commodity_name" +
        ", cy.cost_price as commodity_cost_price" +
        ", cy.price as commodity_price" +
        ", cy.stock as commodity_stock" +
        ", cy.valuation as commodity_valuation" +
        ", cy.commodity_unit_id as commodity_unit_id" +
        ", cy.warning_stock as commodity_warning_stock" +
        ", cy.has_image as commodity_has_image" +
        ", cy.same_group_id as same_group_id" +
        ",ct.name as commodity_type_name" +
        ",cu.name as commodity_unit_name" +
        " FROM t_inventory_record_5_13_1 AS ir " +
        " LEFT JOIN t_bookkeeping_5_13_1 AS cy ON cy.commodity_id = ir.commodity_id " +
        " LEFT JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = cy.commodity_type_id " +
        " LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = cy.commodity_unit_id " +
        " WHERE ir.operator_type != 2 AND ir.warehouse_id =:warehouseId AND ir.same_group_id = :sameGroupId" +
        " ORDER BY ir.add_time DESC LIMIT 1000"
    )
    abstract fun queryInventoryRecordDataBySameGroupId(
        sameGroupId: String,
        warehouseId: String
    ): Single<List<InventoryRecordData>>

    @Query(
        "SELECT ir.*" +
        ", cy.commodity_type_id as commodity_type_id" +

        ", cy.cost_price as commodity_cost_price" +

        ", cy.stock as commodity_stock" +
        ", cy.valuation as commodity_valuation" +
        ", cy.commodity_unit_id as commodity_unit_id" +
        ", cy.warning_stock as commodity_warning_stock" +
        ", cy.has_image as commodity_has_image" +
        ",ct.name as commodity_type_name" +
        ",cu.name as commodity_unit_name" +
        " FROM t_inventory_record_5_13_1 AS ir " +
        " LEFT JOIN t_bookkeeping_5_13_1 AS cy ON cy.commodity_id = ir.commodity_id " +
        " LEFT JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = cy.commodity_type_id " +
        " LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = cy.commodity_unit_id " +
        " WHERE ir.operator_type != 2 AND ir.warehouse_id =:warehouseId AND ir.trade_id =:tradeId AND ir.commodity_id =:commodityId" +
        " AND (ir.user_id =:userId OR ir.user_id is null)" +
        " ORDER BY ir.add_time DESC LIMIT 1"
    )
    /**
     * Returns only the newest record that matches the warehouse, trade and commodity, or null if
     * none does. Records whose user_id is null match any userId.
     */
    abstract fun queryInventoryRecordDeletedByWarehouseBeDeleted(
        warehouseId: String,
        userId: String,
        tradeId: String,
        commodityId: String
    ): InventoryRecordData?

    @Query(
        "SELECT ir.*" +
        ", cy.commodity_type_id as commodity_type_id" +
        ", cy.cost_price as commodity_cost_price" +
        ", cy.price as commodity_price" +
        ", cy.stock as commodity_stock" +
        ", cy.valuation as commodity_valuation" +
        ", cy.commodity_unit_id as commodity_unit_id" +
        ", cy.warning_stock as commodity_warning_stock" +
        ", cy.has_image as commodity_has_image" +
        ", cy.same_group_id as same_group_id" +

        ",ct.name as commodity_type_name" +
        ",cu.name as commodity_unit_name" +
        " FROM t_inventory_record_5_13_1 AS ir " +
        " LEFT JOIN t_bookkeeping_5_13_1 AS cy ON cy.commodity_id = ir.commodity_id " +
        " LEFT JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = cy.commodity_type_id " +
        " LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = cy.commodity_unit_id " +
        " WHERE ir.operator_type != 2 AND ir.warehouse_id =:warehouseId AND ir.has_trade = 0 AND (:nature is null OR ir.nature = :nature) AND " +
        " (ir.user_id =:userId OR ir.user_id is null) ORDER BY ir.add_time DESC LIMIT 1000"
    )
    /**
     * Returns only records with has_trade = 0. Because nature is a non-null Int here, the null
     * branch never applies and ir.nature must equal the argument. Results are newest first and
     * capped at 1000.
     */
    abstract fun queryAllInventoryRecord(
        warehouseId: String,
        nature: Int,
        userId: String
    ): Single<List<InventoryRecordData>>


    /**
     * 用于商品详情的入账记录
     */

    @Query(
        "SELECT ir.*" +
        ", cy.commodity_type_id as commodity_type_id" +
        ", cy.cost_price as commodity_cost_price" +
        ", cy.price as commodity_price" +
        ", cy.stock as commodity_stock" +
        ", cy.valuation as commodity_valuation" +
        ", cy.commodity_unit_id as commodity_unit_id" +
        ", cy.warning_stock as commodity_warning_stock" +
        ", cy.has_image as commodity_has_image" +
        ",ct.name as commodity_type_name" +
        ",cu.name as commodity_unit_name" +
        " FROM t_inventory_record_5_13_1 AS ir " +
        " LEFT JOIN t_bookkeeping_5_13_1 AS cy ON cy.commodity_id = ir.commodity_id " +
        " LEFT JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = cy.commodity_type_id " +
        " LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = cy.commodity_unit_id " +
        " WHERE ir.operator_type != 2 AND ir.warehouse_id =:warehouseId AND ir.commodity_id =:commodityId AND COALESCE(:commodityId,\"\") != \"\" AND " +
        " (ir.user_id =:userId OR ir.user_id is null) ORDER BY ir.add_time DESC"
    )
    /**
     * Has no row limit, so every matching record for the commodity comes back, newest first. An
     * empty commodityId yields an empty list through the COALESCE check.
     */
    abstract fun queryCommodityInventoryRecord(
        commodityId: String,
        warehouseId: String,
        userId: String
    ): Single<List<InventoryRecordData>>

    /**
     * 用于搜索商品的入账记录
     */

    @Query(
        "SELECT ir.*" +
        ", cy.commodity_type_id as commodity_type_id" +
        ", cy.cost_price as commodity_cost_price" +
        ", cy.price as commodity_price" +
        ", cy.stock as commodity_stock" +
        ", cy.valuation as commodity_valuation" +
        ", cy.commodity_unit_id as commodity_unit_id" +
        ", cy.warning_stock as commodity_warning_stock" +
        ", cy.has_image as commodity_has_image" +
        ",ct.name as commodity_type_name" +
        ",cu.name as commodity_unit_name" +
        " FROM t_inventory_record_5_13_1 AS ir " +
        " LEFT JOIN t_bookkeeping_5_13_1 AS cy ON cy.commodity_id = ir.commodity_id " +
        " LEFT JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = cy.commodity_type_id " +
        " LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = cy.commodity_unit_id " +
        " WHERE ir.operator_type != 2 AND cy.name like :keyword AND ir.warehouse_id =:warehouseId AND (ir.nature =:nature OR ir.nature is null) AND " +
        " (ir.user_id =:userId OR ir.user_id is null) ORDER BY ir.add_time DESC LIMIT 1000 "

    )
    abstract fun queryWarehouseInventoryRecord(
        groupId: String,
        warehouseId: String,
        limit: Int,
        date: String
    ): Single<List<InventoryRecordData>>

    /**
     * Runs synchronously and returns null both for a missing id and for a row with operator_type
     * 2.
     */
    @Query("Select * from t_inventory_record_5_13_1 WHERE inventory_record_id = :inventoryRecordId AND operator_type != 2")
    abstract fun queryForId(inventoryRecordId: String): InventoryRecord?

    @Query("SELECT * FROM t_inventory_record_5_13_1 WHERE operator_type != 2 AND (same_group_id = :sameGroupId OR same_inventory_id = :sameGroupId) AND warehouse_id = :warehouseId LIMIT 1000")
    abstract fun queryInventoryRecordBySameGroupId(
        sameGroupId: String,
        warehouseId: String
    ): Single<List<InventoryRecord>>

    @Query("SELECT * FROM t_inventory_record_5_13_1 WHERE operator_type != 2 AND (trade_id = :tradeId OR original_trade_id = :tradeId) AND warehouse_id = :warehouseId LIMIT  1000")
    abstract fun queryInventoryRecordByTradeId(
        groupId: String,
        tradeId: String
    ): Single<List<InventoryRecord>>

    /**
     * The whole body runs in one transaction: an exception from any insert or update rolls back
     * the records, images and commodities together.
     */
    fun addModifyInventoryRecord(
        inventoryRecordResult: InventoryRecordResult,
        isModify: Boolean
    ) {
        BkDb.getInstance().runInTransaction {
            for (inventoryRecord in inventoryRecordResult.inventoryRecords) {
                // A new save inserts each record directly. On modify, each record is looked up by
                // id and inserted if absent or updated if present, so a modify can also add
                // records.
                if (!isModify) {
                    insert(inventoryRecord)
                } else {
                    if (queryForId(inventoryRecord.inventoryRecordId) == null) {
                        insert(inventoryRecord)
                    } else {
                        update(inventoryRecord)
                    }
                }
            }
            // Images are split the same way as in CommodityDao.addModifyCommodity: one bulk insert
            // for a new save, and a per-name upsert through queryImageByName for a modify.
            inventoryRecordResult.images?.let { images ->
                val imageDao = BkDb.getInstance().imageDao()
                if (!isModify) {
                    imageDao.insert(images)
                } else {
                    for (image in images) {
                        if ((imageDao.queryImageByName(image.imageName)) == null) {
                            imageDao.insert(image)
                        } else {
                            imageDao.update(image)
                        }
                    }
                }
            }
            // Commodities are always inserted, even when isModify is true, so a commodity that is
            // already stored makes the insert abort and rolls back the transaction.
            inventoryRecordResult.commoditys?.let { commoditys ->
                BkDb.getInstance().commodityDao().insert(commoditys)
            }

        }

    }

    @Query("SELECT * FROM t_inventory_record_5_13_1 WHERE warehouse_id = :warehouseId AND commodity_id in (:commodityIds) AND add_time >= :startTime AND add_time <= :finishTime AND operator_type != 2 ORDER BY add_time DESC")
    abstract fun exportInventoryRecordData(
        groupId: String,
        warehouseIds: List<String>,
        startDate: String,
        endDate: String
    ): Single<List<InventoryRecordData>>

    /**
     * Every record and commodity gets the same timestamp and version, so all rows written by one
     * call share identical addTime, updateTime and version values.
     */
    fun addVisitorUserInventoryRecord(
        inventoryRecords: List<InventoryRecord>,
        commodities: ArrayList<Commodity>? = null
    ): Single<Boolean> {
        return Single.create {
            try {
                val now = DateUtils.instance.formatCurrentTime()
                val version = System.currentTimeMillis()
                // All records are stamped before the batch insert, and commodities, if given, are
                // stamped and inserted after the records.
                for (inventoryRecord in inventoryRecords) {
                    inventoryRecord.addTime = now
                    inventoryRecord.updateTime = now
                    inventoryRecord.version = version
                    inventoryRecord.operatorType = 0
                }
                insert(inventoryRecords)
                // commodities defaults to null; in that case only the inventory records are
                // written.
                commodities?.let {
                    for (commodity in commodities) {
                        commodity.addTime = now
                        commodity.updateTime = now
                        commodity.version = version
                        commodity.operatorType = 0
                    }
                    BkDb.getInstance().commodityDao().insert(commodities)
                }

                it.onSuccess(true)
            } catch (e: Exception) {
                it.onSuccess(false)
                throw java.lang.RuntimeException("addVisitorUserCommodityUnit failed->", e)
            }
        }
    }
}
