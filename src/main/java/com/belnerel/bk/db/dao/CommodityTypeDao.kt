/*
 * Reads and writes commodity types in t_bk_commodity_type through Room. The reads skip rows with
 * operator_type 2 and filter by user or warehouse unless the filter argument is empty.
 * addModifyDelete sends a single type to insert or update depending on its operatorType argument.
 * addVisitorUserCommodityType stamps times and version before inserting, inside a Single that runs
 * on subscription.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

@Dao
abstract class CommodityTypeDao {

    /**
     * An empty userId turns the user filter off through COALESCE: "" returns every user's types,
     * while "u1" returns only u1's. Results are sorted by name, descending.
     */
    @Query("SELECT * FROM t_bk_commodity_type WHERE operator_type != 2 AND (COALESCE(:userId,\"\") = \"\" OR user_id =:userId) ORDER BY name desc")
    abstract fun queryAllCommodityTypes(userId: String): Single<List<CommodityType>>

    @Insert
    abstract fun insert(commodityType: CommodityType)

    /**
     * Returns how many types, excluding operator_type 2, share the name. An empty warehouseId
     * skips the user and warehouse match, so the count covers everything; a non-empty one requires
     * both userId and warehouseId to match.
     */
    @Query("SELECT count(*) from t_bk_commodity_type where operator_type !=2 AND (COALESCE(:warehouseId,\"\") = \"\" OR (user_id =:userId AND warehouse_id =:warehouseId)) And name =:name")
    abstract fun queryHasSameNameCommodityType(name: String, warehouseId: String, userId: String): Int

    @Update
    abstract fun update(commodityUnit: CommodityType)

    @Update
    abstract fun update(commodityTypes: List<CommodityType>)

    /**
     * There is no operator_type filter here, so a row with operator_type 2 is still returned. If
     * no row exists, the Single fails with EmptyResultSetException.
     */
    @Query("Select * from t_bk_commodity_type WHERE commodity_type_id = :commodityTypeId LIMIT 1")
    abstract fun queryForId(commodityTypeId: String): Single<CommodityType>

    /**
     * When subscribed, stamps addTime and updateTime with one formatted timestamp, version with
     * epoch milliseconds and operatorType with 0, then inserts the type.
     */
    fun addVisitorUserCommodityType(commodityType: CommodityType): Single<Boolean> {
        return Single.create {
            try {
                val now = DateUtils.instance.formatCurrentTime()
                val version = System.currentTimeMillis()
                commodityType.addTime = now
                commodityType.updateTime = now
                commodityType.version = version
                commodityType.operatorType = 0
                insert(commodityType)
                it.onSuccess(true)
            } catch (e: Exception) {
                it.onSuccess(false)
                throw java.lang.RuntimeException("addVisitorUserCommodityType failed->", e)
            }
        }
    }

    /**
     * operatorType 0 inserts and every other value updates, so any change the caller wants stored
     * must already be set on the entity's fields.
     */
    fun addModifyDelete(commodityType: CommodityType, operatorType: Int) {
        if (operatorType == 0) {
            insert(commodityType)
        } else {
            update(commodityType)
        }
    }
}
