/*
 * Holds the project the server returns, which Jackson reads from the bk_project key.
 */
package com.belnerel.bk.bean.net

import com.belnerel.bk.db.table.Project
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @Desc:         添加/修改项目时返回的数据
 */
class ProjectAddModifyResult {
    @JsonProperty("bk_project")
    var project: Project? = null
}
