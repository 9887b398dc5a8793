#!/usr/bin/env python3
"""Stand-in for the IPTV server (an Xtream-style player API), which can't be had here.

A small working replacement for tests and local runs, not a media server:

    python3 stubs/iptv_panel.py stubs/sample.json [--port 8080]

It serves HTTP on 127.0.0.1 (port 0 picks a free one) and prints "listening on http://127.0.0.1:PORT",
then one line per request. Users, categories, streams and programmes come from the data file;
programme "start" and "stop" are minutes from the stand-in's start, so a fresh run has programmes
airing now. Answers:
  /player_api.php?username=&password=    login: user_info.auth 1 and server_info for a known user, else auth 0
    &action=get_live_categories           categories
    &action=get_live_streams[&category_id=]  streams, of that category when one is given
    &action=get_short_epg&stream_id=&limit=  the first `limit` programmes of the stream that have not ended
    &action=get_simple_data_table&stream_id= all of the stream's programmes
  /xmltv.php?username=&password=         the XMLTV document of the channels and programmes
  /live/USER/PASS/ID.ts                   checked, then streamed as video/mp2t null packets until the client goes
  /timeshift/USER/PASS/MIN/yyyy-MM-dd:HH-mm/ID.ts  the same, for an archive stream; the start is UTC
Actions, XMLTV and streams refuse an unknown user with 401.
"""
import base64
import datetime
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

STARTED = int(time.time())
NULL_PACKETS = (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 16


def load(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    for p in data["programmes"]:
        p["start_ts"] = STARTED + int(p["start"]) * 60
        p["stop_ts"] = STARTED + int(p["stop"]) * 60
    data["programmes"].sort(key=lambda p: p["start_ts"])
    return data


def b64(s):
    return base64.b64encode(s.encode("utf-8")).decode("ascii")


def listing(p):
    fmt = lambda ts: datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).strftime("%Y-%m-%d %H:%M:%S")
    return {"epg_id": p["channel"], "title": b64(p["title"]), "description": b64(p.get("description", "")),
            "start": fmt(p["start_ts"]), "end": fmt(p["stop_ts"]),
            "start_timestamp": str(p["start_ts"]), "stop_timestamp": str(p["stop_ts"])}


def xmltv_time(ts):
    return datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).strftime("%Y%m%d%H%M%S +0000")


class Panel(BaseHTTPRequestHandler):
    data = None

    def log_message(self, fmt, *args):
        pass

    def known(self, user, password):
        return any(u["username"] == user and u["password"] == password for u in self.data["users"])

    def stream(self, stream_id):
        return next((s for s in self.data["streams"] if str(s["stream_id"]) == str(stream_id)), None)

    def programmes(self, stream_id):
        s = self.stream(stream_id)
        return [p for p in self.data["programmes"] if s and p["channel"] == s.get("epg_channel_id")]

    def reply(self, status, body=b"", ctype="application/json"):
        print(f"{self.command} {self.path} {status}", flush=True)
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        if body is not None:
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body is not None:
            self.wfile.write(body)

    def json(self, obj):
        self.reply(200, json.dumps(obj).encode("utf-8"))

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        if parts[0] == "player_api.php":
            self.api(q)
        elif parts[0] == "xmltv.php":
            if not self.known(q.get("username"), q.get("password")):
                return self.reply(401)
            self.reply(200, self.xmltv().encode("utf-8"), "application/xml")
        elif parts[0] == "live" and len(parts) == 4:
            self.media(parts[1], parts[2], parts[3], None)
        elif parts[0] == "timeshift" and len(parts) == 6:
            self.media(parts[1], parts[2], parts[5], (parts[3], parts[4]))
        else:
            self.reply(404)

    def api(self, q):
        known = self.known(q.get("username"), q.get("password"))
        action = q.get("action")
        if action is None:
            if not known:
                return self.json({"user_info": {"auth": 0}})
            host, port = self.server.server_address[:2]
            return self.json({"user_info": {"username": q["username"], "auth": 1, "status": "Active"},
                              "server_info": {"url": host, "port": str(port), "server_protocol": "http"}})
        if not known:
            return self.reply(401)
        if action == "get_live_categories":
            return self.json(self.data["categories"])
        if action == "get_live_streams":
            cat = q.get("category_id")
            return self.json([s for s in self.data["streams"] if cat is None or s.get("category_id") == cat])
        if action == "get_short_epg":
            now = int(time.time())
            upcoming = [p for p in self.programmes(q.get("stream_id")) if p["stop_ts"] > now]
            return self.json({"epg_listings": [listing(p) for p in upcoming[:int(q.get("limit", 4))]]})
        if action == "get_simple_data_table":
            return self.json({"epg_listings": [listing(p) for p in self.programmes(q.get("stream_id"))]})
        self.reply(400)

    def media(self, user, password, name, timeshift):
        s = self.stream(name[:-3]) if name.endswith(".ts") else None
        if not self.known(user, password):
            return self.reply(401)
        if s is None:
            return self.reply(404)
        if timeshift is not None:
            try:
                int(timeshift[0])
                datetime.datetime.strptime(timeshift[1], "%Y-%m-%d:%H-%M")
            except ValueError:
                return self.reply(400)
            if s.get("tv_archive") != 1:
                return self.reply(404)
        # Like a live channel, the body goes on (at about 30 kB/s) until the player hangs up.
        self.reply(200, None, "video/mp2t")
        try:
            while True:
                self.wfile.write(NULL_PACKETS)
                time.sleep(0.1)
        except OSError:
            pass

    def xmltv(self):
        out = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
        for s in self.data["streams"]:
            if s.get("epg_channel_id"):
                out.append(f'<channel id={quoteattr(s["epg_channel_id"])}><display-name>{escape(s["name"])}</display-name></channel>')
        for p in self.data["programmes"]:
            out.append(f'<programme start="{xmltv_time(p["start_ts"])}" stop="{xmltv_time(p["stop_ts"])}" '
                       f'channel={quoteattr(p["channel"])}><title>{escape(p["title"])}</title>'
                       f'<desc>{escape(p.get("description", ""))}</desc></programme>')
        out.append("</tv>")
        return "\n".join(out)


def main(argv):
    port = int(argv[argv.index("--port") + 1]) if "--port" in argv else 0
    Panel.data = load(argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", port), Panel)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv)
