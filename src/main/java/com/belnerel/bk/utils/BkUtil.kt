package com.belnerel.bk.utils

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.page.tradeverify.TradeVerifyListActivity
import com.belnerel.bk.page.vip.VipActivity
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ScreenUtils
import com.zfdang.multiple_images_selector.ImagesSelectorActivity
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

object BkUtil {

    ////////////////   主题   ////////////////

    /**
     * The theme chosen in the settings (SP_KEY_THEME_TYPE, applied through AppCompatDelegate), or
     * the system's when it follows the system.
     */
    fun isDarkMode(): Boolean {
        return when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_YES -> true
            AppCompatDelegate.MODE_NIGHT_NO -> false
            else -> (BkApp.appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
        }
    }

    /**
     * The signed-in user's gender as the WeChat sign-in gives it: "1" is male.
     */
    fun isMale(): Boolean = BkApp.currUser.gender == "1"

    fun isCurrUser(userId: String?): Boolean = userId == BkApp.currUserId()

    /**
     * Income (trade type 0) and expense colours. SP_KEY_MONEY_TEXT_COLOR_TYPE 1 shows income green
     * and expense red; 2, the default, the other way round. Receivable progress (0) takes the
     * income colour and payable progress (1) the expense colour.
     */
    fun getTradeTypeColor(tradeType: Int): Int {
        val incomeGreen = SPStaticUtils.getInt("SP_KEY_MONEY_TEXT_COLOR_TYPE", 2) == 1
        return ColorUtils.getColor(if ((tradeType == 0) == incomeGreen) R.color.green else R.color.red)
    }

    ////////////////   金额与数量   ////////////////

    /**
     * Two decimals, a minus sign for negative values, no grouping: 1500.0 gives "1500.00".
     */
    fun formatMoney(money: Double): String = formatDecimal(2, money)

    fun formatDecimal(scale: Int, value: Double): String = String.format(Locale.US, "%.${scale}f", value)

    /**
     * A quantity to at most two decimals, without trailing zeros: 12.0 gives "12", 2.50 gives "2.5".
     */
    fun formatAmount(amount: Double): String =
        keepDecimalPlaces(2, BigDecimal.valueOf(amount)).stripTrailingZeros().toPlainString()

    /**
     * Rounds half up to the given number of decimals: keepDecimalPlaces(2, 10.005) is 10.01.
     */
    fun keepDecimalPlaces(scale: Int, value: Double): Double =
        keepDecimalPlaces(scale, BigDecimal.valueOf(value)).toDouble()

    fun keepDecimalPlaces(scale: Int, value: BigDecimal): BigDecimal = value.setScale(scale, RoundingMode.HALF_UP)

    /**
     * A number typed on the calculator keyboard, such as "5." or "0.25", in plain form for
     * BigDecimal.
     */
    fun parseNumber(number: String): String = number.toBigDecimalOrNull()?.toPlainString() ?: "0"

    /**
     * Digits with at most two decimals, as the money input filter lets them in.
     */
    fun isMoneyValid(money: String): Boolean = Regex("\\d+(\\.\\d{0,2})?").matches(money)

    ////////////////   输入   ////////////////

    /**
     * Refuses input that would leave more than [decimals] digits after the point.
     */
    fun setMoneyInputFilter(editText: EditText, decimals: Int = 2) {
        editText.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val text = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString()
            val point = text.indexOf('.')
            if (point >= 0 && text.length - point - 1 > decimals) "" else null
        })
    }

    fun setMaxInputLength(editText: EditText, maxLength: Int) {
        editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }

    ////////////////   视图   ////////////////

    /**
     * Dims the activity's window while a popup shows; 1f restores it.
     */
    fun setBackgroundAlpha(activity: Activity?, alpha: Float) {
        val window = activity?.window ?: return
        val lp = window.attributes
        lp.alpha = alpha
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = lp
    }

    /**
     * Detaches a view from its old parent so that it can be added again, and returns it.
     */
    fun removeFromParent(view: View): View {
        (view.parent as? ViewGroup)?.removeView(view)
        return view
    }

    /**
     * The bundled cover of a commodity without an image, or shown while its image loads.
     */
    fun setPlaceholderImage(imageView: ImageView) {
        imageView.setImageResource(if (isDarkMode()) R.drawable.placeholder_cover_dark else R.drawable.placeholder_cover_light)
    }

    /**
     * The loading holder a trade image shows until its bitmap arrives.
     */
    fun setupImageView(imageView: ImageView) {
        imageView.setImageResource(if (isDarkMode()) R.drawable.load_holder_dark else R.drawable.load_holder_light)
    }

    /**
     * A dialog holding the layout, along the bottom at full width or centred at 80% of the
     * screen width.
     */
    fun createDialog(context: Context, layoutId: Int, isBottom: Boolean = true): Dialog {
        val dialog = Dialog(context, if (isBottom) R.style.BottomDialog else R.style.Dialog_center)
        dialog.setContentView(layoutId)
        dialog.window?.let {
            it.setGravity(if (isBottom) Gravity.BOTTOM else Gravity.CENTER)
            val lp = it.attributes
            lp.width = if (isBottom) WindowManager.LayoutParams.MATCH_PARENT else (ScreenUtils.getScreenWidth() * 0.8).toInt()
            it.attributes = lp
        }
        return dialog
    }

    ////////////////   提示   ////////////////

    /**
     * A message with a confirm button and, when [cancel] is given, a cancel button; each runs its
     * action and closes the dialog.
     */
    fun showConfirmDialog(
        context: Context,
        title: String,
        message: String,
        confirm: String,
        cancel: String? = null,
        onConfirm: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(confirm) { _, _ -> onConfirm?.invoke() }
        if (cancel != null) {
            builder.setNegativeButton(cancel) { _, _ -> onCancel?.invoke() }
        }
        builder.show()
    }

    /**
     * A visitor's data stays on this device; this asks them to sign in and opens the sign-in
     * screen.
     */
    fun showVisitorLoginDialog(context: Context) {
        showConfirmDialog(context, "温馨提示", "游客不能使用该功能，请先登录", "去登录", "取消", {
            context.startActivity(Intent(context, LoginByWX::class.java))
        })
    }

    fun showOpenVipTip(context: Context, message: String) {
        showConfirmDialog(context, "温馨提示", message, "立即开通", "暂不开通", {
            context.startActivity(Intent(context, VipActivity::class.java))
        })
    }

    fun showMemberCantBkTip(context: Context) {
        showConfirmDialog(context, "温馨提示", "你在当前群组没有记账权限，请联系群组管理员", "知道了")
    }

    fun showNoEditPermissionTip(context: Context) {
        showConfirmDialog(context, "温馨提示", "你没有修改其他群组成员记账的权限", "知道了")
    }

    fun showBkNeedVerifyTip(context: Context) {
        showConfirmDialog(context, "温馨提示", "记账需要审批的群组成员不能修改记账哦", "知道了")
    }

    fun showTradeToBeVerifyDialog(context: Context) {
        showConfirmDialog(context, "温馨提示", "有待处理的审批记账，现在去查看吗？", "去查看", "稍后", {
            context.startActivity(TradeVerifyListActivity.createIntent())
        })
    }

    ////////////////   文件与应用   ////////////////

    /**
     * Writes the bytes to the named file in the cache folder, replacing it, and returns the file.
     */
    fun saveBytesToFile(bytes: ByteArray, fileName: String): File {
        val file = File(BkApp.appContext.cacheDir, fileName)
        FileIOUtils.writeFileFromBytesByStream(file, bytes)
        return file
    }

    /**
     * Opens the image picker for up to 4 images in all, less those already chosen. The picked Uris
     * come back to onActivityResult under request 529, extra "selector_results_uri".
     */
    fun selectImages(activity: Activity, selectedCount: Int) {
        val intent = Intent(activity, ImagesSelectorActivity::class.java)
        intent.putExtra("selector_max_image_number", 4 - selectedCount)
        intent.putExtra("selector_min_image_size", 10000)
        intent.putExtra("selector_show_camera", false)
        activity.startActivityForResult(intent, 529)
    }

    fun openAppStore(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (e: ActivityNotFoundException) {
            // No app on this device handles the market link.
        }
    }
}
