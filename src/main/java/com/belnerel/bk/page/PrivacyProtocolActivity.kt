package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.adapter.TextAdapter
import com.belnerel.bk.bean.db.TextData

/**
 * Shows the privacy policy (0), the user protocol (1) or the VIP protocol (2). The tree holds no
 * text for them, so each shows its title and a plain sentence.
 */
class PrivacyProtocolActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = TITLES.getOrElse(intent.getIntExtra("PARAM_TYPE", 0)) { TITLES[0] }
        setTitle(title)
        val adapter = TextAdapter(this)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        setContentView(list)
        adapter.setData(arrayListOf(TextData(title, 0), TextData("${title}的内容请向客服索取。", 3)))
    }

    companion object {
        private val TITLES = arrayOf("隐私政策", "用户协议", "会员服务协议")

        fun createIntent(type: Int): Intent =
            Intent(BkApp.appContext, PrivacyProtocolActivity::class.java).putExtra("PARAM_TYPE", type)

        fun newIntent(type: Int): Intent = createIntent(type)
    }
}
