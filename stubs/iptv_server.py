#!/usr/bin/env python3
"""Stand-in for an outside IPTV provider, serving iptv_catalog.json beside it on 127.0.0.1.

It answers the calls the app makes: the Xtream API at /player_api.php (login, categories, stream
lists, series info) and an M3U playlist at /get.php, both for the users in the data file.
Usage: python3 stubs/iptv_server.py [--port N]   (default port 8099)"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "iptv_catalog.json"), encoding="utf-8") as f:
    DATA = json.load(f)

LISTS = {
    "get_live_categories": "live_categories",
    "get_vod_categories": "vod_categories",
    "get_series_categories": "series_categories",
    "get_live_streams": "live_streams",
    "get_vod_streams": "vod_streams",
}


def known_user(username, password):
    return any(u["username"] == username and u["password"] == password for u in DATA["users"])


def category_names(key):
    return {c["category_id"]: c["category_name"] for c in DATA[key]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        user, password = query.get("username", ""), query.get("password", "")
        if url.path == "/player_api.php":
            self.player_api(query, user, password)
        elif url.path == "/get.php":
            self.playlist(user, password)
        else:
            self.reply(404, "text/plain", "Not found")

    def player_api(self, query, user, password):
        action = query.get("action", "")
        if not known_user(user, password):
            body = {"user_info": {"auth": 0}}
        elif not action:
            body = {"user_info": {"auth": 1, "username": user, "status": "Active"}}
        elif action in LISTS:
            body = DATA[LISTS[action]]
        elif action == "get_series":
            body = [{k: s[k] for k in ("series_id", "name", "category_id", "cover")} for s in DATA["series"]]
        elif action == "get_series_info":
            found = [s for s in DATA["series"] if s["series_id"] == query.get("series_id")]
            if not found:
                return self.reply(404, "text/plain", "Unknown series")
            body = {"episodes": found[0]["episodes"]}
        else:
            return self.reply(404, "text/plain", "Unknown action")
        self.reply(200, "application/json", json.dumps(body))

    def playlist(self, user, password):
        if not known_user(user, password):
            return self.reply(401, "text/plain", "Unauthorized")
        base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address)
        lines = ["#EXTM3U"]

        def entry(name, logo, group, path):
            lines.append('#EXTINF:-1 tvg-name="%s" tvg-logo="%s" group-title="%s",%s' % (name, logo, group, name))
            lines.append("%s/%s/%s/%s/%s" % (base, path[0], user, password, path[1]))

        live = category_names("live_categories")
        for s in DATA["live_streams"]:
            entry(s["name"], s["stream_icon"], live.get(s["category_id"], "Live TV"), ("live", s["stream_id"] + ".ts"))
        vod = category_names("vod_categories")
        for s in DATA["vod_streams"]:
            entry(s["name"], s["stream_icon"], vod.get(s["category_id"], "Movies"),
                  ("movie", "%s.%s" % (s["stream_id"], s.get("container_extension") or "mp4")))
        series = category_names("series_categories")
        for s in DATA["series"]:
            for season, episodes in sorted(s["episodes"].items(), key=lambda kv: int(kv[0])):
                for ep in episodes:
                    name = "%s S%02dE%02d %s" % (s["name"], int(season), int(ep["episode_num"]), ep["title"])
                    entry(name, s["cover"], series.get(s["category_id"], "Series"),
                          ("series", "%s.%s" % (ep["id"], ep.get("container_extension") or "mp4")))
        self.reply(200, "audio/x-mpegurl", "\n".join(lines) + "\n")

    def reply(self, code, content_type, text):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in IPTV provider")
    parser.add_argument("--port", type=int, default=8099)
    port = parser.parse_args().port
    print("IPTV stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
