#!/usr/bin/env python3
"""Stand-in for the merchant's AI live-stream server (the real one can't be had here).

Serves what the app calls: GET /api/me/sessions, GET /api/me/billing and
POST /socket/httpapi/bullet, each for the merchants given with --merchant ID:KEY (401 otherwise).
Control calls stand for the server's operator and change the state the answers are computed from:
  POST /control/start?slot=N            start slot N's session (it becomes the current slot)
  POST /control/stop?slot=N&reason=...  stop it; the reason becomes last_stop_reason
  POST /control/bind?live_id=...        bind the room; bullets from another room are dropped
  GET  /control/bullets                 the bullets kept so far
Listens on 127.0.0.1 only.
"""
import argparse
import json
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

lock = threading.Lock()
state = {"current_slot_id": 0, "sessions": {}, "last_stop_reason": "", "live_id": "", "bullets": []}
merchants = {}


def sessions_answer():
    slot = state["current_slot_id"]
    return {
        "server_ts": time.time(),
        "current_slot_id": slot,
        # Without a slot the server runs in legacy mode: the app may fall back to slot 0.
        "legacy": slot == 0,
        "sessions": [{"slot_id": s, "alive": v["alive"], "started_at": v["started_at"]}
                     for s, v in sorted(state["sessions"].items())],
    }


def bullet_answer(bullet):
    bound = state["live_id"]
    if bound and bullet.get("live_id") != bound:
        return {"dropped": "live_id %s 与绑定房间 %s 不符" % (bullet.get("live_id"), bound)}
    state["bullets"].append(bullet)
    return {"ok": True}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        mid = self.headers.get("X-Merchant-Id")
        return mid in merchants and merchants[mid] == self.headers.get("X-Merchant-Key")

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
            if url.path.startswith("/control/"):
                return self.control(method, url.path, query)
            if not self.authorized():
                return self.send_json(401, {"error": "unauthorized"})
            if method == "GET" and url.path == "/api/me/sessions":
                return self.send_json(200, sessions_answer())
            if method == "GET" and url.path == "/api/me/billing":
                return self.send_json(200, {"last_stop_reason": state["last_stop_reason"]})
            if method == "POST" and url.path == "/socket/httpapi/bullet":
                length = int(self.headers.get("Content-Length") or 0)
                try:
                    bullet = json.loads(self.rfile.read(length) or b"{}")
                except ValueError:
                    return self.send_json(400, {"error": "bad json"})
                return self.send_json(200, bullet_answer(bullet))
        self.send_json(404, {"error": "not found"})

    def control(self, method, path, query):
        if method == "POST" and path == "/control/start":
            slot = int(query.get("slot", "1"))
            state["sessions"][slot] = {"alive": True, "started_at": time.time()}
            state["current_slot_id"] = slot
        elif method == "POST" and path == "/control/stop":
            slot = int(query.get("slot", state["current_slot_id"]))
            if slot in state["sessions"]:
                state["sessions"][slot]["alive"] = False
            state["last_stop_reason"] = query.get("reason", "")
        elif method == "POST" and path == "/control/bind":
            state["live_id"] = query.get("live_id", "")
        elif method == "GET" and path == "/control/bullets":
            return self.send_json(200, state["bullets"])
        else:
            return self.send_json(404, {"error": "not found"})
        self.send_json(200, sessions_answer())

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def log_message(self, fmt, *args):
        print("stub: " + fmt % args, flush=True)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--merchant", action="append", default=[], metavar="ID:KEY", required=True)
    args = parser.parse_args()
    for m in args.merchant:
        mid, key = m.split(":", 1)
        merchants[mid] = key
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("merchant stub on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
