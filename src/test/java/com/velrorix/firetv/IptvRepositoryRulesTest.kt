/*
 * Runs IptvRepository against the fixture server. It covers M3U redirects and failures, Xtream
 * sections that survive partial failures, credential trimming in episode URLs, and the profile
 * list stored in SharedPreferences. The loading calls block, so they are called directly on the
 * test thread.
 */
package com.velrorix.firetv

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IptvRepositoryRulesTest {

    private val server = IptvFixtureServer()

    @After
    fun stopServer() = server.close()

    private fun m3u(path: String) = IptvProfile("m", "M", IptvSourceType.M3U_URL, m3uUrl = server.base + path)

    @Test
    fun redirectsAreFollowedAndFailuresRaise() {
        // /moved redirects to list.m3u, and the s01e02-style entry is expected to land in the
        // series section.
        assertEquals(listOf("Show s01e02"), IptvRepository.loadCatalog(m3u("/moved")).series.map { it.name })
        val empty = assertThrows(IllegalStateException::class.java) { IptvRepository.loadCatalog(m3u("/empty.m3u")) }
        assertEquals("No playable streams found in M3U playlist.", empty.message)
        // The server URL carries an extra path, so player_api.php is requested under /gone, and
        // the fixture's 404 status is expected to reach the exception message.
        val missing = IptvProfile("x", "X", IptvSourceType.XTREAM, serverUrl = "${server.base}/gone", username = "u", password = "pw")
        val notFound = assertThrows(IllegalStateException::class.java) { IptvRepository.loadCatalog(missing) }
        assertEquals("HTTP 404 from IPTV server", notFound.message)
    }

    @Test
    fun xtreamSectionsSurviveFailedCategoryAndStreamLists() {
        // The server URL has surrounding spaces and a trailing slash, and user "broken" gets
        // failures for the live category list and the VOD stream list.
        val catalog = IptvRepository.loadCatalog(
            IptvProfile("x", "X", IptvSourceType.XTREAM, serverUrl = " ${server.base}/ ", username = "broken", password = "pw"),
        )
        // The stream with an empty id is dropped. With its category list failed, the remaining row
        // falls back to the "Live TV" category, and its URL is built as
        // base/live/user/password/id.ts.
        assertEquals(
            listOf(IptvChannel("7", "World", "Live TV", "${server.base}/live/broken/pw/7.ts", "", MediaKind.LIVE)),
            catalog.live,
        )
        // The 500 on VOD streams leaves movies empty but does not stop series from loading.
        assertTrue(catalog.movies.isEmpty())
        assertEquals(listOf("3"), catalog.series.map { it.seriesId })
    }

    @Test
    fun seriesEpisodesUseTheTrimmedCredentials() {
        val profile = IptvProfile("x", "X", IptvSourceType.XTREAM, serverUrl = server.base, username = " u ", password = "pw ")
        val episodes = IptvRepository.loadXtreamSeriesEpisodes(profile, "3")
        // The padded username and password are expected to appear trimmed. Episode 11 comes first
        // even though the server lists it last, and its empty extension becomes mp4.
        assertEquals("${server.base}/series/u/pw/11.mp4", episodes.first().streamUrl)
    }

    @Test
    fun profilesRoundTripAndAnUnknownTypeFallsBackToM3u() {
        val context = RuntimeEnvironment.getApplication()
        val profiles = listOf(
            IptvProfile("a", "Mine", IptvSourceType.XTREAM, serverUrl = "http://s", username = "u", password = "p"),
            m3u("/list.m3u"),
        )
        IptvRepository.saveProfiles(context, profiles, "a")
        assertEquals(profiles, IptvRepository.getProfiles(context))
        assertEquals("a", IptvRepository.getActiveProfileId(context))

        // Writes raw JSON straight into the store, so the file and key names must match the
        // repository's. The read is expected to turn an unknown type into M3U_URL with a default
        // name and to skip an element that is not an object.
        context.getSharedPreferences("netout_iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("iptv_profiles", """[{"id":"z","type":"RADIO"},7]""").apply()
        assertEquals(listOf(IptvProfile("z", "IPTV Playlist", IptvSourceType.M3U_URL)), IptvRepository.getProfiles(context))
    }
}
