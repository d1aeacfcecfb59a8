/*
 * Shows a list of TextData entries in a RecyclerView and styles each one by its textType. An entry
 * containing the configured privacy URL becomes a tappable link. setData replaces the whole list
 * and redraws it. getItemViewType returns textType, which onBindViewHolder uses to pick font, size
 * and colour, and RecyclerView keeps recycled holders separated by that same type.
 */
package com.belnerel.bk.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SpanUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.TextData
import com.belnerel.bk.page.WebActivity

class TextAdapter(val context: Context) : RecyclerView.Adapter<TextAdapter.TextViewHolder>() {

    private val textDataList = ArrayList<TextData>()
    /**
     * Resolved from the application context on first use, so the privacy_url string is read once
     * per adapter.
     */
    private val umengSdkPrivacyUrl by lazy { BkApp.appContext.resources.getString(R.string.privacy_url) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_text, parent, false)
        return TextViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
        val textContent = textDataList[position].textContent
        // When an entry contains the URL, the row shows only the URL, built by SpanUtils, in place
        // of the rest of textContent.
        if (textContent.contains(umengSdkPrivacyUrl)) {
            // 前 8 个字符正常显示，其余部分作为可点击的链接
            val substring = umengSdkPrivacyUrl.substring(0, 8)
            // The URL must be at least 8 characters long or substring throws. For a 30-character
            // URL, characters 0-7 stay plain and characters 8-29 form the link. The page that
            // opens gets the whole URL.
            val substring2 = umengSdkPrivacyUrl.substring(8, umengSdkPrivacyUrl.length)
            // SpanUtils applies the colour and click span to the most recently appended piece, so
            // only substring2 is coloured and clickable.
            SpanUtils.with(holder.textView)
                .append(substring)
                .append(substring2)
                .setForegroundColor(ColorUtils.getColor(R.color.primary))
                .setClickSpan(object : ClickableSpan() {

                    override fun onClick(widget: View) {
                        // Tapping opens WebActivity with the full URL and a fixed title.
                        context.startActivity(WebActivity.launcher(umengSdkPrivacyUrl, "友盟SDK隐私政策"))
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ColorUtils.getColor(R.color.primary)
                        ds.isUnderlineText = true
                    }
                })
                .create()
        } else {
            holder.textView.text = textContent
        }

        // Type 0 is a bold 26sp heading. Types 1, 2 and 3 are monospace at 13, 18 and 15sp, and
        // all four share one text colour.
        when (getItemViewType(position)) {
            0 -> {
                holder.textView.typeface = Typeface.DEFAULT_BOLD
                holder.textView.textSize = 26f
                holder.textView.setTextColor(ColorUtils.getColor(R.color.c282F33))
            }

            2 -> {
                holder.textView.typeface = Typeface.MONOSPACE
                holder.textView.textSize = 18f
                holder.textView.setTextColor(ColorUtils.getColor(R.color.c282F33))
            }

            1 -> {
                holder.textView.typeface = Typeface.MONOSPACE
                holder.textView.textSize = 13f
                holder.textView.setTextColor(ColorUtils.getColor(R.color.c282F33))
            }

            3 -> {
                holder.textView.typeface = Typeface.MONOSPACE
                holder.textView.textSize = 15f
                holder.textView.setTextColor(ColorUtils.getColor(R.color.c282F33))
            }
        }
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show until setData runs again. It then redraws every row.
     */
    fun setData(dataList: ArrayList<TextData>) {
        textDataList.clear()
        textDataList.addAll(dataList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return textDataList.size
    }

    override fun getItemViewType(position: Int): Int {
        return textDataList[position].textType
    }

    inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.text)
    }
}
