/*
 * Shows a bottom-anchored dialog that displays the group id passed under the "GROUP_ID" argument
 * and lets the user share it as plain text to a WeChat chat. onCreateView reads the id for both
 * the label and the share button. shareTextToWeChat wraps it in a text object, a media message and
 * a send request, in that order. It sends the request only when the WeChat client is installed.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.belnerel.bk.R
import com.belnerel.bk.showFragmentToast
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WeChatInviteDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_wechat_invite, container)
        val bundle = arguments
        // A missing argument or bundle shows an empty label instead of failing.
        root.findViewById<TextView>(R.id.tv_code).text = bundle?.getString("GROUP_ID").orEmpty()
        root.findViewById<View>(R.id.iv_close).setOnClickListener { dismiss() }
        root.findViewById<View>(R.id.btn_share).setOnClickListener {
            // The id is read again from the same bundle when the button is tapped.
            shareTextToWeChat(bundle?.getString("GROUP_ID").orEmpty())
        }
        return root
    }

    private fun shareTextToWeChat(text: String) {
        // The API is created on each tap with signature checking turned off.
        val api = WXAPIFactory.createWXAPI(requireActivity(), "YOUR_WECHAT_APP_ID", false)
        // Without the client, a toast is shown and no request is built.
        if (!api.isWXAppInstalled) {
            showFragmentToast("您还未安装微信客户端")
            return
        }
        val textObject = WXTextObject().apply {
            this.text = text
        }
        val message = WXMediaMessage().apply {
            mediaObject = textObject
            description = "邀请好友一起来记账"
        }
        val request = SendMessageToWX.Req().apply {
            transaction = "1"
            this.message = message
            // WXSceneSession sends the text to a chat conversation rather than to Moments or
            // favorites.
            scene = SendMessageToWX.Req.WXSceneSession
        }
        api.sendReq(request)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.ModernBottomSheetDialog).apply {
            setCanceledOnTouchOutside(true)
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_wechat_invite)
        dialog.window?.apply {
            // This is set directly on the attributes object and is applied when the params are
            // assigned back below.
            attributes.windowAnimations = R.style.ModernWindowAnimation
            val lp = attributes
            lp.gravity = Gravity.BOTTOM
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.dimAmount = 0.35f
            attributes = lp
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Calling show again on an instance that is already added is ignored, so a second add
        // transaction is never committed for it.
        if (isAdded) return
        super.show(manager, tag)
    }
}
