/*
 * Stores IPTV playlist profiles in shared preferences as a JSON array and turns a profile into a
 * catalog split into live, movie and series entries. loadCatalog chooses the path by source type:
 * an M3U playlist is streamed line by line and each entry is sorted by heuristics, while an Xtream
 * server is queried through player_api.php for login, categories and stream lists, and stream URLs
 * are built from the base, the credentials and the item ids. All HTTP traffic goes through
 * openConnectionWithRedirects, and httpGetText accepts only 2xx replies. Series episodes are
 * fetched separately, on demand, by series id.
 */
package com.velrorix.firetv

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object IptvRepository {
  /**
   * The profile list and the active id live in the same preferences file, so saveProfiles can
   * write both in one edit.
   */
  private const val PREFS_NAME = "netout_iptv_prefs"
  private const val KEY_PROFILES = "iptv_profiles"
  private const val KEY_ACTIVE_ID = "active_profile_id"

  /**
   * Both timeouts are set on every connection opened in openConnectionWithRedirects, so they apply
   * per redirect hop, not per whole request.
   */
  private const val CONNECT_TIMEOUT_MS = 15_000
  private const val READ_TIMEOUT_MS = 30_000

  /**
   * Entries that are not JSON objects are skipped, and a root that fails to parse is swallowed and
   * yields an empty list. Missing fields get defaults, and a missing id gets a new random UUID on
   * every read, so that id stays stable only once the list is saved back.
   */
  fun getProfiles(context: Context): List<IptvProfile> {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_PROFILES, "[]").orEmpty()
    val out = mutableListOf<IptvProfile>()
    try {
      val arr = JSONArray(raw)
      for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        // An unknown or missing type name falls back to M3U_URL instead of throwing.
        out.add(
          IptvProfile(
            id = obj.optString("id", UUID.randomUUID().toString()),
            name = obj.optString("name", "IPTV Playlist"),
            type = runCatching { IptvSourceType.valueOf(obj.optString("type", IptvSourceType.M3U_URL.name)) }
              .getOrDefault(IptvSourceType.M3U_URL),
            m3uUrl = obj.optString("m3uUrl", ""),
            serverUrl = obj.optString("serverUrl", ""),
            username = obj.optString("username", ""),
            password = obj.optString("password", ""),
          )
        )
      }
    } catch (_: Exception) {
    }
    return out
  }

  /**
   * Replaces the whole stored list. Passing a null activeId removes the active-id key, because
   * putString with null acts as a remove.
   */
  fun saveProfiles(context: Context, profiles: List<IptvProfile>, activeId: String?) {
    val arr = JSONArray()
    profiles.forEach { profile ->
      arr.put(
        JSONObject().apply {
          put("id", profile.id)
          put("name", profile.name)
          put("type", profile.type.name)
          put("m3uUrl", profile.m3uUrl)
          put("serverUrl", profile.serverUrl)
          put("username", profile.username)
          put("password", profile.password)
        }
      )
    }
    // apply() commits to memory at once and writes to disk in the background, so a getProfiles
    // call made right after already sees the new list.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PROFILES, arr.toString())
      .putString(KEY_ACTIVE_ID, activeId)
      .apply()
  }

  fun getActiveProfileId(context: Context): String? =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ACTIVE_ID, null)

  /**
   * A null id clears the active profile.
   */
  fun setActiveProfileId(context: Context, id: String?) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_ACTIVE_ID, id)
      .apply()
  }

  /**
   * Does blocking network I/O and throws on failure, so it must run off the main thread and
   * callers must handle exceptions.
   */
  fun loadCatalog(profile: IptvProfile): IptvCatalog = when (profile.type) {
    IptvSourceType.M3U_URL -> loadM3uCatalog(profile.m3uUrl)
    IptvSourceType.XTREAM -> loadXtreamCatalog(profile.serverUrl, profile.username, profile.password)
  }

  fun loadXtreamSeriesEpisodes(profile: IptvProfile, seriesId: String): List<IptvEpisode> {
    val base = normalizeServerBase(profile.serverUrl)
    val user = profile.username.trim()
    val pass = profile.password.trim()
    val api = "$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}" +
      "&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_series_info&series_id=$seriesId"
    // A non-2xx status or a body that is not a JSON object throws. A reply without an "episodes"
    // object yields an empty list.
    val payload = JSONObject(httpGetText(api))
    val episodesBySeason = payload.optJSONObject("episodes") ?: return emptyList()
    val out = mutableListOf<IptvEpisode>()
    val seasonKeys = episodesBySeason.keys()
    while (seasonKeys.hasNext()) {
      val seasonKey = seasonKeys.next()
      // Season keys that are not integers are treated as season 1.
      val seasonNumber = seasonKey.toIntOrNull() ?: 1
      val arr = episodesBySeason.optJSONArray(seasonKey) ?: continue
      for (i in 0 until arr.length()) {
        val ep = arr.optJSONObject(i) ?: continue
        val episodeId = ep.optString("id", "").trim()
        if (episodeId.isEmpty()) continue
        // When episode_num is missing or not numeric, the 1-based position in the season array is
        // used, e.g. the third item becomes episode 3.
        val episodeNumber = ep.optString("episode_num", (i + 1).toString()).toIntOrNull() ?: (i + 1)
        val title = ep.optString("title", "Episode $episodeNumber").ifBlank { "Episode $episodeNumber" }
        val ext = ep.optString("container_extension", "mp4").ifBlank { "mp4" }
        // Credentials go into the path trimmed, as in the catalog, and the container extension
        // defaults to mp4 when it is missing or blank.
        val streamUrl = "$base/series/$user/$pass/$episodeId.$ext"
        out.add(
          IptvEpisode(
            id = episodeId,
            title = title,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            streamUrl = streamUrl,
          )
        )
      }
    }
    // Episodes are ordered by season and then episode, so the order of the JSON keys plays no
    // part.
    return out.sortedWith(compareBy({ it.seasonNumber }, { it.episodeNumber }))
  }

  private fun loadM3uCatalog(rawUrl: String): IptvCatalog {
    val url = normalizeUrl(rawUrl, "http")
    val conn = openConnectionWithRedirects(url)
    val live = mutableListOf<IptvChannel>()
    val movies = mutableListOf<IptvChannel>()
    val series = mutableListOf<IptvChannel>()
    try {
      BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).useLines { lines ->
        var pendingTitle = ""
        var pendingGroup = "General"
        var pendingLogo = ""
        // Counts accepted streams. It numbers the fallback titles and the ids,
        // e.g. m3u_1, m3u_2.
        var streamCount = 0
        lines.forEach { raw ->
          val line = raw.trim()
          if (line.startsWith("#EXTINF:", ignoreCase = true)) {
            // Title follows the last comma; attributes precede it.
            val comma = line.lastIndexOf(',')
            // For example, #EXTINF:-1 group-title="News",World gives the title "World" and the
            // meta #EXTINF:-1 group-title="News".
            pendingTitle = if (comma >= 0 && comma + 1 < line.length) line.substring(comma + 1).trim() else ""
            val meta = if (comma >= 0) line.substring(0, comma) else line
            pendingGroup = extractAttr(meta, "group-title").ifBlank { "General" }
            pendingLogo = extractAttr(meta, "tvg-logo")
            if (pendingTitle.isBlank()) {
              // Uses streamCount + 1, the number the next stream will receive, so it matches the
              // "Channel N" fallback used when the stream is added.
              pendingTitle = extractAttr(meta, "tvg-name").ifBlank { "Channel ${streamCount + 1}" }
            }
            return@forEach
          }
          // Blank lines and other directives such as #EXTM3U are skipped without clearing pending
          // metadata.
          if (line.isEmpty() || line.startsWith("#")) return@forEach
          // Lines with no http or https scheme are dropped and discard the metadata pending for
          // them.
          if (!line.startsWith("http://", ignoreCase = true) && !line.startsWith("https://", ignoreCase = true)) {
            pendingTitle = ""
            pendingGroup = "General"
            pendingLogo = ""
            return@forEach
          }
          streamCount++
          val title = pendingTitle.ifBlank { "Channel $streamCount" }
          val group = pendingGroup.ifBlank { "General" }
          val kind = classifyM3uItem(title, group, line)
          val channel = IptvChannel(
            id = "m3u_$streamCount",
            name = title,
            categoryName = group,
            streamUrl = line,
            logo = pendingLogo,
            kind = kind,
          )
          when (kind) {
            MediaKind.LIVE -> live.add(channel)
            MediaKind.MOVIE -> movies.add(channel)
            MediaKind.SERIES -> series.add(channel)
          }
          pendingTitle = ""
          pendingGroup = "General"
          pendingLogo = ""
        }
      }
    } finally {
      // The connection is released in finally, even when reading or parsing throws.
      conn.disconnect()
    }
    // An empty result is raised as an error, so the caller can tell it apart from a playlist that
    // loaded.
    if (live.isEmpty() && movies.isEmpty() && series.isEmpty()) {
      throw IllegalStateException("No playable streams found in M3U playlist.")
    }
    return IptvCatalog(live = live, movies = movies, series = series)
  }

  private fun loadXtreamCatalog(rawServer: String, rawUsername: String, rawPassword: String): IptvCatalog {
    val base = normalizeServerBase(rawServer)
    val user = rawUsername.trim()
    val pass = rawPassword.trim()
    val authUrl = "$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}" +
      "&password=${URLEncoder.encode(pass, "UTF-8")}"
    val authPayload = JSONObject(httpGetText(authUrl))
    val userInfo = authPayload.optJSONObject("user_info")
    // Login fails only on an explicit auth of 0. A missing user_info object or auth field counts
    // as success.
    val auth = userInfo?.optInt("auth", 1) ?: 1
    if (auth == 0) throw IllegalStateException("Invalid IPTV login credentials.")

    // Category lookups swallow their errors. An empty map makes every item fall back to the
    // default section name, such as "Live TV".
    val liveCategories = loadCategoryMap("$authUrl&action=get_live_categories")
    val vodCategories = loadCategoryMap("$authUrl&action=get_vod_categories")
    val seriesCategories = loadCategoryMap("$authUrl&action=get_series_categories")

    val live = mutableListOf<IptvChannel>()
    // Stream lists go through httpGetTextOrEmptyArray, so a failed or non-array reply leaves that
    // section empty. Only the login request can fail the whole load.
    val liveArr = JSONArray(httpGetTextOrEmptyArray("$authUrl&action=get_live_streams"))
    for (i in 0 until liveArr.length()) {
      val item = liveArr.optJSONObject(i) ?: continue
      val id = item.optString("stream_id", "").trim()
      if (id.isEmpty()) continue
      // Live URLs use the .ts extension and the trimmed credentials as path segments.
      live.add(
        IptvChannel(
          id = id,
          name = item.optString("name", "Channel $id").ifBlank { "Channel $id" },
          categoryName = liveCategories[item.optString("category_id", "")] ?: "Live TV",
          streamUrl = "$base/live/$user/$pass/$id.ts",
          logo = item.optString("stream_icon", ""),
          kind = MediaKind.LIVE,
        )
      )
    }

    val movies = mutableListOf<IptvChannel>()
    val movieArr = JSONArray(httpGetTextOrEmptyArray("$authUrl&action=get_vod_streams"))
    for (i in 0 until movieArr.length()) {
      val item = movieArr.optJSONObject(i) ?: continue
      val id = item.optString("stream_id", "").trim()
      if (id.isEmpty()) continue
      val ext = item.optString("container_extension", "mp4").ifBlank { "mp4" }
      movies.add(
        IptvChannel(
          id = id,
          name = item.optString("name", "Movie $id").ifBlank { "Movie $id" },
          categoryName = vodCategories[item.optString("category_id", "")] ?: "Movies",
          streamUrl = "$base/movie/$user/$pass/$id.$ext",
          logo = item.optString("stream_icon", ""),
          kind = MediaKind.MOVIE,
        )
      )
    }

    val series = mutableListOf<IptvChannel>()
    val seriesArr = JSONArray(httpGetTextOrEmptyArray("$authUrl&action=get_series"))
    for (i in 0 until seriesArr.length()) {
      val item = seriesArr.optJSONObject(i) ?: continue
      val id = item.optString("series_id", "").trim()
      if (id.isEmpty()) continue
      // Series rows have no playable URL. seriesId is kept so that loadXtreamSeriesEpisodes can
      // fetch the episodes later.
      series.add(
        IptvChannel(
          id = id,
          name = item.optString("name", "Series $id").ifBlank { "Series $id" },
          categoryName = seriesCategories[item.optString("category_id", "")] ?: "Series",
          streamUrl = "",
          logo = item.optString("cover", ""),
          kind = MediaKind.SERIES,
          seriesId = id,
        )
      )
    }

    // Unlike the M3U path, an empty Xtream catalog is returned without an error.
    return IptvCatalog(live = live, movies = movies, series = series)
  }

  private fun loadCategoryMap(url: String): Map<String, String> {
    val map = mutableMapOf<String, String>()
    try {
      val arr = JSONArray(httpGetTextOrEmptyArray(url))
      for (i in 0 until arr.length()) {
        val item = arr.optJSONObject(i) ?: continue
        val id = item.optString("category_id", "")
        val name = item.optString("category_name", "")
        // Rows with a blank id or name are skipped, and for a repeated id the last name wins.
        if (id.isNotBlank() && name.isNotBlank()) map[id] = name
      }
    } catch (_: Exception) {
    }
    return map
  }

  private fun httpGetTextOrEmptyArray(url: String): String = try {
    val text = httpGetText(url).trim()
    // A reply that is not a JSON array, such as an error object, is turned into "[]", so JSONArray
    // parsing of the result always succeeds.
    if (text.startsWith("[")) text else "[]"
  } catch (_: Exception) {
    "[]"
  }

  private fun httpGetText(url: String): String {
    val conn = openConnectionWithRedirects(url)
    return try {
      // The response code is checked before the body is read. openConnectionWithRedirects never
      // returns a 3xx response, so only final replies reach this point.
      val code = conn.responseCode
      if (code !in 200..299) {
        throw IllegalStateException("HTTP $code from IPTV server")
      }
      conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
      conn.disconnect()
    }
  }

  // Follows redirects manually (also across http/https), up to 6 hops.
  private fun openConnectionWithRedirects(startUrl: String): HttpURLConnection {
    var current = startUrl
    // Each hop opens a fresh connection. Reading responseCode sends the request, and redirect
    // responses are disconnected before the next hop.
    repeat(6) {
      val conn = URL(current).openConnection() as HttpURLConnection
      conn.instanceFollowRedirects = false
      conn.connectTimeout = CONNECT_TIMEOUT_MS
      conn.readTimeout = READ_TIMEOUT_MS
      conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 Chrome/131.0.0.0")
      conn.setRequestProperty("Accept", "*/*")
      val code = conn.responseCode
      // The returned connection has already sent its request, and the caller owns it and must
      // disconnect it.
      if (code !in 300..399) return conn
      val location = conn.getHeaderField("Location")
      conn.disconnect()
      if (location.isNullOrBlank()) throw IllegalStateException("Broken redirect from IPTV server")
      current = URL(URL(current), location).toString()
    }
    throw IllegalStateException("Too many redirects from IPTV server")
  }

  // Reads attr="value" first, then falls back to an unquoted attr=value.
  private fun extractAttr(meta: String, attrName: String): String {
    val quoted = Regex("""$attrName\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE).find(meta)?.groupValues?.get(1)
    if (quoted != null) return quoted.trim()
    val bare = Regex("""$attrName\s*=\s*([^\s,]+)""", RegexOption.IGNORE_CASE).find(meta)?.groupValues?.get(1)
    return bare?.trim().orEmpty()
  }

  /**
   * The checks run in a fixed order: series signals win over movie signals, so a /series/ URL in a
   * movie group still counts as SERIES. A name such as "show s01e02" also counts as SERIES.
   */
  private fun classifyM3uItem(name: String, group: String, url: String): MediaKind {
    val groupL = group.lowercase(Locale.US)
    val urlL = url.lowercase(Locale.US)
    val nameL = name.lowercase(Locale.US)
    if (urlL.contains("/series/")) return MediaKind.SERIES
    if (groupL.contains("series") || groupL.contains("tv show") || Regex("""\bs\d{1,2}\s*e\d{1,2}\b""").containsMatchIn(nameL)) {
      return MediaKind.SERIES
    }
    // The query string is removed before the extension test, so ".../film.mkv?token=1" counts as
    // MOVIE.
    if (urlL.contains("/movie/") || groupL.contains("movie") || groupL.contains("vod") || groupL.contains("cinema") ||
      groupL.contains("film") || urlL.substringBefore('?').endsWith(".mp4") ||
      urlL.substringBefore('?').endsWith(".mkv") || urlL.substringBefore('?').endsWith(".avi")
    ) {
      return MediaKind.MOVIE
    }
    return MediaKind.LIVE
  }

  fun normalizeServerBase(raw: String): String = normalizeUrl(raw, "http").trimEnd('/')

  /**
   * The scheme check ignores case, and an existing scheme is kept as written. Otherwise the only
   * change is trimming.
   */
  fun normalizeUrl(raw: String, defaultScheme: String): String {
    val trimmed = raw.trim()
    if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
      return trimmed
    }
    return "$defaultScheme://$trimmed"
  }
}
