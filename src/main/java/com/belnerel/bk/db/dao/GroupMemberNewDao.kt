/*
 * Reads and writes group membership rows in t_group_member through Room. It offers single-member
 * lookups by group and user, and member lists per group or per memberId. Only
 * getBkVerifyGroupMemberList returns a Single. The other queries run synchronously on the calling
 * thread and return null or an empty list when nothing matches.
 */
package com.belnerel.bk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.belnerel.bk.bean.db.GroupMemberItem
import com.belnerel.bk.db.table.GroupMemberNew
import io.reactivex.Single

@Dao
abstract class GroupMemberNewDao {

    /**
     * Uses the default abort strategy, so a row that clashes with an existing key makes the call
     * throw.
     */
    @Insert
    abstract fun insert(groupMember: GroupMemberNew)

    @Update
    abstract fun update(groupMember: GroupMemberNew)

    /**
     * Has no operator_type filter, so unlike getCurrGroupMember it can return a row with
     * operator_type 2. If several rows match, LIMIT 1 keeps one of them, with no ordering to say
     * which.
     */
    @Query("Select * from t_group_member where group_id = :groupId And user_id = :userId LIMIT 1")
    abstract fun getGroupMember(groupId: String, userId: String): GroupMemberNew?


    @Query("Select * from t_group_member where group_id = :groupId And operator_type != 2 And user_id =:userId LIMIT 1")
    abstract fun getCurrGroupMember(groupId: String, userId: String): GroupMemberNew?

    @Query("Select * from t_group_member where group_id = :groupId And group_member_type != 1 And group_member_status = 6")
    abstract fun getBkVerifyGroupMemberList(groupId: String): Single<List<GroupMemberItem>>

    /**
     * Includes rows of every operator_type, sorted by group_member_type ascending and then newest
     * add_time first within each type. Rows are mapped to GroupMemberItem rather than the table
     * entity.
     */
    @Query("Select * FROM t_group_member where group_id  = :groupId order by group_member_type ASC,add_time DESC")
    abstract fun getGroupMemberList(groupId: String): List<GroupMemberItem>

    /**
     * Uses the same sort as getGroupMemberList but leaves out rows with operator_type 2, and it
     * returns GroupMemberNew entities.
     */
    @Query("Select * FROM t_group_member where operator_type != 2 And  group_id  = :groupId order by group_member_type ASC,add_time DESC")
    abstract fun getCurrGroupMembersIgnoreDelete(groupId: String): List<GroupMemberNew>

    //查询用户的群记录
    @Query("Select * FROM t_group_member where operator_type !=2 And member_id = :memberId order by add_time DESC")
    abstract fun getGroupMemberByMemberId(memberId: String): List<GroupMemberNew>

}
