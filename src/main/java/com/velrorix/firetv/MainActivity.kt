/*
 * The app's start. It shows the page given as the launching intent's data URL in a full-screen
 * WebView whose client asks AdBlocker about every resource and navigation, and runs its cosmetic
 * script once a page has finished loading. The page's host is the base host that top-level
 * navigations are held to. Launched without a page, or on the remote's MENU key, it opens the IPTV
 * manager; a chosen playlist's catalog, and a series' episodes, are listed in dialogs, and a picked
 * stream plays full-screen until Back returns to the page.
 */
package com.velrorix.firetv

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import android.widget.VideoView

class MainActivity : Activity() {

    private lateinit var webView: WebView
    private var videoView: VideoView? = null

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
        if (pageUrl != null) webView.loadUrl(pageUrl.toString()) else showIptvManager()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event)
        showIptvManager()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val playing = videoView ?: return super.onBackPressed()
        playing.stopPlayback()
        videoView = null
        setContentView(webView)
    }

    private fun showIptvManager() {
        IptvLoginDialog(
            this,
            IptvRepository.getProfiles(this),
            IptvRepository.getActiveProfileId(this),
            onSelectProfile = { profile ->
                IptvRepository.setActiveProfileId(this, profile.id)
                loadCatalog(profile)
            },
            onSaveNewProfile = { profile ->
                IptvRepository.saveProfiles(this, IptvRepository.getProfiles(this) + profile, profile.id)
                loadCatalog(profile)
            },
            onDeleteProfile = { profile ->
                val activeId = IptvRepository.getActiveProfileId(this)
                IptvRepository.saveProfiles(
                    this,
                    IptvRepository.getProfiles(this).filter { it.id != profile.id },
                    activeId.takeIf { it != profile.id },
                )
                showIptvManager()
            },
        ).show()
    }

    private fun loadCatalog(profile: IptvProfile) = inBackground({ IptvRepository.loadCatalog(profile) }) { catalog ->
        val items = catalog.live + catalog.movies + catalog.series
        showList(items.map { "${it.categoryName} · ${it.name}" }) { picked ->
            val item = items[picked]
            val seriesId = item.seriesId
            if (seriesId == null) {
                play(item.streamUrl)
            } else {
                inBackground({ IptvRepository.loadXtreamSeriesEpisodes(profile, seriesId) }) { episodes ->
                    showList(episodes.map { "S${it.seasonNumber}E${it.episodeNumber} · ${it.title}" }) {
                        play(episodes[it].streamUrl)
                    }
                }
            }
        }
    }

    /** Runs blocking repository work off the main thread; its result or its error comes back on it. */
    private fun <T> inBackground(work: () -> T, onResult: (T) -> Unit) {
        Thread {
            val result = runCatching(work)
            runOnUiThread {
                result.fold(onResult) { Toast.makeText(this, it.message ?: it.toString(), Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    private fun showList(labels: List<String>, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this).setItems(labels.toTypedArray()) { _, which -> onPick(which) }.show()
    }

    private fun play(url: String) {
        val player = VideoView(this)
        videoView = player
        setContentView(player)
        player.setVideoURI(Uri.parse(url))
        player.start()
    }
}
