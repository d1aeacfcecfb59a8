/*
 * Stores and reads projects through Room, and applies project deletions that also touch trades,
 * recycle-bin entries and inventory records. The list queries are scoped by user, and by book set
 * where asked, and skip rows with operatorType 2. They order by the `order` column and then by
 * newest time, except the status query, which orders by time alone. The business methods write
 * inside one BkDb transaction and pass related rows to the tradeDao, recycleBinDao and
 * inventoryRecordDao of the same database, so everything commits or rolls back together.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.bean.net.ProjectDeleteResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Project
import io.reactivex.Single

@Dao
abstract class ProjectDao {

    /**
     * With REPLACE, inserting a project whose id already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(project: Project)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(project: Project)

    /**
     * saveOrder uses this batch update. Each project is matched on its primary key, and a project
     * with no matching row is not inserted.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(projectList: List<Project>)

    @Query("select * from project where id=:projectId")
    abstract fun queryForProjectId(projectId: String): Single<Project>

    /**
     * 查询一个账本下的全部项目
     */
    @Query("select * from project where bookSetId=:bookSetId and userId=:userId and operatorType!=2 order by `order` asc, time desc")
    abstract fun getProjectsInBookSet(userId: String, bookSetId: String): Single<MutableList<Project>>

    /**
     * 查询一个账本下的全部项目（含项目状态）
     */
    @Query("select * from project where bookSetId=:bookSetId and projectStatus=:projectStatus and userId=:userId and operatorType!=2 order by time desc")
    abstract fun getProjectsWithStatusInBookSet(userId: String, bookSetId: String, projectStatus: Int): Single<MutableList<Project>>

    /**
     * 查询用户的全部项目
     */
    @Query("select * from project where userId=:userId and operatorType!=2 order by `order` asc, time desc")
    abstract fun queryAllProject(userId: String): Single<MutableList<Project>>

    /**
     * 查询用户在一个账本下的全部项目
     */
    @Query("select * from project where userId=:userId and bookSetId=:bookSetId and operatorType!=2 order by `order` asc, time desc")
    abstract fun queryAllProjectInBookSet(userId: String, bookSetId: String): Single<MutableList<Project>>

    /**
     * 获取一个账本下的最大排序
     */
    @Query("select max(`order`) from project where bookSetId=:bookSetId and projectStatus=1")
    abstract fun getMaxOrder(bookSetId: String): Int

    /**
     * Finds a project of this user and book set that has the given name but a different id. It
     * only finds projects reached through a trade with incomeExpenseType 1, so a project with no
     * such trade is never returned. Pass the edited project's id as projectId to exclude that
     * project itself.
     */
    @Query("select p.* from project p inner join trade t on p.id = t.projectId where p.bookSetId=:bookSetId and t.incomeExpenseType=1 and p.name=:name and p.id!=:projectId and p.userId=:userId")
    abstract fun querySameNameProject(userId: String, bookSetId: String, name: String, projectId: String): Project?

    @Query("select * from project where id=:projectId and operatorType=2")
    abstract fun queryDeleteProjectById(projectId: String): Project

    /**
     * Restores the row in place. Setting operatorType to 1 and isDelete to 0 brings it back into
     * the reads that skip operatorType 2, and the caller supplies the new version and updateTime.
     */
    @Query("update project set operatorType=1, isDelete=0, version=:version, updateTime=:updateTime where id=:projectId and userId=:userId")
    abstract fun restore(projectId: String, version: Long, updateTime: String, userId: String)

    //---------------------- 业务相关方法 -----------------------------
    fun addModifyProject(project: Project?, isModify: Boolean) {
        // A null project leaves this transaction with nothing to write.
        BkDb.getInstance().runInTransaction {
            if (project != null) {
                if (isModify) {
                    update(project)
                } else {
                    insert(project)
                }
            }
        }
    }

    /**
     * 保存项目排序
     */
    fun saveOrder(projectList: MutableList<Project>?) {
        // Writes whatever order values the projects carry, all in one transaction. A null list
        // writes nothing.
        BkDb.getInstance().runInTransaction {
            if (projectList != null) {
                update(projectList)
            }
        }
    }

    fun deleteProject(projectDeleteResult: ProjectDeleteResult) {
        BkDb.getInstance().runInTransaction {
            // Each part of the result is optional and written only when it is non-null. The
            // project, the trades and the inventory records are updated, while the recycle-bin
            // entry is inserted, all in the same transaction.
            val project = projectDeleteResult.project
            if (project != null) {
                update(project)
            }

            val tradeList = projectDeleteResult.tradeList
            if (tradeList != null) {
                BkDb.getInstance().tradeDao().update(tradeList)
            }

            val recycleBin = projectDeleteResult.recycleBin
            if (recycleBin != null) {
                BkDb.getInstance().recycleBinDao().insert(recycleBin)
            }

            val inventoryRecordList = projectDeleteResult.inventoryRecordList
            if (inventoryRecordList != null) {
                BkDb.getInstance().inventoryRecordDao().update(inventoryRecordList)
            }
        }
    }
}
