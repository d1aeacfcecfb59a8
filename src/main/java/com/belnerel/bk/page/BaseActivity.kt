/*
 * An open base activity for the app's pages. onCreate records the activity, sets the window
 * background and subscribes to BkApp.eventBus through autoDisposeScope, passing each event to
 * handleEvent. It provides toolbar binding with an optional status-bar tint, and showing and
 * hiding fragments inside a container view with slide animations. It also keeps one lazily built
 * loading dialog and forwards resume and pause to MobclickAgent. onDestroy dismisses that dialog
 * and then clears the toolbar held by ToolbarHelper.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.RomUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.utils.AutoDisposeHelper
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.view.BkImageView
import com.uber.autodispose.AutoDisposeConverter
import com.umeng.analytics.MobclickAgent
import androidx.core.content.ContextCompat
import com.jaeger.library.StatusBarUtil

/**
 * The lint suppression covers this base class having no manifest entry of its own.
 */
@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    /**
     * Built on the first showDialog call and reused afterwards; only the message text changes
     * between uses.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Assigned in onCreate; reading it earlier throws, because it is lateinit.
     */
    protected lateinit var mActivity: Activity

    /**
     * The container is hidden 300 ms later even when fragment is null. The removal uses the same
     * slide animations as showFragment.
     */
    open fun hideFragment(activity: BaseActivity, fragment: BaseFragment?, fragmentViewId: Int) {
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_fragment_in_right, R.anim.slide_fragment_out_right)
                .remove(fragment)
                .commit()
        }
        // 添加延迟确保Fragment成功销毁后再隐藏容器
        BkApp.mainHandler.postDelayed({
            // If the id is not found in the given activity, nothing is hidden.
            activity.findViewById<View>(fragmentViewId)?.let {
                it.visibility = View.GONE
            }
        }, 300)
    }

    /**
     * requestedOrientation is passed as the third argument of StatusBarUtil.setColor, which that
     * library treats as the status-bar alpha; it defaults to 0.
     */
    open fun setToolbarColor(@ColorRes toolbarBgColor: Int = R.color.toolbar_bg_color, requestedOrientation: Int = 0) {
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, toolbarBgColor), requestedOrientation)
    }

    /**
     * Posts to the UI thread, so this can be called from a background thread.
     */
    fun showDialog(dialogText: String = "数据处理中，请稍后...") {
        runOnUiThread { showLoadingDialog(dialogText) }
    }

    /**
     * 是否需要为状态栏留出空间
     * 子类可以覆盖此方法来控制是否需要填充状态栏高度
     * @return true 需要为状态栏留出空间，false 不需要
     */
    open fun needsStatusBarPadding(): Boolean {
        // Returning false lets a subclass keep setupToolbar from tinting the status bar.
        return true
    }

    /**
     * The tint is applied only when both checks pass. Otherwise the toolbar is only bound.
     */
    open fun setupToolbar(toolbar: RelativeLayout) {
        // 绑定工具栏
        ToolbarHelper.bindToolbar(this, toolbar)
        // 检查当前系统版本是否支持沉浸式状态栏
        if (isImmersiveSupported() && needsStatusBarPadding()) {
            // 如果支持沉浸式状态栏，则设置背景颜色
            this@BaseActivity.setToolbarColor()
        }
    }

    open fun showFragment(activity: BaseActivity, fragment: BaseFragment?, fragmentViewId: Int) {
        if (fragment != null) {
            // A fragment the manager already holds is only shown. A new one is added to the
            // container, tagged with its class's simple name.
            if (FragmentUtils.getFragments(supportFragmentManager).contains(fragment)) {
                supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_fragment_in_right, R.anim.slide_fragment_out_right)
                    .show(fragment)
                    .commit()
            } else {
                supportFragmentManager
                    .beginTransaction()
                    .add(fragmentViewId, fragment, fragment.javaClass.simpleName)
                    .setCustomAnimations(R.anim.slide_fragment_in_right, R.anim.slide_fragment_out_right)
                    .show(fragment)
                    .commit()
            }
        }
        // The container is made visible even when fragment is null.
        activity.findViewById<View>(fragmentViewId)?.let {
            it.visibility = View.VISIBLE
        }
    }

    /****************************************私有***********************************************/
    private fun showLoadingDialog(dialogText: String) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(this, R.style.DialogLoading)
            loadingDialog!!.setCancelable(true)
            loadingDialog!!.setContentView(R.layout.dialog_loading)
            // This later setCancelable(false) overrides the earlier true. Neither back nor an
            // outside touch closes the dialog, so only dismissLoadingDialog does.
            loadingDialog!!.setCancelable(false)
            loadingDialog!!.setCanceledOnTouchOutside(false)
        }
        // The message is replaced on every call, even while the dialog is already showing.
        loadingDialog?.findViewById<TextView>(R.id.tvMessage)?.text = dialogText
        // The show() call is skipped while the dialog is visible, so repeated showDialog calls
        // only update the text.
        if (!loadingDialog!!.isShowing) {
            loadingDialog?.show()
        }
    }

    /**
     * 6.0及以上可以使用沉浸式状态栏，4.4到6.0之间仅部分ROM支持
     */
    fun isImmersiveSupported(): Boolean {
        // Android M and above always qualifies and below KITKAT never does. In between, the result
        // depends on RomUtils.isXiaomi() or RomUtils.isMeizu().
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> true
            Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT -> false
            else -> RomUtils.isXiaomi() || RomUtils.isMeizu()
        }
    }


    /**
     * Events are piped through autoDisposeScope(), and each one is handed to handleEvent.
     */
    private fun subscribeEvents() {
        BkApp.eventBus
            .observeEvents()
            .`as`(autoDisposeScope())
            .subscribe { e ->
                handleEvent(e)
            }
    }
    
    /**
     * On Lollipop and later, the bar becomes transparent and the layout flags let content draw
     * beneath it; on older versions nothing changes.
     */
    protected fun setTransparentStatusBar(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = android.graphics.Color.TRANSPARENT
            // 让内容延伸到状态栏下方
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    /****************************************通用***********************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so later code and subclasses can use mActivity once super.onCreate has run.
        mActivity = this


        //设置窗口背景
        window.setBackgroundDrawableResource(R.drawable.ic_white_bg)
        //事件
        subscribeEvents()
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {

    }

    override fun onDestroy() {
        // The dialog is dismissed before the activity's window is torn down, so a still-showing
        // dialog does not outlive its window.
        dismissLoadingDialog()
        super.onDestroy()
        // Clears ToolbarHelper's toolbar reference once this page is gone.
        ToolbarHelper.setToolbar(null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 屏蔽长按菜单键
        return if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress) {
            true
        } else super.onKeyDown(keyCode, event)

    }

    override fun onLowMemory() {
        super.onLowMemory()
        // 当系统内存不足时，清理图片内存
        BkImageView.clearMemory()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's home/up item behaves like the back key.
            android.R.id.home -> {
                // 处理返回键事件
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so MobclickAgent sees each page's pause and resume.
        MobclickAgent.onPause(getContext())
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(getContext())
    }

    /**
     * Returns this activity as a Context.
     */
    fun getContext(): Context = this

    /**
     * Receives every bus event from subscribeEvents; here it does nothing.
     */
    private fun handleEvent(e: Any?) {

    }

    /****************************************各种接口***********************************************/

    protected fun <T> autoDisposeScope(): AutoDisposeConverter<T> = AutoDisposeHelper.autoDispose(this)

    //关闭弹窗
    fun dismissLoadingDialog() {
        // Safe to call when the dialog was never built or is already hidden; in either case it
        // does nothing.
        if (loadingDialog?.isShowing == true)
            loadingDialog?.dismiss()
    }

}
