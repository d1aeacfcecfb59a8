package com.belnerel.bk.utils

import android.content.Context
import com.blankj.utilcode.util.SizeUtils
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.belnerel.bk.BkApp
import androidx.core.content.ContextCompat
import java.util.HashMap

object DrawableUtils {

    /**
     * 辅助生成实心 drawable
     *
     * @param context Context 不可为空
     * @param colorRes Int 颜色资源 id
     * @param radius Int DP
     * @return GradientDrawable
     */
    fun createSolidRoundDrawable(
        context: Context,
        colorRes: Int,
        radius: Int
    ): GradientDrawable {
        // Fill only; one cornerRadius from SizeUtils.dp2px applies to all four corners.
        val drawable = GradientDrawable()
        drawable.setColor(ContextCompat.getColor(context, colorRes))
        drawable.cornerRadius = SizeUtils.dp2px(radius.toFloat()).toFloat()
        return drawable
    }

    /**
     * 辅助生成部分圆角矩形 drawable
     *
     * @param context Context 不可为空
     * @param colorRes Int 颜色资源 id
     * @param radius Int 圆角，单位 Dp
     * @param cornerType Int 圆角的位置
     * @return GradientDrawable
     */
    fun createCornerDrawable(
        context: Context,
        colorRes: Int,
        radius: Int,
        cornerType: Int
    ): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(ContextCompat.getColor(context, colorRes))

        val dpRadius = SizeUtils.dp2px(radius.toFloat()).toFloat()
        // Radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left. Any
        // other cornerType yields null, so no per-corner radii are applied.
        val radii = when (cornerType) {
            // 左上、左下
            16 -> floatArrayOf(
                dpRadius, dpRadius,
                0f, 0f,
                0f, 0f,
                dpRadius, dpRadius
            )
            // 右上、右下
            17 -> floatArrayOf(
                0f, 0f,
                dpRadius, dpRadius,
                dpRadius, dpRadius,
                0f, 0f
            )
            // 左上、右上
            18 -> floatArrayOf(
                dpRadius, dpRadius,
                dpRadius, dpRadius,
                0f, 0f,
                0f, 0f
            )
            // 右下、左下
            19 -> floatArrayOf(
                0f, 0f,
                0f, 0f,
                dpRadius, dpRadius,
                dpRadius, dpRadius
            )
            else -> null
        }
        drawable.cornerRadii = radii
        return drawable
    }


    /****
     * 根据资源名称获取drawable, 并进行缓存
     */
    private val resIdCache = HashMap<String?, Int?>()

    private fun getResId(resName: String?, context: Context): Int? {
        // Only ids that were found are cached; names that resolve to 0 are looked up again on
        // every call.
        var resId = resIdCache[resName]
        // Null or empty names never reach getIdentifier.
        if (resName == null || "" == resName) return null
        if (resId == null) {
            val packageName = context.packageName
            val resources = context.resources
            resId = resources.getIdentifier(resName, "drawable", packageName)
            if (resId == 0) {
                return null
            }
            resIdCache[resName] = resId
        }
        return resId
    }

    fun getDrawableByName(resName: String?): Drawable? {
        // Loaded from the application context with a null theme, so attributes from an activity
        // theme do not apply.
        val context: Context = BkApp.appContext
        var drawable: Drawable? = null
        val resId = getResId(resName, context)
        if (resId != null) {
            val resources = context.resources
            drawable = resources.getDrawable(resId, null)
        }
        return drawable
    }

    /**
     * 辅助生成描边drawable
     *
     * @param context Context 不可为空
     * @param colorRes Int 颜色资源 id
     * @param radius Int DP
     * @param strokeWidth Float DP
     * @return GradientDrawable
     */
    fun createStrokeDrawable(
        context: Context,
        colorRes: Int,
        radius: Int,
        strokeWidth: Float
    ): GradientDrawable {
        val drawable = GradientDrawable()
        // Outline only, with no fill color. setStroke takes an int width, so the SizeUtils.dp2px result is
        // passed as is, while the radius is converted to float.
        val dpStrokeWidth = SizeUtils.dp2px(strokeWidth)
        drawable.setStroke(dpStrokeWidth, ContextCompat.getColor(context, colorRes))
        drawable.cornerRadius = SizeUtils.dp2px(radius.toFloat()).toFloat()
        return drawable
    }


    /**
     * 辅助生成部分圆角描边矩形 drawable
     *
     * @param context Context 不可为空
     * @param colorRes Int 颜色资源 id
     * @param cornerRadius Int 圆角，单位 Dp
     * @param strokeWidth Int 描边宽度，单位 Dp
     * @param cornerType Int 圆角的位置
     * @return GradientDrawable
     */
    fun createStrokeCornerDrawable(
        context: Context,
        colorRes: Int,
        cornerRadius: Int,
        strokeWidth: Int,
        cornerType: Int
    ): GradientDrawable {
        val drawable = GradientDrawable()
        val dpStrokeWidth = SizeUtils.dp2px(strokeWidth.toFloat())
        drawable.setStroke(dpStrokeWidth, ContextCompat.getColor(context, colorRes))

        val dpRadius = SizeUtils.dp2px(cornerRadius.toFloat()).toFloat()
        // This is the same corner table as createCornerDrawable; keep both in step when adding a
        // cornerType.
        val radii = when (cornerType) {
            // 左上、左下
            16 -> floatArrayOf(
                dpRadius, dpRadius,
                0f, 0f,
                0f, 0f,
                dpRadius, dpRadius
            )
            // 右上、右下
            17 -> floatArrayOf(
                0f, 0f,
                dpRadius, dpRadius,
                dpRadius, dpRadius,
                0f, 0f
            )
            // 左上、右上
            18 -> floatArrayOf(
                dpRadius, dpRadius,
                dpRadius, dpRadius,
                0f, 0f,
                0f, 0f
            )
            // 右下、左下
            19 -> floatArrayOf(
                0f, 0f,
                0f, 0f,
                dpRadius, dpRadius,
                dpRadius, dpRadius
            )
            else -> null
        }
        drawable.cornerRadii = radii
        return drawable
    }


}
