/*
 * Reads and writes commodity rows in t_bookkeeping_5_13_1 through Room, which generates the
 * abstract members, while the concrete methods combine them with other DAOs taken from
 * BkDb.getInstance(). The listing queries fill CommodityData by inner-joining the commodity type
 * table and left-joining the unit table. Most reads keep only nature = 0 and skip rows with
 * operator_type 2. Writes come in three shapes: addModifyCommodity saves a commodity and upserts
 * its images; checkSameCommodityId and deleteCommodity apply updates passed in by the caller;
 * addVisitorUserCommodity stamps times and version before inserting. Methods returning Single do
 * their work when subscribed, and the others run synchronously on the calling thread.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.bean.net.CommodityDeleteResult
import com.belnerel.bk.bean.net.UpdateSameCommodityIdVO
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.utils.DateUtils
import io.reactivex.Single

/**
 * Room generates the subclass that implements every abstract member; the concrete methods below
 * call into that generated code and into sibling DAOs from BkDb.
 */
@Dao
abstract class CommodityDao {

    /**
     * Uses Room's default conflict strategy (abort), so a row that breaks a primary-key or unique
     * constraint makes the call throw instead of replacing the stored row.
     */
    @Insert
    abstract fun insert(commodity: Commodity)

    /**
     * Room inserts the list inside one transaction, so a single conflicting commodity throws and
     * rolls back the whole batch.
     */
    @Insert
    abstract fun insert(commodities: List<Commodity>)

    /**
     * The row is matched by primary key; if no stored row matches, nothing is written and no error
     * is raised.
     */
    @Update
    abstract fun update(commodity: Commodity)

    /**
     * Each entity is matched by its own primary key, and entities with no stored row are skipped.
     */
    @Update
    abstract fun update(commodities: List<Commodity>)

    @Query(
        "SELECT co.commodity_id as commodity_id" +
        ", co.name as name" +
        ", co.stock as stock" +
        ", co.commodity_type_id as commodity_type_id" +
        ", ct.name as commodity_type_name" +
        ", co.commodity_unit_id as commodity_unit_id" +
        ", cu.name as commodity_unit_name" +
        ", co.price as price" +
        ", co.cost_price as cost_price" +
        ", co.valuation as valuation" +
        ", co.total_price as total_price" +
        ", co.total_cost_price as total_cost_price" +
        ", co.warning_stock as warning_stock" +
        ", co.summary as summary" +
        ", co.has_image as has_image" +
        ", co.add_time as add_time" +
        ", co.update_time as update_time" +
        ", co.operator_type as operator_type FROM t_bookkeeping_5_13_1 AS co INNER JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = co.commodity_type_id LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = co.commodity_unit_id WHERE co.nature = 0 AND co.operator_type != 2 AND co.warehouse_id =:warehouseId AND (co.user_id =:userId OR co.user_id is null) ORDER BY add_time DESC LIMIT :limit OFFSET :offset"
    )
    /**
     * Pages through one warehouse's commodities with newest add_time first; for example, limit 20
     * with offset 40 yields the 41st to 60th rows. The inner join drops commodities that have no
     * matching type row, while the left join keeps commodities without a unit and leaves
     * commodity_unit_name null.
     */
    abstract fun getWarehouseCommodityData(groupId: String, warehouseId: String, limit: Int, offset: Int): Single<List<CommodityData>>

    @Query(
        "SELECT co.commodity_id as commodity_id" +
        ", co.name as name" +
        ", co.stock as stock" +
        ", co.commodity_type_id as commodity_type_id" +
        ", ct.name as commodity_type_name" +
        ", co.commodity_unit_id as commodity_unit_id" +
        ", cu.name as commodity_unit_name" +
        ", co.price as price" +
        ", co.cost_price as cost_price" +
        ", co.valuation as valuation" +
        ", co.total_price as total_price" +
        ", co.total_cost_price as total_cost_price" +
        ", co.warning_stock as warning_stock" +
        ", co.summary as summary" +
        ", co.has_image as has_image" +
        ", co.add_time as add_time" +
        ", co.update_time as update_time" +
        ", co.operator_type as operator_type FROM t_bookkeeping_5_13_1 AS co INNER JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = co.commodity_type_id LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = co.commodity_unit_id WHERE co.nature = 0 AND co.operator_type != 2 AND co.warehouse_id =:warehouseId AND co.warehouse_id != :userId ORDER BY add_time DESC LIMIT :limit OFFSET :offset"
    )
    /**
     * Uses the same projection and paging as getWarehouseCommodityData, but also excludes rows
     * whose warehouse_id equals userId. Because warehouse_id must equal warehouseId as well,
     * passing warehouseId "u1" with userId "u1" always returns an empty list.
     */
    abstract fun getWarehouseCommodityDataOpen(
        warehouseId: String,
        userId: String,
        limit: Int,
        offset: Int
    ): Single<List<CommodityData>>


    @Query(
        "SELECT co.commodity_id as commodity_id" +
        ", co.name as name" +
        ", co.stock as stock" +
        ", co.commodity_type_id as commodity_type_id" +
        ", ct.name as commodity_type_name" +
        ", co.commodity_unit_id as commodity_unit_id" +
        ", cu.name as commodity_unit_name" +
        ", co.price as price" +
        ", co.cost_price as cost_price" +
        ", co.valuation as valuation" +
        ", co.total_price as total_price" +
        ", co.total_cost_price as total_cost_price" +
        ", co.warning_stock as warning_stock" +
        ", co.summary as summary" +
        ", co.has_image as has_image" +
        ", co.add_time as add_time" +
        ", co.update_time as update_time" +
        ", co.operator_type as operator_type FROM t_bookkeeping_5_13_1 AS co " +
        "INNER JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = co.commodity_type_id " +
        "LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = co.commodity_unit_id " +
        "WHERE co.nature = 0 AND co.operator_type != 2 AND co.warehouse_id =:warehouseId AND co.name like :keyword " +
        "ORDER BY add_time DESC LIMIT 1000"
    )
    /**
     * keyword reaches LIKE unchanged, so callers supply their own wildcards, such as "%tea%" for a
     * contains match; without them only a whole-name match succeeds, and SQLite LIKE ignores ASCII
     * case. Results are newest first and capped at 1000, and the type inner join still applies.
     */
    abstract fun getWarehouseCommodityDataWithNoCommodityType(
        warehouseId: String,
        keyword: String
    ): Single<List<CommodityData>>


    @Query(
        "SELECT * FROM t_bookkeeping_5_13_1 WHERE nature = 0 AND operator_type != 2 AND commodity_id =:commodityId AND warehouse_id =:warehouseId AND COALESCE(:warehouseId,\"\") != \"\" AND COALESCE(:commodityId,\"\") != \"\" AND (user_id =:userId OR user_id is null) ORDER BY add_time DESC LIMIT 1"
    )
    /**
     * The two COALESCE checks make an empty warehouseId or commodityId return no row. With no row,
     * Room's Single fails with EmptyResultSetException instead of emitting null. When several rows
     * match, the one with the newest add_time is returned.
     */
    abstract fun getCommodityDataById(groupId: String, warehouseId: String, commodityId: String): Single<CommodityData>


    @Query(
        "SELECT * FROM t_bookkeeping_5_13_1 WHERE nature = 0 AND operator_type != 2 AND warehouse_id =:warehouseId AND COALESCE(:sameGroupId,\"\") != \"\" AND same_group_id =:sameGroupId"
    )
    /**
     * An empty sameGroupId matches nothing because of the COALESCE check. There is no LIMIT or
     * ORDER BY, so every matching commodity in the warehouse comes back, in no guaranteed order.
     */
    abstract fun getCommodityDataBySameGroupId(sameGroupId: String, warehouseId: String): Single<List<CommodityData>>


    @Query(
        "SELECT * FROM t_bookkeeping_5_13_1 WHERE nature = 0 AND operator_type != 2 AND commodity_id =:commodityId AND COALESCE(:commodityId,\"\") != \"\" AND (user_id =:userId OR user_id is null)"
    )
    /**
     * Runs synchronously and returns null when no row matches; an empty commodityId always gives
     * null through the COALESCE check.
     */
    abstract fun queryForId(groupId: String, commodityId: String): Commodity?

    @Query(
        "SELECT * FROM t_bookkeeping_5_13_1 WHERE nature = 0 AND warehouse_id =:warehouseId AND (user_id =:userId OR user_id is null)"
    )
    /**
     * Unlike the listing queries, this one has no operator_type filter, so rows with operator_type
     * 2 are returned along with rows whose user_id is null.
     */
    abstract fun queryCommodityInWarehouse(warehouseId: String, userId: String): Single<List<Commodity>>

    @Query(
        "SELECT co.commodity_id as commodity_id" +
        ", co.name as name" +
        ", co.stock as stock" +
        ", co.commodity_type_id as commodity_type_id" +
        ", ct.name as commodity_type_name" +
        ", co.commodity_unit_id as commodity_unit_id" +
        ", cu.name as commodity_unit_name" +
        ", co.price as price" +
        ", co.cost_price as cost_price" +
        ", co.valuation as valuation" +
        ", co.total_price as total_price" +
        ", co.total_cost_price as total_cost_price" +
        ", co.warning_stock as warning_stock" +
        ", co.summary as summary" +
        ", co.has_image as has_image" +
        ", co.add_time as add_time" +
        ", co.update_time as update_time" +
        ", co.operator_type as operator_type FROM t_bookkeeping_5_13_1 AS co INNER JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = co.commodity_type_id LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = co.commodity_unit_id WHERE co.nature = 0 AND co.operator_type != 2 AND co.commodity_type_id =:commodityTypeId AND (co.user_id =:userId OR co.user_id is null) ORDER BY add_time DESC LIMIT 1000"
    )
    /**
     * Filters by commodity type across all warehouses rather than a single one, newest first,
     * capped at 1000 rows.
     */
    abstract fun searchCommodityData(commodityTypeId: String, userId: String): Single<List<CommodityData>>


    @Query(
        "SELECT * FROM t_bookkeeping_5_13_1 WHERE commodity_id in (:ids) AND operator_type != 2 LIMIT 1000"
    )
    /**
     * Room expands ids into one bind argument per element. There is no nature filter here, so rows
     * of any nature are returned, and an empty list yields no rows.
     */
    abstract fun queryCommodityByIds(ids: ArrayList<String>): Single<List<Commodity>>

    /**
     * 商品名称和备注支持模糊搜索
     */
    @Query(
        "SELECT co.commodity_id as commodity_id" +
        ", co.name as name" +
        ", co.stock as stock" +
        ", co.commodity_type_id as commodity_type_id" +
        ", ct.name as commodity_type_name" +
        ", co.commodity_unit_id as commodity_unit_id" +
        ", cu.name as commodity_unit_name" +
        ", co.price as price" +
        ", co.cost_price as cost_price" +
        ", co.valuation as valuation" +
        ", co.total_price as total_price" +
        ", co.total_cost_price as total_cost_price" +
        ", co.warning_stock as warning_stock" +
        ", co.summary as summary" +
        ", co.has_image as has_image" +
        ", co.add_time as add_time" +
        ", co.update_time as update_time" +
        ", co.operator_type as operator_type FROM t_bookkeeping_5_13_1 AS co INNER JOIN t_bk_commodity_type AS ct ON ct.commodity_type_id = co.commodity_type_id LEFT JOIN t_commodity_unit_9_18_0 AS cu ON cu.commodity_unit_id = co.commodity_unit_id WHERE co.nature = 0 AND co.operator_type != 2 AND co.warehouse_id =:warehouseId AND (:keyword IS NULL OR INSTR(co.name, :keyword)>0 OR INSTR(cu.name, :keyword)>0 OR INSTR(ct.name, :keyword)>0 OR INSTR(co.remark, :keyword)>0) AND (co.user_id =:userId OR co.user_id is null) ORDER BY add_time DESC LIMIT 1000"
    )
    /**
     * A null keyword turns the text filter off. Otherwise INSTR does a case-sensitive substring
     * test on the commodity name, unit name, type name and remark, so "tea" matches "Green tea"
     * but not "TEA". An empty keyword matches every row with a non-null name, because INSTR
     * returns 1 for an empty needle. A missing unit only makes the unit test null, which leaves
     * the other three tests to decide.
     */
    abstract fun searchWarehouseCommodityData(
        warehouseId: String,
        keyword: String?,
        userId: String
    ): Single<List<CommodityData>>

    /**
     * Counts matching rows across every warehouse and user; the ORDER BY does not change a single
     * count row.
     */
    @Query("SELECT count(*) FROM t_bookkeeping_5_13_1 WHERE nature = 0 AND operator_type != 2 AND commodity_type_id =:commodityTypeId ORDER BY add_time DESC")
    abstract fun getCommodityCountInCommodityType(
        commodityTypeId: String
    ): Single<Int>

    /**
     * 查询同一个仓库下商品名称，类型，单位，售价都相同的商品
     */
    @Query("SELECT * FROM t_bookkeeping_5_13_1 WHERE nature = 0 AND warehouse_id =:warehouseId AND operator_type !=2  AND (user_id =:userId OR user_id is null) AND price =:price AND name LIKE:name AND commodity_type_id =:commodityTypeId AND commodity_unit_id =:commodityUnitId LIMIT 1")
    abstract fun getSameCommodityInWarehouse(
        name: String,
        commodityTypeId: String,
        commodityUnitId: String,
        price: Double,
        warehouseId: String,
        userId: String
    ): Commodity?

    /**
     * 查询同一个仓库下 sameCommodityId 相同的商品
     */
    @Query("SELECT * FROM t_bookkeeping_5_13_1 WHERE nature = 0 AND same_commodity_id =:sameCommodityId AND warehouse_id =:warehouseId AND operator_type !=2 AND (user_id =:userId OR user_id is null)  LIMIT 1")
    abstract fun getCommodityBySameCommodityIdInWarehouse(
        groupId: String,
        sameCommodityId: String,
        warehouseId: String
    ): Commodity?


    /**
     * 如果其他仓库(不包含私有仓库)有其他商品的 name,售价,类型,单位都相同的情况下，则获取该商品
     */
    @Query("SELECT * FROM t_bookkeeping_5_13_1 WHERE nature = 0 AND warehouse_id !=:warehouseId AND operator_type !=2 AND warehouse_id !=:userId AND name LIKE:name AND commodity_type_id =:commodityTypeId AND commodity_unit_id =:commodityUnitId AND price =:price LIMIT 1")
    abstract fun getSameCommodityInOtherWarehouse(
        name: String,
        commodityTypeId: String,
        commodityUnitId: String,
        price: Double,
        warehouseId: String,
        userId: String
    ): Commodity?

    /**
     * 新增或者编辑商品
     */
    fun addModifyCommodity(commodity: Commodity, images: List<Image>?, isModify: Boolean) {
        // isModify chooses between update and insert for the commodity row. The images are handled
        // only after that write returns, and an exception from either step stops everything after
        // it.
        if (isModify) {
            update(commodity)
        } else {
            insert(commodity)
        }
        // A null images list skips all image work, and an empty list writes nothing in either
        // branch.
        images?.let {
            val imageDao = BkDb.getInstance().imageDao()
            // For a new commodity, the images are inserted in one batch with no existence check.
            if (!isModify) {
                imageDao.insert(images)
            } else {
                // When modifying, each image is upserted by imageName: queryImageByName looks for
                // a row with that name under any foreign_id, and its result decides between insert
                // and update.
                for (image in images) {
                    if ((imageDao.queryImageByName(image.imageName)) == null) {
                        imageDao.insert(image)
                    } else {
                        imageDao.update(image)
                    }
                }
            }
        }
    }

    /**
     * 在事务中更新相同商品ID的商品及其图片
     */
    fun checkSameCommodityId(vo: UpdateSameCommodityIdVO?) {
        // Both updates run in one transaction, so a failure in either rolls back the commodity and
        // image changes together. A null vo, or null lists inside it, leaves the transaction
        // empty.
        BkDb.getInstance().runInTransaction {
            vo?.let {
                vo.commoditys?.let { commodityList -> update(commodityList) }
                vo.images?.let { imageList -> BkDb.getInstance().imageDao().update(imageList) }
            }
        }
    }


    /**
     * The returned Single does nothing until it is subscribed; each subscription stamps the
     * commodity and inserts it.
     */
    fun addVisitorUserCommodity(commodity: Commodity): Single<Boolean> {
        return Single.create {
            try {
                // addTime and updateTime share one formatted timestamp and version takes the
                // current epoch milliseconds, so a new row starts with both times equal.
                val now = DateUtils.instance.formatCurrentTime()
                val version = System.currentTimeMillis()
                commodity.addTime = now
                commodity.updateTime = now
                commodity.version = version
                commodity.operatorType = 0
                insert(commodity)
                it.onSuccess(true)
            } catch (e: Exception) {
                it.onSuccess(false)
                throw java.lang.RuntimeException("addVisitorUserCommodity failed->", e)
            }
        }
    }


    /**
     * Both rows are written with update, not delete. The commodity is updated first, then its
     * inventory records through the inventory record DAO.
     */
    fun deleteCommodity(commodityDeleteResult: CommodityDeleteResult) {
        update(commodityDeleteResult.commodity)
        BkDb.getInstance().inventoryRecordDao().update(commodityDeleteResult.inventoryRecords)
    }

}
