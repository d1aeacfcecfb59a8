/*
 * Displays the page at the URL passed in the launch intent inside a plain WebView, titled from the
 * intent; launcher builds that intent from the application context.
 */
package com.belnerel.bk.page

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.belnerel.bk.BkApp

/**
 * Shows one web page.
 */
class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("PARAM_TITLE")
        val webView = WebView(this)
        // A WebViewClient keeps followed links loading inside this WebView instead of handing them
        // to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // A missing URL extra loads an empty string.
        webView.loadUrl(intent.getStringExtra("PARAM_URL") ?: "")
    }

    companion object {
        fun launcher(url: String, title: String): Intent =
            Intent(BkApp.appContext, WebActivity::class.java)
                .putExtra("PARAM_URL", url)
                .putExtra("PARAM_TITLE", title)
    }
}
