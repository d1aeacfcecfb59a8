/*
 * Lists every name in the user_avatar string array resource once, from init, and shows each one as
 * the drawable that DrawableUtils finds for that name.
 */
package com.belnerel.bk.adapter

import android.content.Context
import com.belnerel.bk.R
import com.belnerel.bk.utils.DrawableUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class UserAvatarListAdapter(context: Context, layoutResId: Int, avatarName: String = "")
  : BaseQuickAdapter<String, BaseViewHolder>(layoutResId) {
  private val avatarNames = context.resources.getStringArray(R.array.user_avatar).toList()

  init {
    addData(avatarNames)
  }

  override fun convert(helper: BaseViewHolder, item: String) {
    helper.setImageDrawable(R.id.ivAvatar, DrawableUtils.getDrawableByName(item))
  }

  /**
   * Rebinds every row rather than a single position.
   */
  fun refreshAvatars(position: Int) {
    notifyDataSetChanged()
  }
}
