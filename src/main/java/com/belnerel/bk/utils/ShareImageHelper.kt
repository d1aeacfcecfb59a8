/*
 * Builds shareable report images in three steps that share no state. captureRecyclerView renders a
 * RecyclerView's items from a given position into one tall bitmap. createShareImage frames that
 * bitmap with an avatar and nickname header and an optional tab header. saveBitmap writes the
 * result as a JPEG into the external cache and registers it with the gallery. createShareImage
 * blocks while the avatar loads.
 */
package com.belnerel.bk.utils

import android.content.Context
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SizeUtils
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.DetailBillListAdapter
import com.belnerel.bk.page.BaseActivity
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.sqrt

object ShareImageHelper {

    /**
     * 从指定位置开始截个 RecyclerView 内容
     */
    fun captureRecyclerView(recyclerView: RecyclerView, from: Int): Bitmap {
        // Unchecked cast so that createViewHolder and bindViewHolder can be called with a generic
        // ViewHolder.
        val adapter = recyclerView.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

        val w = recyclerView.width
        var h = 0
        var bitmap: Bitmap
        val size = adapter.itemCount
        val viewHolders = mutableListOf<RecyclerView.ViewHolder>()
        // Every item from 'from' to the end gets its own new holder, detached from the list, so
        // items scrolled off screen are included. If from is at or past itemCount, h stays 0 and
        // createBitmap throws.
        for (i in from until size) {
            val vh = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i))
            viewHolders.add(vh)
            adapter.bindViewHolder(vh, i)
            (adapter as? DetailBillListAdapter)?.hideImages(vh as BaseViewHolder)
            // Width is forced to the list width and height is left free, so measuredHeight is the
            // item's natural height.
            vh.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            h += vh.itemView.measuredHeight
        }

        // Scales down when the ARGB_8888 bitmap (4 bytes per pixel) would exceed 30% of the max
        // heap; dividing both sides by sqrt(bytes / limit) brings it to about that limit. Example:
        // 1080 x 20000 needs 86.4 MB; with a 256 MB max the limit is 76.8 MB, the scale is about
        // 1.061 and the bitmap is 1018 x 18856.
        val scale = if (w * h * 4L > Runtime.getRuntime().maxMemory() * 0.3) {
            sqrt((w * h * 4L).toDouble() / (Runtime.getRuntime().maxMemory() * 0.3)).toFloat()
        } else {
            1f
        }
        bitmap = Bitmap.createBitmap((w / scale).toInt(), (h / scale).toInt(), Bitmap.Config.ARGB_8888)
        val bigCanvas = Canvas(bitmap)
        bigCanvas.save()
        val matrix = Matrix()
        matrix.postScale(1 / scale, 1 / scale)
        // The canvas matrix shrinks all drawing by 1/scale, so the loop below keeps using unscaled
        // view coordinates.
        bigCanvas.setMatrix(matrix)
        var calHeight = 0
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = ColorUtils.getColor(R.color.color_66BB6A)
        paint.style = Paint.Style.FILL
        val leftPadding = SizeUtils.dp2px(11F).toFloat()
        var i = from
        while (i < size) {
            // Each holder is bound again before drawing; the height measured in the first loop is
            // reused for layout.
            adapter.bindViewHolder(viewHolders[i - from], i)
            val itemHeight = viewHolders[i - from].itemView.measuredHeight
            viewHolders[i - from].itemView.layout(0, 0, w, itemHeight)
            bigCanvas.save()
            // Each item is drawn at the running offset, and save/restore undoes the translation,
            // so calHeight alone decides placement.
            bigCanvas.translate(0F, calHeight.toFloat())
            viewHolders[i - from].itemView.draw(bigCanvas)
            bigCanvas.restore()
            calHeight += itemHeight
            // A color_66BB6A divider is drawn along the bottom of every item, inset 11dp on both
            // sides.
            bigCanvas.drawLine(
                leftPadding,
                calHeight.toFloat(),
                w.toFloat() - leftPadding,
                calHeight.toFloat(),
                paint
            )
            i++
        }
        bigCanvas.restore()
        return bitmap
    }

    /**
     * 创建一个分享图片
     */
    fun createShareImage(activity: BaseActivity, listBitmap: Bitmap, tabHeader: View?): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Glide's submit().get() blocks this thread until the avatar loads. Any failure yields
        // null, and the light or dark default icon is decoded instead.
        var icon: Bitmap? = loadBitmap(BkApp.currUser.icon, activity)
        val text = BkApp.currUser.nickname ?: ""
        if (icon == null) {
            icon = BitmapFactory.decodeResource(
                activity.resources,
                if (BkUtil.isDarkMode()) R.drawable.ic_user_w else R.drawable.ic_user_s
            )
        }

        val bodyPadding = 50F
        val icHeight = SizeUtils.dp2px(80F).toFloat()

        val dynimicW = listBitmap.width
        val bodyP = SizeUtils.dp2px(bodyPadding).toFloat()
        val footerHeight = SizeUtils.dp2px(87F).toFloat()
        // Height is the 80dp header, 50dp padding and 87dp footer, plus the tab header's laid-out
        // height and the list bitmap height; width follows the list bitmap. The 137dp of padding
        // and footer end up below the list as plain background.
        var dynamicH = icHeight + bodyP + footerHeight
        if (tabHeader != null) {
            dynamicH += tabHeader.height
        }
        dynamicH += listBitmap.height

        val result = Bitmap.createBitmap(dynimicW, dynamicH.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(BkApp.appContext.resources.getColor(R.color.color_f9f5ec))

        val textColor = ColorUtils.getColor(R.color.summary_nickname)
        val timeColor = ColorUtils.getColor(R.color.summary_desc)
        val primaryColor = ColorUtils.getColor(R.color.color_66BB6A)

        // Header
        paint.color = ColorUtils.getColor(R.color.color_f9f5ec)
        canvas.drawRect(RectF(0F, 0F, dynimicW.toFloat(), icHeight), paint)

        val headImgTextPadding = SizeUtils.dp2px(14.3F).toFloat()
        // Header - 头像
        val x = SizeUtils.dp2px(40.3F).toFloat()
        val y = SizeUtils.dp2px(20.5F).toFloat()
        val headImgWH = SizeUtils.dp2px(39.5F).toFloat()
        val bitmapPaint = paint
        val bitmapShader =
            BitmapShader(icon!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val shaderMatrix = Matrix()
        // The shader scales the icon so its width fills 39.5dp and moves it to the avatar
        // position. The round rect, with a radius of half its side, clips it to a circle.
        val scale = headImgWH / icon.width
        shaderMatrix.postScale(scale, scale)
        shaderMatrix.postTranslate(x, y)
        bitmapShader.setLocalMatrix(shaderMatrix)
        bitmapPaint.color = primaryColor
        bitmapPaint.shader = bitmapShader
        canvas.drawRoundRect(RectF(x, y, x + headImgWH, y + headImgWH), headImgWH / 2, headImgWH / 2, bitmapPaint)
        // Header - 头像 描边
        bitmapPaint.shader = null
        // The same paint is reused: the shader is cleared and stroke style is set to draw a 1px
        // primaryColor ring, then FILL is restored for the text.
        bitmapPaint.style = Paint.Style.STROKE
        bitmapPaint.strokeWidth = 1F
        canvas.drawCircle(x + headImgWH / 2, y + headImgWH / 2, headImgWH / 2, bitmapPaint)
        bitmapPaint.style = Paint.Style.FILL
        // Header - 昵称
        paint.textSize = SizeUtils.dp2px(14F).toFloat()
        paint.color = textColor
        val fontMetrics = paint.fontMetrics
        val textHeight = abs(fontMetrics.ascent) + fontMetrics.descent
        canvas.drawText(
            text,
            x + headImgWH + headImgTextPadding,
            y + textHeight,
            paint
        )
        // Header - 分享
        paint.textSize = SizeUtils.dp2px(12F).toFloat()
        paint.color = timeColor
        val summaryHeight = abs(fontMetrics.ascent) + fontMetrics.descent
        canvas.drawText(
            "老板记账报表分享",
            x + headImgWH + headImgTextPadding,
            y + summaryHeight + SizeUtils.dp2px(3F).toFloat() + textHeight,
            paint
        )

        // Body
        var offset = icHeight + 0F
        // Body - 标题
        canvas.save()
        canvas.translate(0F, offset)
        paint.color = primaryColor
        tabHeader?.draw(canvas)
        // The line marks the top edge of the body using the 1px stroke width still set on the
        // shared paint.
        canvas.drawLine(0F, 0F, dynimicW.toFloat(), 0F, paint)
        canvas.restore()
        if (tabHeader != null) {
            offset += tabHeader.height
        }
        // Body - 列表
        canvas.save()
        canvas.translate(0F, offset)
        canvas.drawBitmap(listBitmap, 0F, 0F, null)
        canvas.restore()
        return result
    }

    /**
     * 加载一个图片同步方法
     */
    private fun loadBitmap(url: String?, context: Context): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = Glide.with(context).asBitmap().load(url).submit().get()
        } catch (e: Exception) {
        }
        return bitmap
    }

    /**
     * 保存图片到本地
     */
    fun saveBitmap(context: Context, fileName: String?, bmp: Bitmap, quality: Int = 90): String {
        // Any existing file with that name is deleted first. Write errors are only printed, and
        // the path is returned anyway.
        val file = File(context.getExternalCacheDir(), fileName)
        if (file.exists()) {
            file.delete()
        }
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos)
            fos.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            com.blankj.utilcode.util.CloseUtils.closeIOQuietly(fos)
        }
        val path = file.absolutePath
//      更新到图库
        try {
            // insertImage adds a copy to the MediaStore gallery, and the scan broadcast asks the
            // media scanner to index the cached file itself.
            MediaStore.Images.Media.insertImage(context.contentResolver, path, fileName, null)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        context.sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://$path")
            )
        )
        return path
    }
}
