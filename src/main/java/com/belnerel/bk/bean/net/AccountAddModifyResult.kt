/*
 * Holds the account the server returns, which Jackson reads from the bk_account key.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Account
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Desc:         添加/修改账户时返回的数据
 */
class AccountAddModifyResult {
    @JsonProperty("bk_account")
    var account: Account? = null
}
