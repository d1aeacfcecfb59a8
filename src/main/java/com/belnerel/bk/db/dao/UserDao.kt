package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.blankj.utilcode.util.v_2
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.User

@Dao
abstract class UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(user: User)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(user: User)

    @Query("select * from user where operatorType!=2 and userId=:userId")
    abstract fun getUserById(userId: String): User?

    @Query("select * from user where operatorType=0")
    abstract fun getVisitorUser(): User?

    fun getCurrUser(): User? {
        // The id is the value stored under SP_KEY_USER_ID. A user whose operatorType is 2 yields
        // null.
        val userId = v_2.c().h("SP_KEY_USER_ID")
        return BkDb.getInstance().userDao().getUserById(userId)
    }
}
