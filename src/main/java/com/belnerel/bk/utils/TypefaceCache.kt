/*
 * Loads fonts from app assets once per asset path and returns the cached Typeface afterward;
 * DINAlternate.ttf is one preset.
 */
package com.belnerel.bk.utils

import android.content.Context
import android.graphics.Typeface
import com.blankj.utilcode.util.LogUtils
import java.util.Hashtable

object TypefaceCache {

    private val typefaceCache = Hashtable<String, Typeface>()

    fun getDinTypeface(c: Context): Typeface? {
        return loadTypeface(c, "DINAlternate.ttf")
    }

    fun loadTypeface(c: Context, assetPath: String): Typeface? {
        // Locking the map makes the check and the insert atomic, so concurrent first calls create
        // a single Typeface. A failed load is logged but not cached, and is retried on the next
        // call.
        synchronized(typefaceCache) {
            if (!typefaceCache.containsKey(assetPath)) {
                try {
                    val t = Typeface.createFromAsset(c.assets, assetPath)
                    typefaceCache.put(assetPath, t)
                } catch (e: Exception) {
                    LogUtils.e("TypefacesTools", "Could not get typeface '" + assetPath + "' because " + e.message)
                    return null
                }
            }
            return typefaceCache[assetPath]
        }
    }
}
