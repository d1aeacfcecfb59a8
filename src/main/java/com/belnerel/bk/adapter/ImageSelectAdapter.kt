/*
 * Shows selected images in a grid. While canAddImage is true, position 0 is an "add" cell and each
 * image sits one position later. Images with a local file load through Glide directly. Otherwise
 * the image is fetched through BkApp.ossImageService and drawn on the main thread, but only if the
 * holder still shows that image. Click, delete and add events go to the listener; deleting from
 * the list is left to the caller through removeImage. The four-image limit is checked both on the
 * add click and in addImages.
 */
package com.belnerel.bk.adapter

import android.app.Activity
import com.blankj.utilcode.util.SizeUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import callback.ImageLoadCallback
import com.alibaba.sdk.android.oss.common.utils.IOUtils
import com.alibaba.sdk.android.oss.model.GetObjectResult

class ImageSelectAdapter(private val activity: Activity,
                         private val spacing: Int,
                         private val columns: Int) : RecyclerView.Adapter<ImageSelectAdapter.ImageViewHolder>() {
    /**
     * Set by applyItemHeight on each new holder and passed as both the width and the height for
     * remote loads.
     */
    private var itemHeight = 0
    private var listener: OnImageActionListener<Image>? = null
    /**
     * While true, getItemCount adds one cell and every image index is the adapter position minus
     * one.
     */
    private var canAddImage = true
    private val images = ArrayList<Image>()

    override fun getItemCount(): Int {
        return if (canAddImage) {
            images.size + 1
        } else {
            images.size
        }
    }


    override fun getItemViewType(position: Int): Int {
        // Example: two images with canAddImage true give three cells; position 0 is type 1 (the
        // add cell), and positions 1 and 2 are type 0, showing images[0] and images[1].
        return if (canAddImage && (images.isEmpty() || position == 0)) {
            1
        } else {
            0
        }
    }

    fun clearImages() {
        images.clear()
        notifyDataSetChanged()
    }

    fun removeImage(image: Image) {
        // The image must be in the list; the notified position adds one for the add cell at
        // position 0.
        val index = images.indexOf(image)
        images.removeAt(index)
        notifyItemRemoved(index + 1)
    }

    fun getImages(): List<Image> {
        // Returns the backing list itself, so callers see later additions and removals.
        return images
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                holder.cameraView.visibility = View.GONE
                holder.deleteView.visibility = View.VISIBLE
                holder.deleteLayout.visibility = View.VISIBLE
                val image = images[if (canAddImage) {
                    position - 1
                } else {
                    position
                }]
                // The tag records which image this holder shows, so a late remote result can tell
                // whether the holder was rebound in the meantime.
                holder.itemView.tag = image.imageName
                val imageFile = ImageUtils.getImageFile(activity, image.imageName)
                if (imageFile == null) {
                    // Cancels any Glide request still pending on this recycled view, so an older
                    // image cannot replace the placeholder.
                    Glide.with(activity).clear(holder.imageView)
                    holder.imageView.setImageResource(if (BkUtil.isDarkMode()) R.drawable.image_placeholder_square_icon_dark else R.drawable.image_placeholder_square_icon)
                    BkApp.ossImageService.loadImage(
                            image.imageName, itemHeight, itemHeight,
                            object : ImageLoadCallback {
                                override fun onSuccess(result: GetObjectResult) {
                                    // The bytes are read on the callback's thread; only the Glide
                                    // call is posted to the main handler.
                                    val bytes = IOUtils.readStreamAsBytesArray(result.objectContent)
                                    BkApp.mainHandler.post {
                                        // Skips drawing when the holder now shows a different
                                        // image or the add cell, since both change the tag.
                                        if (holder.itemView.tag == image.imageName) {
                                            Glide.with(activity)
                                                    .load(bytes)
                                                    .placeholder(if (BkUtil.isDarkMode()) R.drawable.image_placeholder_square_icon_dark else R.drawable.image_placeholder_square_icon)
                                                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                                                    .into(holder.imageView)
                                        }
                                    }
                                }

                                // On failure only a toast is shown and the cell keeps the
                                // placeholder.
                                override fun onFailure() {
                                    showToast("图片加载失败")
                                }
                            }
                    )
                } else {
                    Glide.with(activity)
                            .load(imageFile)
                            .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f)))
                            .into(holder.imageView)
                }
            }
            1 -> {
                holder.cameraView.visibility = View.VISIBLE
                holder.deleteView.visibility = View.GONE
                holder.deleteLayout.visibility = View.GONE
                // Clearing the tag keeps any remote load still in flight for this recycled holder
                // from drawing over the add cell.
                holder.itemView.tag = null
                holder.imageView.setImageResource(R.drawable.picture_upload_placeholder_icon)
            }
        }
    }

    /**
     * Click listeners are attached once per holder according to its view type, and they read the
     * position only at click time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_select_image_view, parent, false)
        applyItemHeight(parent, view)
        val holder = ImageViewHolder(view)
        when (viewType) {
            0 -> {
                holder.imageView.setOnClickListener {
                    // adapterPosition reflects inserts and removals made since the bind, so it
                    // picks the right image even if the list changed.
                    val position = holder.adapterPosition
                    listener?.let {
                        val index = if(canAddImage) {
                            position - 1
                        } else {
                            position
                        }
                        it.onImageClick(images[index])
                    }
                }
                holder.deleteLayout.setOnClickListener {
                    val position = holder.adapterPosition
                    listener?.let {
                        val index = if(canAddImage) {
                            position - 1
                        } else {
                            position
                        }
                        it.onDeleteImage(images[index])
                    }
                }
            }
            1 -> {
                holder.itemView.setOnClickListener {
                    // Visitor users get the login dialog instead of the add event.
                    if (BkApp.currUser.userIsVisitor()) {
                        BkUtil.showVisitorLoginDialog(activity)
                    } else {
                        // The limit is checked before the listener, so onAddClick only fires while
                        // fewer than four images are selected.
                        if(images.size >= 4){
                            showToast("最多可添加4张图片哦~")
                            return@setOnClickListener
                        }
                        listener?.onAddClick()
                    }
                }
            }
        }
        return holder

    }

    /**
     * Makes each cell square, sized from the parent's measured width, so the parent must be
     * measured first. Example: width 1080, no padding, spacing 10, 4 columns gives 1080 - 30 =
     * 1050, and 1050 / 4 = 262 (integer division).
     */
    private fun applyItemHeight(group: ViewGroup, view: View) {
        // The cast needs the parent RecyclerView to use a GridLayoutManager, since inflating with
        // the parent takes its layout params from there.
        val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
        val width = group.measuredWidth - group.paddingLeft - group.paddingRight - spacing * (columns - 1)
        val itemWidth = width / columns
        layoutParams.height = itemWidth
        view.layoutParams = layoutParams
        itemHeight = layoutParams.height
    }

    fun setListener(listener: OnImageActionListener<Image>) {
        this.listener = listener
    }

    fun addImages(imgList: List<Image>, append: Boolean) {
        // Returns without change once four or more images are already held.
        if (images.size >= 4) {
            return
        }
        if (append) {
            // first adapter position of the new images, after the add button
            val start = images.size + if (canAddImage) 1 else 0
            // Example: two images with the add cell present give start 3, so two new images are
            // announced at positions 3 and 4.
            images.addAll(imgList)
            notifyItemRangeInserted(start, imgList.size)
        } else {
            // Replace mode clears the list and refreshes every cell.
            images.clear()
            images.addAll(imgList)
            notifyDataSetChanged()
        }
    }


    interface OnImageActionListener<T> {
        //点击图片
        fun onImageClick(item: T)

        //删除图片
        fun onDeleteImage(item: T)

        /**
         * Called only for non-visitor users who have fewer than four images.
         */
        fun onAddClick()
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //图片本身
        val imageView: ImageView = itemView.findViewById(R.id.image)

        //图片的删除按钮
        val deleteView: ImageView = itemView.findViewById(R.id.delete)

        //添加拍照按钮
        val cameraView: ImageView = itemView.findViewById(R.id.camera)

        //图片的删除按钮容器
        val deleteLayout: View = itemView.findViewById(R.id.delete_layout)

    }


}
