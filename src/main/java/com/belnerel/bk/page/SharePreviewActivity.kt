/*
 * Shows a saved screenshot scaled to the preview's width and cut to its height, then sends that
 * image file to WeChat as a chat image or a timeline post. The launching intent carries the file
 * path. createIntent stores it under PARAM_SHARE_PATH, and onCreate reads it before building the
 * views. The preview loads in a post callback so the ImageView already has its laid-out size. Both
 * share buttons pass the same stored path to shareImage, with a flag that chooses the target
 * screen.
 */
package com.belnerel.bk.page

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.core.content.FileProvider

import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_share.*

import java.io.File

class SharePreviewActivity : BaseActivity(), View.OnClickListener {

    /**
     * This is null when the intent carried no path, and then the share buttons do nothing.
     */
    private var sharePath: String? = null

    private fun initSharePath(intent: Intent) {
        sharePath = intent.getStringExtra(PARAM_SHARE_PATH)
    }

    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText("分享")

        // Loading waits until layout, because width and height read as zero before the view is
        // measured.
        share_preview.post {
            loadPreview()
        }

        share_weixin.setOnClickListener(this)
        share_pengyouquan.setOnClickListener(this)
    }

    private fun loadPreview() {
        val width = share_preview.width
        val height = share_preview.height
        val bmp = BitmapFactory.decodeFile(sharePath)
        if (bmp == null) {
            showActivityToast("生成截图失败！")
            finish()
            return
        }

        // Scale the screenshot to the preview width and crop it to the preview height
        val scale = 1f * width / bmp.width
        val matrix = Matrix()
        matrix.postScale(scale, scale)

        // This is how many source rows fit once scaled, for example 900 / 0.5 = 1800. It is capped
        // at the bitmap height so the crop stays inside the source.
        var h = (height / scale).toInt()
        if (h > bmp.height) h = bmp.height
        // The top h rows are cropped and scaled in one step, so in the example 1080x1800 becomes
        // 540x900.
        val bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.width, h, matrix, false)
        bmp.recycle()

        share_preview.setImageBitmap(bmp2)
    }

    private fun shareImage(path: String, isFriendsCircle: Boolean) {
        // This API object is used only for the installed check, and the share itself goes through
        // a plain intent.
        val isInstallWX = WXAPIFactory.createWXAPI(applicationContext, "YOUR_WECHAT_APP_ID", false).isWXAppInstalled

        if (!isInstallWX) {
            showActivityToast("您还未安装微信客户端")
            return
        }

        val uri: Uri
        if (Build.VERSION.SDK_INT > 23) {
            // Fall back to a plain file URI if the FileProvider cannot serve the file
            uri = try {
                FileProvider.getUriForFile(this, "com.belnerel.bk.fileprovider", File(path))
            } catch (e: Throwable) {
                Uri.fromFile(File(path))
            }
        } else {
            uri = Uri.fromFile(File(path))
        }
        val intent = Intent()
        // The explicit component chooses WeChat's timeline screen or its image-to-chat screen, and
        // the chooser wraps that targeted intent.
        if (isFriendsCircle) {
            val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
            intent.component = cmp
        } else {
            val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            intent.component = cmp
        }
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/jpeg"
        startActivity(Intent.createChooser(intent, "分享图片"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        initSharePath(intent)
        initViews()
    }

    companion object {
        private const val PARAM_SHARE_PATH = "PARAM_SHARE_PATH"
        fun createIntent(sharePath: String): Intent {
            val intent = Intent(BkApp.appContext, SharePreviewActivity::class.java)
            intent.putExtra(PARAM_SHARE_PATH, sharePath)
            return intent
        }
    }

    /**
     * Clicks on any other view are ignored.
     */
    override fun onClick(v: View) {
        if (v == share_weixin) {
            sharePath?.apply {
                shareImage(this, false)
            }
        } else if (v == share_pengyouquan) {
            sharePath?.apply {
                shareImage(this, true)
            }
        }
    }
}
