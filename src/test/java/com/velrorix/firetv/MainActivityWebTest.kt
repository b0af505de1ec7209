package com.velrorix.firetv

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityWebTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://127.0.0.1:8080/watch")),
    ).setup().get()

    /**
     * The content frame's first child is the WebView that onCreate passes to setContentView.
     */
    private val webView = (activity.findViewById<android.view.View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as WebView
    private val client: WebViewClient = shadowOf(webView).webViewClient

    /**
     * A minimal request; the client reads only its URL and its main-frame flag.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensTheIntentPageWithJavaScript() {
        assertEquals("http://127.0.0.1:8080/watch", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun resourceRequestsToAdHostsGetAnEmptyResponse() {
        val blocked = client.shouldInterceptRequest(webView, request("https://pagead2.googlesyndication.com/x.js"))
        assertNotNull(blocked)
        // A blocked resource gets an empty body, so the first read returns -1.
        assertEquals(-1, blocked!!.data.read())
        assertNull(client.shouldInterceptRequest(webView, request("http://127.0.0.1:8080/app.js")))
        // A playlist URL loads even on an ad host, in line with the video-file rule.
        assertNull(client.shouldInterceptRequest(webView, request("https://doubleclick.net/live/index.m3u8")))
    }

    @Test
    fun navigationsAreHeldToThePageSite() {
        // In the main frame, the page's own host passes, while another host and a non-http scheme
        // are blocked; about:blank in a subframe is allowed.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:8080/next", mainFrame = true)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example.org/", mainFrame = true)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan#Intent;end", mainFrame = true)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("about:blank")))
    }

    @Test
    fun finishedPageGetsTheCosmeticScript() {
        client.onPageFinished(webView, "http://127.0.0.1:8080/watch")
        // onPageFinished is expected to evaluate exactly the cosmetic script.
        assertEquals(AdBlocker.COSMETIC_ADBLOCK_JS, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun appResourcesLoad() {
        assertEquals("FireTV Web & IPTV", activity.title.toString())
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(R.style.Theme_NetoutFireTV, info.themeResource)
        // Under this theme the activity has no action bar.
        assertNull(activity.actionBar)
    }
}
