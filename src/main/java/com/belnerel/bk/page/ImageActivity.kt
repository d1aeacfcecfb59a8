/*
 * A full-screen image viewer that pages through a list of image path strings with a ViewPager. It
 * starts at an index passed in intent extras and shows an "n/total" hint. Each page loads a local
 * file through Glide with ImageLoadListener, or downloads through BkApp.ossService with
 * ImageFetchCallback. Both set loaded and dismiss the loading dialog on success. setPrimaryItem
 * keeps currentPhotoView on the displayed page, and the save button renders that view to a bitmap.
 * On API 23+ the save first checks storage permission.
 */
package com.belnerel.bk.page

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ShareImageHelper
import com.belnerel.bk.utils.ImageUtils
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

/**
 * 图片查看器
 */
class ImageActivity : BaseActivity() {

    companion object{
        /**
         * The request code used by both storage permission requests.
         */
        private const val PERMISSION_REQUEST_CODE = 0

        /**
         * Only acts on API 21+. A transparent status bar plus the LAYOUT_FULLSCREEN and
         * LAYOUT_STABLE flags let the image draw behind the status bar.
         */
        fun setTransparentStatusBar(activity: Activity) {
            if (Build.VERSION.SDK_INT >= 21) {
                val window = activity.window
                window.statusBarColor = Color.TRANSPARENT
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }

        /**
         * Builds the intent with the application context, so the caller starts it. The extra keys
         * must match the ones readIntentParams reads.
         */
        fun newIntent(imgList: ArrayList<String>, i: Int): Intent {
            val intent = Intent(BkApp.appContext, ImageActivity::class.java)
            intent.putExtra("PARAM_IMG_LIST", imgList)
            intent.putExtra("PARAM_POSITION", i)
            return intent
        }
    }


    private lateinit var imageList: List<String>
    /**
     * Starting page index. It defaults to 1 when the extra is absent.
     */
    private var position: Int = 0
    private lateinit var adapter: ImageAdapter
    /**
     * A single flag for all pages, set by ImageLoadListener and ImageFetchCallback. Saving checks
     * the shown page's own image instead, since a neighbour page may have set this.
     */
    var loaded: Boolean = false
    /**
     * Points at the PhotoView of the page the ViewPager reports as primary. It stays null until
     * the first page becomes primary.
     */
    private var currentPhotoView: PhotoView? = null



    /**
     * On M+ without READ_EXTERNAL_STORAGE, the method either explains and then requests, or
     * requests directly, and returns without saving. The user taps save again once permission is
     * granted.
     */
    private fun checkPermissionAndSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val checkSelfPermission = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE)
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_EXTERNAL_STORAGE)) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage("请授予读取存储卡权限，不然无法读取相册图片")
                    builder.setPositiveButton(
                        "确定"
                    ) { dialogInterface, i ->
                        requestStoragePermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, dialogInterface, i)
                    }.show()
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
                }
                return
            }
        }

        // The file name is the current millisecond timestamp plus ".jpg", so saves at different
        // times do not share a name.
        val fileName = "" + System.currentTimeMillis() + ".jpg"
        val photoView = currentPhotoView
        if (photoView != null) {
            // Saves what the view currently draws, including zoom and pan, not the source file.
            ShareImageHelper.saveBitmap(this, fileName, com.blankj.utilcode.util.ImageUtils.view2Bitmap(photoView))
        }
        showActivityToast("保存本地图库成功")
    }


    private fun requestStoragePermissions(sdPermissionR: String, sdPermissionW: String, dialogInterface: DialogInterface, i: Int) {
        ActivityCompat.requestPermissions(
            this, arrayOf(sdPermissionR, sdPermissionW),
            PERMISSION_REQUEST_CODE
        )
    }

    private fun readIntentParams(intent: Intent?) {
        if (intent == null) {
            return
        }

        val imgList = intent.getStringArrayListExtra("PARAM_IMG_LIST")
        // A missing list becomes empty, so the pager has zero pages and the hint reads "1/0".
        imageList = imgList ?: ArrayList()

        this.position = intent.getIntExtra("PARAM_POSITION", 1)
    }

    private fun initPager() {
        setTransparentStatusBar(this)

        val imagePager = findViewById<ViewPager>(R.id.image_pager)
        adapter = ImageAdapter(this, imageList)
        imagePager.currentItem = position
        imagePager.setAdapter(adapter)
        // Setting the position after the adapter is attached selects the starting page.
        imagePager.setCurrentItem(position)
        // Keeps up to four pages on each side instantiated, so neighbours start loading early.
        // Each one calls showDialog.
        imagePager.offscreenPageLimit = 4

        val hint = findViewById<TextView>(R.id.hint)
        // The hint is 1-based: index 2 in a list of 5 shows "3/5".
        hint.text = String.format("%s/%s", (position + 1), imageList.size)

        imagePager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // This parameter shadows the field. The field position is not updated on swipes, and
            // only the hint changes.
            override fun onPageSelected(position: Int) {
                hint.text = String.format("%s/%s", (position + 1), imageList.size)
            }
        })

        findViewById<View>(R.id.save_image).setOnClickListener { onSaveClick(it) }
    }

    private fun onSaveClick(view: View) {
        trySaveImage()
    }

    private fun trySaveImage() {
        // Checks the displayed page's own drawable rather than the shared loaded flag.
        if (currentPhotoView?.drawable != null) {
            checkPermissionAndSave()
        } else {
            showActivityToast("加载图片中，请稍后")
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_image)
        readIntentParams(intent)
        initPager()
    }

    /**
     * An inner class, so it can set currentPhotoView and call the activity's dialog methods.
     */
    inner class ImageAdapter(private val context: Context, private val images: List<String>) : PagerAdapter() {
        private var cachedContainer: ViewGroup? = null

        override fun getCount(): Int {
            return images.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            if (cachedContainer == null) {
                cachedContainer = container
            }
            val inflate = LayoutInflater.from(context).inflate(R.layout.image_item, container, false)
            val photoView = inflate.findViewById<PhotoView>(R.id.photo_view)
            val imagePath = images[position]

            // Each instantiated page shows the loading dialog. Only a successful load dismisses
            // it.
            this@ImageActivity.showDialog("图片加载中...")
            // A null result means no local file, so the image is fetched remotely and decoded by
            // ImageFetchCallback.
            val imageFile = ImageUtils.getImageFile(BkApp.appContext, imagePath)
            if (imageFile != null) {
                Glide.with(photoView)
                    .load(imageFile)
                    .listener(ImageLoadListener(this@ImageActivity))
                    .into(photoView)
            } else {
                BkApp.ossService.downloadImage(imagePath, ImageFetchCallback(this@ImageActivity, photoView))
            }

            container.addView(inflate)
            // Tapping any page closes the viewer.
            inflate.setOnClickListener { closeOnClick(this@ImageActivity, it) }
            return inflate
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        /**
         * ViewPager calls this for the page it currently shows. That is how save finds the right
         * view.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            currentPhotoView = (`object` as View).findViewById(R.id.photo_view)
        }

        private fun closeOnClick(activity: ImageActivity, view: View) {
            activity.finish()
        }
    }
}
