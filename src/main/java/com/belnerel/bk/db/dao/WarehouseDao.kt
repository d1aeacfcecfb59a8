/*
 * Stores and reads warehouses through Room, sums commodity totalPrice per warehouse for a book set
 * or a list of ids, and applies warehouse deletions together with their inventory records,
 * commodities and commodity types. Reads are scoped by user and skip operatorType 2. The sum
 * queries inner-join commodity, commodity_Type and cost, so a warehouse with no commodity linked
 * to a cost yields no row. deleteWarehouse writes through the other DAOs of the same BkDb inside
 * one transaction.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.bean.db.WarehouseItemTempData
import com.belnerel.bk.bean.db.WarehouseTempData
import com.belnerel.bk.bean.net.WarehouseDeleteResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Warehouse
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

@Dao
abstract class WarehouseDao {

    /**
     * With IGNORE, inserting a warehouse whose id already exists is skipped without error, and the
     * stored row keeps its values.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insert(warehouse: Warehouse)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(warehouse: Warehouse)

    /**
     * Each warehouse is matched on its primary key.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(warehouseList: MutableList<Warehouse>?)

    @Query("select * from warehouse where userId=:userId and operatorType!=2 order by `order` asc")
    abstract fun getAllWarehouses(userId: String): MutableList<Warehouse>?

    @Query("select * from warehouse where userId=:userId and operatorType!=2 order by `order` asc")
    abstract fun getAllWarehousesIgnoreDelete(userId: String): MutableList<Warehouse>?

    @Query("select w.warehouseName, sum(totalPrice) totalPrice, w.id as warehouseId, ct.costId, c.costName, c.mainType, c.icon from warehouse w inner join commodity cm on w.id=cm.warehouseId inner join commodity_Type ct on cm.id=ct.commodityId inner join cost c on ct.costId=c.id where w.userId=:userId and w.bookSetId=:bookSetId and w.operatorType!=2 group by w.id order by w.`order` asc")
    abstract fun getWarehouseMoney(userId: String, bookSetId: String): Single<MutableList<WarehouseTempData>>

    /**
     * The id filter sits in the cost join condition rather than in WHERE, but because every join
     * is inner it still limits the rows to the listed warehouses. itemTotalPrice sums totalPrice
     * over all joined rows of each warehouse.
     */
    @Query("select w.warehouseName, sum(totalPrice) itemTotalPrice, w.id as itemId from warehouse w inner join commodity cm on w.id=cm.warehouseId inner join commodity_Type ct on cm.id=ct.commodityId inner join cost c on ct.costId=c.id and w.id in(:warehouseIdList) where w.userId=:userId and w.operatorType!=2 group by w.id order by w.`order` asc")
    abstract fun getWarehouseListMoney(userId: String, warehouseIdList: MutableList<String>?): Single<MutableList<WarehouseItemTempData>>

    /**
     * This is a synchronous Room call, so it must not run on the main thread unless the database
     * allows main-thread queries.
     */
    @Query("select * from warehouse where id=:warehouseId and operatorType!=2")
    abstract fun queryForId(warehouseId: String): Warehouse

    // ------------------------ 业务相关方法 ---------------------
    fun addVisitorUserWarehouse(warehouse: Warehouse): Single<Boolean> {
        // No transaction is used here, and the single insert runs when the Single is subscribed.
        // Because insert uses IGNORE, an existing id leaves the row unchanged and the Single still
        // emits true.
        return Single.create { emitter ->
            try {
                // All three stamp fields and operatorType 0 are set on the object before the
                // insert.
                val time = DateUtils.formatCurrentTime()
                val version = System.currentTimeMillis()

                warehouse.addTime = time
                warehouse.updateTime = time
                warehouse.version = version
                warehouse.operatorType = 0
                insert(warehouse)
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onSuccess(false)
                throw RuntimeException("addVisitorUserWarehouse failed->", e)
            }
        }
    }

    fun deleteWarehouse(warehouseDeleteResult: WarehouseDeleteResult) {
        BkDb.getInstance().runInTransaction {
            // Each part of the result is optional and updated only when it is non-null, all in one
            // transaction, so a failure in any of the four updates rolls back the others.
            val warehouse = warehouseDeleteResult.warehouse
            if (warehouse != null) {
                update(warehouse)
            }
            val inventoryRecordList = warehouseDeleteResult.inventoryRecordList
            if (inventoryRecordList != null) {
                BkDb.getInstance().inventoryRecordDao().update(inventoryRecordList)
            }
            val commodityList = warehouseDeleteResult.commodityList
            if (commodityList != null) {
                BkDb.getInstance().commodityDao().update(commodityList)
            }
            val commodityTypeList = warehouseDeleteResult.commodityTypeList
            if (commodityTypeList != null) {
                BkDb.getInstance().commodityTypeDao().update(commodityTypeList)
            }
        }
    }
}
