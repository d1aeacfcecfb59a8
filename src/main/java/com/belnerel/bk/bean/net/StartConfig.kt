/*
 * Holds eight read-only string settings in one value.
 */
package com.belnerel.bk.bean.net

/**
 * Every field is non-null and has a default, so callers need no null checks.
 */
data class StartConfig(
        val gdtAppId: String = "",
        val splashPosId: String = "",
        val qqGroupKey: String = "",
        val qqGroup: String = "",
        val weiXin: String = "",
        val csjAppId: String = "",
        val csjSplashPosId: String = "",
        val showAdType: String = ""
)
