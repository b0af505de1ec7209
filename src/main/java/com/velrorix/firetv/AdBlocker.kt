/*
 * Decides which web requests and page navigations a WebView should refuse, and carries a
 * JavaScript string that hides ad elements on the page itself. A navigation check runs in this
 * order: the URL scheme is checked first, then the same network rule used for resources, then, for
 * top-level pages only, a same-site test against a saved base host. The network rule uses three
 * lookups in turn: media file extensions that are always allowed, a host list matched by parent
 * domain, and URL fragments that mark ads. The object holds only fixed lookup tables and keeps no
 * mutable state, so its functions can be called from any thread in any order.
 */
package com.velrorix.firetv

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

/**
 * AdBlocker
 * ---------
 *  • Network/navigation blocking (block list, ad-URL patterns, same-site checks)
 *  • Cosmetic JavaScript: overlay sweeps, popunder killer,
 *    and a responsive viewport shim.
 */
object AdBlocker {

    /**
     * Exact lowercase host names; isBlockedHost also matches any subdomain of an entry, so one
     * entry covers every host below it. Entries with several labels, such as a single subdomain,
     * block only that subtree and not their parent domain.
     */
    private val BLOCKED_HOSTS: HashSet<String> = hashSetOf(
        "doubleclick.net","googlesyndication.com","googleadservices.com",
        "adservice.google.com","pagead2.googlesyndication.com",
        "tpc.googlesyndication.com","fundingchoicesmessages.google.com",
        "googletagservices.com","googletagmanager.com",
        "google-analytics.com","imasdk.googleapis.com","2mdn.net",
        "amazon-adsystem.com","adnxs.com","adsrvr.org","pubmatic.com",
        "rubiconproject.com","openx.net","casalemedia.com","smartadserver.com",
        "criteo.com","criteo.net","taboola.com","outbrain.com","revcontent.com",
        "mgid.com","adskeeper.com","adskeeper.co.uk","zergnet.com","nativo.com",
        "nativeads.com","moatads.com","scorecardresearch.com","quantserve.com",
        "media.net","zedo.com","undertone.com","gumgum.com","sovrn.com","lijit.com",
        "33across.com","teads.tv","yieldmo.com","kargo.com","triplelift.com",
        "indexexchange.com","sharethrough.com","districtm.io","contextweb.com",
        "sonobi.com","conversantmedia.com","exponential.com","tribalfusion.com",
        "adroll.com","rlcdn.com","bluekai.com","demdex.net","krxd.net",
        "exelator.com","tapad.com","agkn.com","adsymptotic.com","bidswitch.net",
        "mathtag.com","turn.com","eyeota.net","crwdcntrl.net","lotame.com",
        "omtrdc.net","2o7.net","chartbeat.com","hotjar.com","clarity.ms",
        "mixpanel.com","amplitude.com","sentry.io","newrelic.com","nr-data.net",
        "bugsnag.com","statcounter.com","clicky.com","getclicky.com",
        "matomo.cloud","piwik.pro","connect.facebook.net","ads.yahoo.com",
        "ads.twitter.com","analytics.tiktok.com","addthis.com","sharethis.com",
        "popads.net","popcash.net","popmyads.com","popunder.net","popunderjs.com",
        "propellerads.com","propellerclick.com","propeller-tracking.com",
        "onclickads.com","onclickads.net","onclasrv.com","onclkds.com",
        "exoclick.com","exosrv.com","juicyads.com","adsterra.com",
        "highperformanceformat.com","topcreativeformat.com","effectivegatecpm.com",
        "profitablecpmrate.com","profitablecpmgate.com","realcpmgate.com",
        "wayfarerorthodox.com","detrimentalunseemly.com","clickadu.com",
        "clickaine.com","hilltopads.net","hilltopads.com","monetag.com",
        "trafficjunky.com","trafficstars.com","trafficforce.com","tsyndicate.com",
        "realsrv.com","adcash.com","a-ads.com","ad-maven.com","admaven.com",
        "bidvertiser.com","yllix.com","pushame.com","pushwhy.com",
        "in-page-push.com","notifpush.com","richpush.co","galaksion.com",
        "rtmark.net","alwingulla.com","glizauha.net","adexchangeclear.com",
        "ero-advertising.com","eroadvertising.com","adspyglass.com","adsco.re",
        "ad-score.com","acscdn.com","dolohen.com","betterstat.com",
        "histats.com","whos.amung.us","amung.us","cpmstar.com","disqusads.com",
        "mc.yandex.ru","an.yandex.ru","adfox.ru","direct.yandex.ru","yadro.ru",
        "liveinternet.ru","top100.rambler.ru","tns-counter.ru","bebi.com",
        "wpadmngr.com","ntvpforever.com","pubfuture.com","adtng.com",
        "bidgear.com","vidazoo.com","vdo.ai","aniview.com","primis.tech",
        "connatix.com","springserve.com","spotxchange.com","spotx.tv",
        "stickyadstv.com","fwmrm.net","freewheel.tv","adform.net","flashtalking.com",
        "serving-sys.com","sizmek.com","innovid.com","jwpltx.com","dtscout.com",
        "acint.net","plugrush.com","adxpansion.com","cpalead.com",
        "adworkmedia.com","cpagrip.com","ogads.com","sh.st","adf.ly",
        "ouo.io","ouo.press","bc.vc","linkvertise.com","shorte.st",
        "shrinkme.io","exe.io","fc.lc","gplinks.co","droplink.co",
        "rocklinks.net","clk.sh","mybetterdl.com",
    )

    /**
     * Streaming playlists, segments, subtitles, keys and audio chunks; a URL whose path ends with
     * one of these is never blocked, even when its host or its text would otherwise match.
     */
    private val ESSENTIAL_MEDIA_EXTENSIONS = arrayOf(
        ".m3u8", ".ts", ".m4s", ".mpd", ".vtt", ".srt", ".key", ".aac", ".m4a")

    /**
     * Whole-file video is blocked only by its host, so an ad-like fragment in its URL alone does
     * not stop playback.
     */
    private val VIDEO_FILE_EXTENSIONS = arrayOf(".mp4", ".webm")

    /**
     * Matched as substrings anywhere in the lowercased full URL, including the query string and
     * fragment, and not only in the path.
     */
    private val AD_URL_MARKERS = arrayOf(
        "/pagead/", "adsbygoogle", "/adserver", "/ads/show",
        "popunder", "pop-under", "/banner_ads/", "/prebid",
        "fuckadblock", "blockadblock",
        "/gtag/js", "/gtm.js",
    )

    /**
     * Consolidated viewport scaling + cosmetic ad filtering + popunder guard.
     *
     * The cosmetic part is guarded so it only activates once per page.
     *
     * 1) Overrides meta viewport for mid-range screens (601–1099 px
     *    CSS width) to use `width=1280`.
     * 2) Popunder killer: patches `window.open` to return null.
     * 3) CSS stylesheet for known ad-network class/id patterns (`display:none!important`).
     * 4) JS sweep hiding ad iframes by src match.
     * 5) Safe overlay detection: preserves `<video>`, player shell nodes, button/input.
     * 6) MutationObserver (250ms debounce) for late-injected ads.
     */
    val COSMETIC_ADBLOCK_JS = """
        (function() {
          try {
            if (window.innerWidth > 600 && window.innerWidth < 1100) {
              var head = document.head || document.documentElement;
              if (head) {
                var vp = document.querySelector('meta[name="viewport"]');
                if (!vp) {
                  vp = document.createElement('meta');
                  vp.name = 'viewport';
                  head.appendChild(vp);
                }
                if (vp.getAttribute('content') !== 'width=1280, initial-scale=1.0') {
                  vp.setAttribute('content', 'width=1280, initial-scale=1.0');
                }
              }
            }
          } catch (e) {}

          try {
            if (!window.__netoutOpenPatched) {
              window.__netoutOpenPatched = true;
              Object.defineProperty(window, 'open', {
                value: function() { return null; },
                writable: false,
                configurable: true
              });
            }
          } catch (e) {
            try { window.open = function() { return null; }; } catch (e2) {}
          }

          if (window.__netoutCosmeticActive) return;
          window.__netoutCosmeticActive = true;

          var CSS_ID = '__netout_adblock_css';
          if (!document.getElementById(CSS_ID)) {
            var style = document.createElement('style');
            style.id = CSS_ID;
            style.textContent = [
              'ins.adsbygoogle,[id^="google_ads_iframe"],[id^="div-gpt-ad"],',
              '[class*="adsbygoogle"],[id*="taboola"],[class*="taboola"],',
              '[id*="outbrain"],[class*="outbrain"],[id*="mgid"],[class*="mgid"],',
              'iframe[src*="doubleclick"],iframe[src*="googlesyndication"],',
              'iframe[src*="adsterra"],iframe[src*="exoclick"],iframe[src*="propeller"],',
              'iframe[src*="popads"],iframe[src*="popcash"],iframe[src*="clickadu"],',
              'iframe[src*="hilltopads"],iframe[src*="monetag"],iframe[src*="adskeeper"],',
              'iframe[src*="mgid"],iframe[src*="taboola"],iframe[src*="outbrain"],',
              'iframe[src*="revcontent"],iframe[src*="onclkds"],iframe[src*="tsyndicate"],',
              'iframe[src*="realsrv"],iframe[src*="highperformanceformat"],',
              '.ad-banner,.adsbox,.ad-container,.ad-wrapper,.popunder,[data-ad-slot]',
              '{display:none!important;visibility:hidden!important;pointer-events:none!important;width:0!important;height:0!important;}',
              '*{-webkit-tap-highlight-color:transparent;}'
            ].join('');
            (document.head || document.documentElement).appendChild(style);
          }

          var AD_IFRAME_HOSTS = [
            'doubleclick','googlesyndication','adsterra','exoclick','propeller',
            'popads','popcash','clickadu','hilltopads','monetag','adskeeper',
            'mgid','taboola','outbrain','revcontent','onclkds','highperformanceformat',
            'tsyndicate','realsrv','profitablecpm','adcash','juicyads'
          ];

          function isProtectedPlayerElement(el) {
            if (!el) return true;
            var tag = el.tagName;
            if (tag === 'VIDEO' || tag === 'HTML' || tag === 'BODY') return true;
            if (el.id === 'playerWrap' || el.id === 'movie-player-iframe') return true;
            try {
              if (el.querySelector('video, #movie-player-iframe, button, input, select, textarea, iframe[allowfullscreen]')) {
                return true;
              }
            } catch (e) {}
            return false;
          }

          function sweepAds() {
            try {
              var iframes = document.querySelectorAll('iframe[src]');
              for (var i = 0; i < iframes.length; i++) {
                var f = iframes[i];
                if (f.id === 'movie-player-iframe') continue;
                var src = (f.getAttribute('src') || '').toLowerCase();
                for (var j = 0; j < AD_IFRAME_HOSTS.length; j++) {
                  if (src.indexOf(AD_IFRAME_HOSTS[j]) !== -1) {
                    f.style.setProperty('display', 'none', 'important');
                    f.style.setProperty('pointer-events', 'none', 'important');
                    break;
                  }
                }
              }

              var vw = window.innerWidth || 1280;
              var vh = window.innerHeight || 720;
              var candidates = document.querySelectorAll('body > div, body > a, body > span, body > ins, a[target="_blank"], div[style*="z-index"], div[style*="fixed"]');
              for (var k = 0; k < candidates.length; k++) {
                var el = candidates[k];
                if (!el || el.nodeType !== 1 || isProtectedPlayerElement(el)) continue;
                var cs = window.getComputedStyle(el);
                if (cs.display === 'none' || cs.visibility === 'hidden' || cs.pointerEvents === 'none') continue;
                if (cs.position !== 'fixed' && cs.position !== 'absolute') continue;

                var z = parseInt(cs.zIndex, 10);
                if (isNaN(z) || z < 999) continue;

                var r = el.getBoundingClientRect();
                if (r.width < vw * 0.40 || r.height < vh * 0.40) continue;

                var text = (el.innerText || '').trim();
                if (text.length > 0) continue;

                var bg = cs.backgroundColor || '';
                var bgImg = cs.backgroundImage || 'none';
                var op = parseFloat(cs.opacity || '1');
                var isTransparent = op < 0.08 || (bgImg === 'none' && (bg === 'transparent' || bg === 'rgba(0, 0, 0, 0)'));
                var isFullscreenAnchor = el.tagName === 'A' && r.width >= vw * 0.65 && r.height >= vh * 0.65;

                if (isTransparent || isFullscreenAnchor) {
                  el.style.setProperty('display', 'none', 'important');
                  el.style.setProperty('pointer-events', 'none', 'important');
                }
              }
            } catch (e) {}
          }

          sweepAds();
          var timer = null;
          try {
            new MutationObserver(function() {
              if (timer) return;
              timer = setTimeout(function() {
                timer = null;
                sweepAds();
              }, 250);
            }).observe(document.documentElement, { childList: true, subtree: true });
          } catch (e) {}
        })();
    """.trimIndent()

    /**
     * Returns true when the resource should be refused. The host is passed in separately and is
     * not parsed from the url here, so a caller must supply it; null or blank means no host match.
     */
    fun shouldBlockNetworkRequest(url: String, host: String?): Boolean {
        // Lowercasing with a fixed locale keeps the extension and marker checks stable on every
        // device language, so "VIDEO.M3U8" still counts as a playlist.
        val lower = url.lowercase(java.util.Locale.US)
        val pathOnly = lower.substringBefore('?').substringBefore('#')
        // Runs before any host check on purpose: a playlist served from a blocked host is still
        // allowed.
        if (ESSENTIAL_MEDIA_EXTENSIONS.any { pathOnly.endsWith(it) }) return false
        // Computed once here because both the video branch and the general branch below need it.
        val hostBlocked = isBlockedHost(host)
        // For ".mp4" and ".webm" the answer is the host result alone. A file such as
        // "/ads/show/clip.mp4" on an unlisted host is allowed.
        if (VIDEO_FILE_EXTENSIONS.any { pathOnly.endsWith(it) }) return hostBlocked
        // A blocked host is enough on its own; the marker scan below only runs for hosts that are
        // not on the list.
        if (hostBlocked) return true
        return AD_URL_MARKERS.any { lower.contains(it) }
    }

    /**
     * Returns true when a frame should not load uri. savedBaseHost is the site the top-level page
     * is held to; when it is null or blank, every http or https main-frame navigation is refused
     * by the same-site step.
     */
    fun shouldBlockNavigation(
        uri: Uri,
        isForMainFrame: Boolean,
        savedBaseHost: String?,
    ): Boolean {
        // The string form is what the network rule and the about:blank test compare against.
        val rawUrl = uri.toString()
        // A URI with no scheme gives an empty string here, which then fails the http/https test
        // and is blocked.
        val scheme = uri.scheme?.lowercase(java.util.Locale.US) ?: ""

        // A blank subframe is allowed through before the scheme test, because that test would
        // otherwise refuse it. The same URL in the main frame still reaches the scheme test and is
        // refused.
        if (!isForMainFrame && rawUrl.equals("about:blank", ignoreCase = true)) return false

        // Every non-web scheme is refused here, such as app intents, data, javascript, file or
        // custom app links, in any frame.
        if (scheme != "http" && scheme != "https") return true

        // May be null for malformed http URLs. In that case isBlockedHost gives false, and for a
        // main frame isSameSiteHost also gives false.
        val targetHost = uri.host
        // Applies the resource rules to navigations too, so a subframe pointed at a listed host or
        // at an ad-marked URL is stopped.
        if (shouldBlockNetworkRequest(rawUrl, targetHost)) return true

        // Only the top-level page is held to the saved site; subframes may load other hosts once
        // they pass the checks above.
        if (isForMainFrame && !isSameSiteHost(savedBaseHost, targetHost)) return true

        return false
    }

    /**
     * Walks from the full host up through its parent domains. For "a.b.ads.example.com" it checks
     * "a.b.ads.example.com", then "b.ads.example.com", "ads.example.com" and "example.com", then
     * stops.
     */
    fun isBlockedHost(host: String?): Boolean {
        // Null, empty or whitespace-only hosts never match.
        if (host.isNullOrBlank()) return false
        // The trailing dot of an absolute DNS name is removed, so "example.com." is looked up as
        // "example.com".
        var h = host.lowercase(java.util.Locale.US).trimEnd('.')
        // Each pass either returns or removes the leftmost label, so the loop ends after at most
        // as many passes as the host has dots.
        while (true) {
            if (BLOCKED_HOSTS.contains(h)) return true
            val dot = h.indexOf('.')
            // A host with no dot at all, such as "localhost", gets only the exact lookup above.
            if (dot < 0) return false
            // Stops once h has a single dot, so the bare top-level label such as "com" is never
            // looked up.
            if (h.indexOf('.', dot + 1) < 0) return false
            // Drops the leftmost label: "b.ads.example.com" becomes "ads.example.com".
            h = h.substring(dot + 1)
        }
    }

    fun isSameSiteHost(savedBaseHost: String?, targetHost: String?): Boolean {
        // Without a known base host nothing counts as same-site, so shouldBlockNavigation blocks
        // every main-frame target.
        if (savedBaseHost.isNullOrBlank() || targetHost.isNullOrBlank()) return false
        val baseLower = savedBaseHost.lowercase(java.util.Locale.US).removePrefix("www.")
        val targetLower = targetHost.lowercase(java.util.Locale.US).removePrefix("www.")
        // The leading dot in the suffix stops look-alikes: "badexample.com" does not end with
        // ".example.com". A parent of the base does not match either: base "video.example.com"
        // with target "example.com" gives false.
        return targetLower == baseLower || targetLower.endsWith(".$baseLower")
    }

    /**
     * Builds a new zero-length text body on every call, since a stream can be read only once and
     * must not be shared between responses.
     */
    fun emptyResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8",
            ByteArrayInputStream(ByteArray(0)))
}
