/*
 * Serves fixed M3U playlists, a redirect and Xtream player_api replies from a local HttpServer, so
 * repository and activity tests run real HTTP without outside hosts. The single "/" context routes
 * by request path. Xtream replies then depend on the username, password and action query
 * parameters. Each test creates its own instance and closes it when done.
 */
package com.velrorix.firetv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A small IPTV server on 127.0.0.1 for the tests. Xtream user "u" with password "pw" gets a full
 * catalog; user "broken" (same password) gets error replies for live categories and movies.
 */
class IptvFixtureServer : AutoCloseable {
    /**
     * Port 0 lets the OS pick a free port, and base reads that port back after binding, so base
     * must be declared after server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        // The query is split on & and = with no URL decoding. A parameter without = maps to itself
        // as both key and value, and for a repeated key the last value wins.
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&")
                .associate { it.substringBefore("=") to it.substringAfter("=") }
            val (code, body) = when (exchange.requestURI.path) {
                "/player_api.php" -> xtream(query)
                "/list.m3u" -> 200 to PLAYLIST
                "/empty.m3u" -> 200 to "#EXTM3U\n"
                "/moved" -> {
                    // The Location header is relative, so the client has to resolve it against
                    // /moved to reach /list.m3u.
                    exchange.responseHeaders.add("Location", "list.m3u")
                    302 to ""
                }
                else -> 404 to "missing"
            }
            val bytes = body.toByteArray()
            // With HttpServer, -1 means the reply has no body, while 0 would mean a chunked body
            // of unknown length.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun xtream(query: Map<String, String>): Pair<Int, String> {
        val user = query["username"]
        // Bad credentials still get a 200 reply with auth 0 in user_info, so a client must read
        // the body to detect a failed login.
        if (query["password"] != "pw" || (user != "u" && user != "broken")) return 200 to """{"user_info":{"auth":0}}"""
        val broken = user == "broken"
        // The replies mix a numeric and a string category_id, include a live stream with an empty
        // id and no category, and list series episodes out of order across seasons, some with no
        // episode_num, an empty title or an empty extension. With no action, the reply is only the
        // login check.
        return when (query["action"]) {
            null -> 200 to """{"user_info":{"auth":1}}"""
            "get_live_categories" -> 200 to if (broken) """{"error":"x"}""" else """[{"category_id":"1","category_name":"News"}]"""
            "get_vod_categories" -> 200 to """[{"category_id":5,"category_name":"Action"}]"""
            "get_series_categories" -> 200 to """[{"category_id":"9","category_name":"Drama"}]"""
            "get_live_streams" -> 200 to """[{"stream_id":"7","name":"World","category_id":"1"},{"stream_id":"","name":"No id"}]"""
            "get_vod_streams" -> if (broken) 500 to "down" else 200 to """[{"stream_id":"8","name":"Film","category_id":"5","container_extension":"mkv"}]"""
            "get_series" -> 200 to """[{"series_id":"3","name":"Saga","category_id":"9"}]"""
            "get_series_info" -> 200 to """{"episodes":{
                "2":[{"id":"21","episode_num":"1","title":"Late"}],
                "1":[{"id":"13","episode_num":"3","title":"Three"},{"id":"12","title":"Two"},
                     {"id":"11","episode_num":"1","title":"","container_extension":""}]}}"""
            else -> 404 to "missing"
        }
    }

    /**
     * stop(0) stops the server at once, without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)

    companion object {
        // The playlist has an unquoted group-title, a tvg-name entry with an empty title, an rtmp
        // URL and a bare URL with no EXTINF line. The activity test expects exactly four rows from
        // it, and none named Dropped.
        val PLAYLIST = """
            #EXTM3U
            #EXTINF:-1 group-title="Movies",Show s01e02
            http://media.test/a.mp4
            #EXTINF:-1 group-title="Sports",Film
            http://media.test/film.mkv?token=1
            #EXTINF:-1 tvg-name="Named" group-title=News,
            http://media.test/news.ts
            #EXTINF:-1 group-title="Dropped",Dropped
            rtmp://media.test/x
            http://media.test/plain
        """.trimIndent()
    }
}
