/*
 * Reads and writes t_image rows through Room; images are tied to other records by foreign_id and
 * are identified by image_name when upserting. Reads find a record's images by a foreign_id prefix
 * range or by upload flag, and look up a single image by name. The two delete queries remove
 * images around a kept name and return how many rows they deleted.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.db.table.Image
import io.reactivex.Single

@Dao
abstract class ImageDao {

    @Insert
    abstract fun insert(image: Image)

    @Insert
    abstract fun insert(images: List<Image>)

    @Update
    abstract fun update(image: Image)

    @Update
    abstract fun update(images: List<Image>)

    /**
     * Does a prefix match as a range: values from foreignId up to foreignId followed by '~'
     * qualify. So "abc" matches "abc" and "abc_1" but not "abd" or "abc~1", and only continuations
     * that sort below '~' are caught.
     */
    @Query("Select * FROM t_image WHERE foreign_id >= :foreignId And foreign_id < :foreignId || '~'")
    abstract fun getImageByForeignId(foreignId: String): Single<List<Image>>

    /**
     * isUpdate is compared to is_upload exactly as given; results are capped at 1000 rows.
     */
    @Query("SELECT * from t_image where is_upload = :isUpdate and foreign_id = :foreignId LIMIT 1000")
    abstract fun queryUploadImage(foreignId: String, isUpdate: String): List<Image>

    /**
     * Removes every image of foreignId with the given upload flag except those named imageName,
     * and returns the number of deleted rows.
     */
    @Query("Delete from t_image where  image_name != :imageName AND foreign_id =:foreignId and is_upload = :isUpdate")
    abstract fun deleteImageByForeignId(foreignId: String, imageName: String, isUpdate: Long):Int

    /**
     * Works the other way round: removes rows named imageName that belong to other foreign ids,
     * keeps the one under foreignId, and returns the deleted count.
     */
    @Query("Delete from t_image where  image_name =:imageName AND foreign_id !=:foreignId  and is_upload = :isUpdate")
    abstract fun deleteImageByName(imageName: String, foreignId: String, isUpdate: Long):Int

    /**
     * Matches by name alone, across all foreign ids and upload states. The upserts in CommodityDao
     * and InventoryRecordDao use a null result here to choose insert over update.
     */
    @Query("Select * from t_image where image_name = :imageName LIMIT 1")
    abstract fun queryImageByName(imageName: String): Image?
}
