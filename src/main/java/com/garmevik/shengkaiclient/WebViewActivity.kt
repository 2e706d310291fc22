package com.garmevik.shengkaiclient

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one of the app's bundled pages: the "file" extra names it ("usage", "privacy"), and the
 * page is assets/<file>.html. The screen takes the page's title once it has loaded.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = intent.getStringExtra("file") ?: run {
            finish()
            return
        }
        val webView = WebView(this)
        setContentView(webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                title = view.title
            }
        }
        webView.loadUrl("file:///android_asset/$file.html")
    }
}
