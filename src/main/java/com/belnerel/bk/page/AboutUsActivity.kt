/*
 * Shows the about screen: the logo, app name, a fixed version string, and the WeChat id and QQ
 * group read from SPStaticUtils. onCreate sets the layout, then wires the toolbar and click
 * handlers, then fills the views. The rows copy the WeChat id and offer to open WeChat, start a QQ
 * group join using a stored key, or open PrivacyProtocolActivity with 1 for the protocol or 0 for
 * privacy. Ten logo taps, each within 500 ms of the last, switch on "SP_KEY_MODE_AD" and post a
 * ModeChangeEvent.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SizeUtils
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.ToolbarHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import app.event.ModeChangeEvent

class AboutUsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Counts the current run of quick logo taps; a slow tap resets it to 1.
     */
    private var clickCount = 0
    /**
     * Holds the time of the last counted tap in milliseconds; 0 means no tap yet.
     */
    private var lastClickTime = 0L

    @SuppressLint("SetTextI18n")
    private fun loadInfo() {
        Glide.with(this).load(R.mipmap.app_logo)
            .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(12f)))
            .into(findViewById<ImageView>(R.id.app_logo))
        findViewById<TextView>(R.id.app_name).setText(resources.getString(R.string.app_name))
        // The version text is a fixed string, not read from the package info.
        findViewById<TextView>(R.id.app_version).setText("版本：3.2.4")
        findViewById<TextView>(R.id.weixin).text = SPStaticUtils.getString("SP_KEY_WEIXIN")
        findViewById<TextView>(R.id.qq).text = SPStaticUtils.getString("SP_KEY_QQ_GROUP")
    }

    private fun initViews() {
        //标题栏
        val toolbar: RelativeLayout = findViewById(R.id.toolbar)
        // Binds this toolbar through the base class, which may also tint the status bar.
        setupToolbar(toolbar)
        // Runs after setupToolbar, so ToolbarHelper.bindToolbar has already received this toolbar.
        ToolbarHelper.setTitleText("关于我们")

        //事件监听
        findViewById<LinearLayout>(R.id.weixin_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.qq_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.protocol_layout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.privacy_layout).setOnClickListener(this)

        // 监听连续点击事件
        findViewById<ImageView>(R.id.app_logo).setOnClickListener { 
            // 检测是否已经处于广告模式
            val isAdMode = SPStaticUtils.getBoolean("SP_KEY_MODE_AD", false)
            // Once the flag is stored, every further logo tap stops here, so the flag is written
            // and the event is posted only on the tap that reaches ten.
            if (isAdMode) {
                // 如果已经处于广告模式，显示提示信息
                this@AboutUsActivity.showActivityToast("您当前已处于广告模式")
                return@setOnClickListener
            }
            
            // 记录最后一次点击时间
            if (lastClickTime == 0L) {
                // 第一次点击，初始化时间
                lastClickTime = System.currentTimeMillis() - 200
            }
            // 获取当前时间
            val currentTime = System.currentTimeMillis()
            // 计算与上一次点击的时间差（毫秒）
            val timeDiff = currentTime - lastClickTime
            // 判断是否在限定时间内连续点击
            if (timeDiff < 500L) {
                // timeDiff is in milliseconds, so a tap counts when it comes within 500 ms of the
                // last counted tap. A slower tap starts the count again.
                clickCount++
                lastClickTime = currentTime
            } else {
                // A tap 500 ms or more after the last one starts a new run and counts itself as 1.
                clickCount = 1
                lastClickTime = currentTime
            }
            // 判断是否达到连续点击10次
            if (clickCount >= 10) {
                // 连续点击10次，开启广告模式
                this@AboutUsActivity.showActivityToast("您已处于广告模式")
                // Trace: the first tap sets lastClickTime to now minus 200, so timeDiff is about
                // 200 and clickCount becomes 1. Nine more taps, each under 500 ms apart, bring it
                // to 10 and reach this line.
                SPStaticUtils.put("SP_KEY_MODE_AD", true)
                // Broadcasts the switch on the app-wide event bus, so subscribers can react
                // without restarting.
                BkApp.eventBus.post(ModeChangeEvent(true))
            }
        }
        

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.weixin_layout -> {
                // 复制微信号
                copyWeixinToClipboard()
            }
            R.id.qq_layout -> {
                // The join key comes from preferences, separately from the group number shown on
                // screen.
                val s = SPStaticUtils.getString("SP_KEY_QQ_GROUP_KEY")
                // The Boolean result is not used, so a failed launch gives the user no feedback.
                joinQqGroup(s)
            }
            // PrivacyProtocolActivity receives 1 for the user protocol and 0 for the privacy
            // policy, matching the two row ids.
            R.id.protocol_layout -> startActivity(PrivacyProtocolActivity.createIntent(1))
            R.id.privacy_layout -> startActivity(PrivacyProtocolActivity.createIntent(0))
        }
    }
    
    /**
     * 复制微信号到剪贴板并提示用户
     */
    private fun copyWeixinToClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the text currently shown in the weixin view, which loadInfo filled from
        // "SP_KEY_WEIXIN".
        val clip = ClipData.newPlainText("微信号", findViewById<TextView>(R.id.weixin).text)
        clipboard.setPrimaryClip(clip)
        
        // 显示对话框引导用户去微信
        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage("已复制微信号，快点去加好友吧！")
            .setPositiveButton("打开微信") { dialog, which -> openWeChat(dialog, which) }
            .setNegativeButton("取消") { dialog, which -> dismissDialog(dialog, which) }
            .show()
    }

    private fun openWeChat(dialog: DialogInterface, which: Int) {
        try {
            // If WeChat is not installed this intent is null; any exception from the launch is
            // caught and shown as the "未安装微信" toast.
            val intent = packageManager.getLaunchIntentForPackage("com.tencent.mm")
            startActivity(intent)
            // Reached only after startActivity returns without throwing.
            dialog.dismiss()
        } catch (e: Exception) {
            this@AboutUsActivity.showActivityToast("未安装微信")
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /****************
     *
     * 发起添加群流程
     *
     * @param key 由官网生成的key
     * @return 返回true表示呼起手Q成功，返回false表示呼起失败
     */
    fun joinQqGroup(key: String): Boolean {
        val intent = Intent()
        // The key becomes the value of the k parameter inside the percent-encoded URL carried by
        // this scheme.
        intent.data = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D$key")
        // startActivity throws when no app handles the scheme; the catch turns that into false.
        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            // 未安装手Q或安装的版本不支持
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        // The click handlers are wired before loadInfo fills the text views.
        initViews()
        loadInfo()
    }

}
