/*
 * Returns a random entry of the def_cover_name string array, reloading the array on each call.
 */
package com.belnerel.bk.utils

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import java.util.Random

object CoverNameProvider {

    fun randomCoverName(): String {
        val names = BkApp.appContext.resources.getStringArray(R.array.def_cover_name)
        return names[Random().nextInt(names.size)]
    }
}
