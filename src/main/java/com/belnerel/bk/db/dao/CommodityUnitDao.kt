/*
 * Reads and writes commodity units in t_commodity_unit_9_18_0 and mirrors the commodity type DAO.
 * Reads skip operator_type 2. addModifyDelete chooses insert or update from its argument.
 * addVisitorUserCommodityUnit stamps a unit before inserting it inside a Single. Besides lists and
 * lookups by id, it offers a name-only lookup and a same-name count.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.db.table.CommodityUnit
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

@Dao
abstract class CommodityUnitDao {

    /**
     * An empty userId turns the user filter off and returns units of all users. There is no ORDER
     * BY, so the order is not guaranteed.
     */
    @Query("SELECT * FROM t_commodity_unit_9_18_0 WHERE operator_type != 2 AND (COALESCE(:userId,\"\") = \"\" OR user_id =:userId)")
    abstract fun queryAllCommodityUnits(userId: String): Single<List<CommodityUnit>>

    @Insert
    abstract fun insert(commodityUnit: CommodityUnit)

    /**
     * Room inserts the list in one transaction, so any conflicting unit aborts and rolls back the
     * whole batch.
     */
    @Insert
    abstract fun insert(commodityUnits: List<CommodityUnit>)

    @Update
    abstract fun update(commodityUnit: CommodityUnit)

    /**
     * userId, warehouseId and name must all match; unlike the same-name count in the type DAO,
     * there is no COALESCE shortcut that widens the search.
     */
    @Query("SELECT count(*) from t_commodity_unit_9_18_0 WHERE operator_type !=2 AND (user_id =:userId AND warehouse_id =:warehouseId) AND name =:name")
    abstract fun queryHasSameNameUnit(name: String, warehouseId: String, userId: String): Int

    /**
     * Returns only the unit's name, or null when no unit with operator_type other than 2 has that
     * id.
     */
    @Query("Select name from t_commodity_unit_9_18_0 WHERE commodity_unit_id = :id AND operator_type != 2 LIMIT 1")
    abstract fun queryUnitNameById(id: String): String?

    @Query("Select count(*) from t_commodity_unit_9_18_0 WHERE operator_type != 2 AND commodity_unit_id = :unitId AND org_code = '2'  AND operator_type != 2  LIMIT 1")
    abstract fun checkDefUnit(unitId: String): Int

    /**
     * Fails the Single with EmptyResultSetException when no unit with operator_type other than 2
     * has the id.
     */
    @Query("Select * from t_commodity_unit_9_18_0 WHERE commodity_unit_id = :commodityUnitId AND operator_type != 2 LIMIT 1")
    abstract fun queryForId(commodityUnitId: String): Single<CommodityUnit>

    /**
     * Uses the same stamping as the other visitor inserts, all on subscription: one formatted time
     * for addTime and updateTime, epoch milliseconds for version and operatorType 0, then the
     * insert.
     */
    fun addVisitorUserCommodityUnit(commodityUnit: CommodityUnit): Single<Boolean> {
        return Single.create {
            try {
                val now = DateUtils.instance.formatCurrentTime()
                val version = System.currentTimeMillis()
                commodityUnit.addTime = now
                commodityUnit.updateTime = now
                commodityUnit.version = version
                commodityUnit.operatorType = 0
                insert(commodityUnit)
                it.onSuccess(true)
            } catch (e: Exception) {
                it.onSuccess(false)
                throw java.lang.RuntimeException("addVisitorUserCommodityUnit failed->", e)
            }
        }
    }

    /**
     * operatorType 0 inserts; any other value updates the stored row by primary key.
     */
    fun addModifyDelete(commodityUnit: CommodityUnit, operatorType: Int) {
        if (operatorType == 0) {
            insert(commodityUnit)
        } else {
            update(commodityUnit)
        }
    }
}
