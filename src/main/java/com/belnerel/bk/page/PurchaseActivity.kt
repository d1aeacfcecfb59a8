package com.belnerel.bk.page

import android.app.Dialog
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.functions.Consumer

class PurchaseActivity constructor()
{
  /**
   * Only the bottom and right offsets get the gap and the top is forced to 0, so a spacing of 8
   * puts 8px below and to the right of each item. The left offset is not set.
   */
  class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration()
  {
      override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State)
      {
          var spacing: Int = spacing
          outRect.bottom = spacing
          outRect.right = spacing
          outRect.top = 0
      }
  }
  private object BookListErrorConsumer : Consumer<Throwable?>
  {
      override fun accept(error: Throwable?)
      {
        ToastUtils.showShort("读取失败")
        LogUtils.e("getBookBtList failed->", error)
      }
  }
  private class DismissDialogRunnable constructor(private val dialog: Dialog) : Runnable
  {
      override fun run()
      {
        dialog.dismiss()
      }
  }
  private object InitImagesErrorConsumer : Consumer<Throwable?>
  {
      override fun accept(error: Throwable?)
      {
        LogUtils.e("initImages failed->", error)
      }
  }
  /**
   * The button index is ignored, so every button closes the dialog.
   */
  private object DismissClickListener : DialogInterface.OnClickListener
  {
      override fun onClick(dialog: DialogInterface, which: Int)
      {
        dialog.dismiss()
      }
  }
}
