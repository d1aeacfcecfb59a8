/*
 * Picks avatar strings from the R.array.user_avatar resource: the first entry as the default, or
 * an entry at a uniformly random index.
 */
package com.belnerel.bk.utils

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import java.util.Random

object AvatarUtil {

    fun getDefaultAvatar(): String {
        val array = BkApp.appContext.resources.getStringArray(R.array.user_avatar)
        return array.first()
    }

    fun getRandomAvatar(): String {
        val array = BkApp.appContext.resources.getStringArray(R.array.user_avatar)
        // An empty array makes nextInt throw here.
        val index = Random().nextInt(array.size)
        return array[index]
    }
}
