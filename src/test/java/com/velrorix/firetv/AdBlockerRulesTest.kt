/*
 * Checks AdBlocker's three rule methods directly, with no WebView involved. It covers host
 * matching against the block list, the per-request decision the WebView client makes for
 * resources, and the top-level navigation rule that is tied to the page's base host. Robolectric
 * runs the test so that android.net.Uri parses real URIs.
 */
package com.velrorix.firetv

import android.net.Uri
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdBlockerRulesTest {

    @Test
    fun hostsMatchByParentDomainButNotTheBareTld() {
        // A listed parent domain must still match through mixed case, extra subdomains and a
        // trailing dot. A name that only shares trailing text, such as notdoubleclick.net, must
        // not match, and neither may a bare top-level name or a blank host.
        assertTrue(AdBlocker.isBlockedHost("a.b.Ads.DoubleClick.net."))
        assertFalse(AdBlocker.isBlockedHost("net"))
        assertFalse(AdBlocker.isBlockedHost("google.com"))
        assertFalse(AdBlocker.isBlockedHost("notdoubleclick.net"))
        assertFalse(AdBlocker.isBlockedHost(" "))
    }

    @Test
    fun videoFilesAreBlockedByHostOnlyAndOtherUrlsByAdMarkers() {
        // An ad-looking path on an unlisted host does not block a video file. A listed host does
        // block one, even when a query string is appended.
        assertFalse(AdBlocker.shouldBlockNetworkRequest("https://cdn.example.com/ads/show/clip.mp4", "cdn.example.com"))
        assertTrue(AdBlocker.shouldBlockNetworkRequest("https://cdn.adnxs.com/clip.webm?x=1", "cdn.adnxs.com"))
        assertTrue(AdBlocker.shouldBlockNetworkRequest("https://example.com/p?src=PopUnder", "example.com"))
        // A playlist file still loads when its query carries an ad marker, and a request with a
        // null host is not blocked.
        assertFalse(AdBlocker.shouldBlockNetworkRequest("https://example.com/VIDEO.M3U8?popunder=1", "example.com"))
        assertFalse(AdBlocker.shouldBlockNetworkRequest("https://example.com/app.js", null))
    }

    @Test
    fun mainFramesNeedTheSameSite() {
        val base = "www.example.com"
        // For the main frame, a sibling subdomain of the base host passes, but a lookalike domain
        // and about:blank are blocked. Subframes are not held to the site, yet an ad path is
        // blocked in them. With no base host, every main-frame load is blocked.
        assertFalse(AdBlocker.shouldBlockNavigation(Uri.parse("https://video.example.com/"), true, base))
        assertTrue(AdBlocker.shouldBlockNavigation(Uri.parse("https://badexample.com/"), true, base))
        assertFalse(AdBlocker.shouldBlockNavigation(Uri.parse("https://badexample.com/"), false, base))
        assertTrue(AdBlocker.shouldBlockNavigation(Uri.parse("https://example.com/"), true, null))
        assertTrue(AdBlocker.shouldBlockNavigation(Uri.parse("about:blank"), true, base))
        assertTrue(AdBlocker.shouldBlockNavigation(Uri.parse("https://example.com/pagead/x"), false, base))
    }
}
