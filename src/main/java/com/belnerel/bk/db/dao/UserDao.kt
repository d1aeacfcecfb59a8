package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.blankj.utilcode.util.SPUtils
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

    val currUser: User
        get() {
            // The id is the value stored under SP_KEY_USER_ID. No such user, or one whose
            // operatorType is 2, yields an empty User, whose empty id makes BkApp look again.
            val userId = SPUtils.getInstance().getString("SP_KEY_USER_ID")
            return BkDb.getInstance().userDao().getUserById(userId) ?: User()
        }
}
