/*
 * Drives MainActivity's IPTV flow the way a user would, finding the manager's fields by hint and
 * its buttons by label. The manager opens on a launch without a page, or on MENU in a
 * page-launched activity. Saved profiles, catalog and episode lists, playback and toasts are then
 * checked. Loading runs on a background thread and reports back through the main looper, so the
 * tests poll with await until the expected dialog or toast appears.
 */
package com.velrorix.firetv

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.VideoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityIptvTest {

    private val server = IptvFixtureServer()
    /**
     * Both profiles point at the fixture: one Xtream login that the server accepts, and one M3U
     * playlist URL.
     */
    private val xtreamA = IptvProfile("a", "Mine", IptvSourceType.XTREAM, serverUrl = server.base, username = "u", password = "pw")
    private val m3uB = IptvProfile("b", "Other", IptvSourceType.M3U_URL, m3uUrl = "${server.base}/list.m3u")

    @After
    fun stopServer() = server.close()

    /**
     * A null page leaves the intent without data, so onCreate opens the manager instead of loading
     * a page.
     */
    private fun launch(page: String? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent().setData(page?.let(Uri::parse))).setup().get()

    /**
     * Returns the most recently shown dialog; after a delete the manager is rebuilt, so this then
     * returns the new one.
     */
    private fun manager() = ShadowDialog.getLatestDialog() as IptvLoginDialog

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun button(label: String) =
        views(manager().window!!.decorView).filterIsInstance<Button>().first { it.text.startsWith(label) }

    private fun field(hint: String) =
        views(manager().window!!.decorView).filterIsInstance<EditText>().first { it.hint.startsWith(hint) }

    /** Runs the main looper until the background work has come back with a value. */
    private fun <T> await(value: () -> T?): T {
        // Up to 300 rounds of 20 ms, about six seconds. Idling the main looper first runs any
        // posted runOnUiThread result before each check.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came back")
    }

    private fun awaitList(after: AlertDialog? = null): AlertDialog =
        await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== after && it.isShowing } }

    private fun labels(list: AlertDialog) = shadowOf(list).items.map { it.toString() }

    private fun content(activity: MainActivity) =
        (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)

    private fun addXtream(password: String) {
        field("Server URL").setText(server.base)
        field("Username").setText("u")
        field("Password").setText(password)
        button("Save & Load").performClick()
    }

    @Test
    fun addsAnXtreamLoginAndListsItsCatalog() {
        val activity = launch()
        field("Server URL").setText(server.base)
        // With only the server URL filled in, the form refuses to save, shows a toast and stores
        // nothing.
        button("Save & Load").performClick()
        assertEquals("Enter Server URL, Username, and Password", ShadowToast.getTextOfLatestToast())
        assertTrue(IptvRepository.getProfiles(activity).isEmpty())

        addXtream("pw")
        val saved = IptvRepository.getProfiles(activity).single()
        assertEquals(IptvSourceType.XTREAM, saved.type)
        assertEquals("u", saved.username)
        // The new profile becomes active, and its catalog lists live rows first, then movies, then
        // series, each labelled as category · name.
        assertEquals(saved.id, IptvRepository.getActiveProfileId(activity))
        assertEquals(listOf("News · World", "Action · Film", "Drama · Saga"), labels(awaitList()))
    }

    @Test
    fun addsAnM3uPlaylistAndPlaysASeriesRowByItsUrl() {
        val activity = launch()
        // Switches the form to its M3U mode.
        button("M3U Playlist URL").performClick()
        button("Save & Load").performClick()
        assertEquals("Enter an M3U playlist URL", ShadowToast.getTextOfLatestToast())

        field("http://server.com").setText("${server.base}/list.m3u")
        button("Save & Load").performClick()
        assertEquals("${server.base}/list.m3u", IptvRepository.getProfiles(activity).single().m3uUrl)
        val list = awaitList()
        assertEquals(listOf("News · Named", "General · Channel 4", "Sports · Film", "Movies · Show s01e02"), labels(list))

        // Row 3 is the series entry. M3U rows carry no seriesId, so picking it plays its URL
        // directly.
        shadowOf(list).clickOnItem(3)
        assertEquals("http://media.test/a.mp4", shadowOf(content(activity) as VideoView).videoURIString)
    }

    @Test
    fun menuKeyOpensTheManagerAndSelectingMakesAProfileActive() {
        // Launched with a page, so the manager appears only after MENU.
        val activity = launch("http://127.0.0.1:8080/watch")
        IptvRepository.saveProfiles(activity, listOf(xtreamA, m3uB), xtreamA.id)
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        // Clicking a profile's button makes that profile active and loads its catalog.
        button("Other").performClick()
        assertEquals("b", IptvRepository.getActiveProfileId(activity))
        assertEquals("News · Named", labels(awaitList()).first())
    }

    @Test
    fun deletingTheActiveProfileClearsItAndReopensTheManager() {
        val context = RuntimeEnvironment.getApplication()
        // The profiles are saved before launch so the manager shows both on creation. The first
        // Delete button removes the active profile.
        IptvRepository.saveProfiles(context, listOf(xtreamA, m3uB), xtreamA.id)
        val activity = launch()
        val first = manager()
        button("Delete").performClick()
        assertEquals(listOf(m3uB), IptvRepository.getProfiles(activity))
        assertNull(IptvRepository.getActiveProfileId(activity))
        // Deleting calls showIptvManager again, so a new dialog is showing.
        assertNotSame(first, manager())
        assertTrue(manager().isShowing)
        assertTrue(button("Other").isShown)
    }

    @Test
    fun pasteFillsAFieldFromTheClipboard() {
        val activity = launch()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val serverField = field("Server URL")
        // The paste button sits beside the field as the second child of the field's parent.
        val paste = (serverField.parent as ViewGroup).getChildAt(1)
        // The clip's surrounding whitespace is expected to be trimmed.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "  http://copied.test:8080 "))
        paste.performClick()
        assertEquals("http://copied.test:8080", serverField.text.toString())

        clipboard.clearPrimaryClip()
        paste.performClick()
        assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun seriesEpisodesAreListedInOrderAndPlayed() {
        val activity = launch("http://127.0.0.1:8080/watch")
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        addXtream("pw")
        val catalog = awaitList()
        // Item 2 is the series Saga. It has a seriesId, so picking it loads its episodes in the
        // background.
        shadowOf(catalog).clickOnItem(2)
        val episodes = awaitList(after = catalog)
        // Episodes are expected in season and then episode order. The entry with no episode_num
        // shows as E2, and the empty title shows as Episode 1.
        assertEquals(listOf("S1E1 · Episode 1", "S1E2 · Two", "S1E3 · Three", "S2E1 · Late"), labels(episodes))

        shadowOf(episodes).clickOnItem(1)
        assertEquals("${server.base}/series/u/pw/12.mp4", shadowOf(content(activity) as VideoView).videoURIString)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(content(activity) is WebView)
    }

    @Test
    fun wrongXtreamPasswordIsReported() {
        launch()
        addXtream("nope")
        // The bad-login error is raised on the background thread and shown as a toast on the main
        // thread, so the toast is awaited too.
        assertEquals("Invalid IPTV login credentials.", await { ShadowToast.getTextOfLatestToast() })
    }
}
