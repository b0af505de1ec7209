/*
 * The app's start. It shows the page given as the launching intent's data URL in a full-screen
 * WebView whose client asks AdBlocker about every resource and navigation, and runs its cosmetic
 * script once a page has finished loading. The page's host is the base host that top-level
 * navigations are held to.
 */
package com.velrorix.firetv

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pageUrl = intent?.data
        val baseHost = pageUrl?.host
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    if (AdBlocker.shouldBlockNetworkRequest(request.url.toString(), request.url.host)) AdBlocker.emptyResponse() else null

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    AdBlocker.shouldBlockNavigation(request.url, request.isForMainFrame, baseHost)

                override fun onPageFinished(view: WebView, url: String?) {
                    view.evaluateJavascript(AdBlocker.COSMETIC_ADBLOCK_JS, null)
                }
            }
        }
        setContentView(webView)
        if (pageUrl != null) webView.loadUrl(pageUrl.toString())
    }
}
