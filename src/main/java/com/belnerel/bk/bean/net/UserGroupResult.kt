/*
 * Jackson fills userGroupInfoList by its own name; it stays null otherwise.
 */
package com.belnerel.bk.bean.net

/**
 * @Desc:         用户所在的全部分组
 */
class UserGroupResult {
    var userGroupInfoList: List<UserGroupInfo>? = null
}
