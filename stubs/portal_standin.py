#!/usr/bin/env python3
"""Stand-in for the servers that Aster talks to, which are not in this repository.

It plays, on 127.0.0.1:443 over HTTPS with one certificate for all their names (stubs/prepare.sh):
  - the home-server portal, https://portal.example/api/... (the real one commands containers, the
    array, downloads and sleeping app groups; here they are plain records in a JSON state file),
  - the assistant behind /api/aster/... (its replies are computed from the prompt and that state),
  - the widget status host, https://status-portal.example/api/companion/widget-status,
  - the DNS-over-HTTPS resolvers cloudflare-dns.com/dns-query and dns.google/resolve (every name
    resolves to this machine),
  - the update host, https://updates.example/downloads/aster/ (the manifest is read from the APK in
    the updates folder with aapt).
Every answer is computed from the state file, read anew for each request; write actions change it.

    python3 stubs/portal_standin.py --state STATE.json --updates DIR --cert CERT.pem --key KEY.pem
"""
import argparse
import glob
import hashlib
import json
import os
import re
import secrets
import ssl
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

ORIGIN = "https://portal.example"
LOCK = threading.Lock()
ARGS = None


def load():
    with open(ARGS.state, encoding="utf-8") as handle:
        return json.load(handle)


def save(state):
    with open(ARGS.state, "w", encoding="utf-8") as handle:
        json.dump(state, handle, indent=2)


def offered_apk():
    """The newest aster*.apk in the updates folder, with what aapt reads from it."""
    best = None
    for path in glob.glob(os.path.join(ARGS.updates, "aster*.apk")):
        badging = subprocess.run(["aapt", "dump", "badging", path], capture_output=True, text=True).stdout
        found = re.search(r"package: name='([^']*)' versionCode='(\d+)' versionName='([^']*)'", badging)
        if found and (best is None or int(found.group(2)) > best["versionCode"]):
            best = {"path": path, "packageId": found.group(1), "versionCode": int(found.group(2)),
                    "version": found.group(3)}
    return best


def percent(used, size):
    return round(used * 100 / size) if size else 0


def companion_status(state):
    containers = state["containers"]
    running = sum(1 for c in containers if c["state"] == "running")
    issues = sum(1 for c in containers if c["state"] != "running" or not c.get("healthy", True))
    storage = {key + "Percent": percent(v["usedGb"], v["sizeGb"]) for key, v in state["storage"].items()}
    torrents = state["torrents"]
    downloading = [t for t in torrents if t["state"] in ("downloading", "stalledDL", "metaDL")]
    problem = sum(1 for t in torrents if t["state"] in ("error", "missingFiles", "stalledDL"))
    array = state["array"]
    protected = array["state"] == "Started" and array["parityValid"]
    alerts = list(state["alerts"])
    if not protected:
        alerts.insert(0, {"label": "Array unprotected", "detail": "Parity is not valid.", "severity": "critical"})
    if issues:
        alerts.append({"label": f"{issues} container(s) need attention",
                       "detail": ", ".join(c["name"] for c in containers
                                           if c["state"] != "running" or not c.get("healthy", True)),
                       "severity": "warn"})
    for key, value in storage.items():
        if value >= 85:
            alerts.append({"label": f"{key[:-7].capitalize()} storage {value}% full", "detail": "",
                           "severity": "critical" if value >= 95 else "warn"})
    level = ("critical" if any(a["severity"] == "critical" for a in alerts)
             else "warn" if alerts else "ok")
    apk = offered_apk()
    return {
        "status": level,
        "summary": f"{running} of {len(containers)} containers running · {len(downloading)} downloading",
        "alerts": alerts,
        "stats": {
            "containers": {"running": running, "total": len(containers), "issues": issues},
            "storage": storage,
            "array": {"parityProtected": protected, "state": array["state"]},
            "downloads": {"active": len(downloading), "total": len(torrents), "problem": problem,
                          "downSpeed": sum(t["dlspeed"] for t in torrents if t in downloading),
                          "upSpeed": sum(t["upspeed"] for t in torrents if not t["state"].startswith("paused"))},
            "update": {"versionCode": apk["versionCode"] if apk else 0},
        },
    }


def aster_reply(state, prompt):
    words = prompt.lower()
    status = companion_status(state)
    if "download" in words or "torrent" in words:
        active = [t for t in state["torrents"] if t["state"] == "downloading"]
        if not active:
            return "Nothing is downloading right now."
        return "Downloading: " + "; ".join(f"{t['name']} at {round(t['progress'] * 100)}%" for t in active) + "."
    if "remind" in words:
        if not state["reminders"]:
            return "You have no reminders."
        return "Your reminders: " + "; ".join(state["reminders"]) + "."
    if "server" in words or "status" in words or "health" in words:
        alerts = ", ".join(a["label"] for a in status["alerts"]) or "no alerts"
        return f"Your server is {status['status'].upper()}: {status['summary']}; {alerts}."
    return f"You said \"{prompt}\". Your server is {status['status'].upper()}; ask about the server, downloads or reminders."


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        pass

    def reply(self, code, body, cookie=None, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        if cookie is not None:
            self.send_header("Set-Cookie", f"portal_session={cookie}; Path=/; Secure; HttpOnly; SameSite=Lax")
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}") if length else {}

    def user(self, state):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "portal_session" and value in state["sessions"]:
                return state["sessions"][value]
        return None

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def handle_any(self, method):
        with LOCK:
            state = load()
            try:
                result = self.route(method, state)
            except (KeyError, ValueError) as error:
                result = (400, {"error": f"Bad request: {error}"})
            self.reply(*result)

    def new_session(self, state, username, extra=None):
        cookie, token = secrets.token_hex(16), secrets.token_hex(24)
        state["sessions"][cookie] = username
        state["refreshTokens"][token] = username
        save(state)
        body = {"user": {"username": username}, "mobileRefreshToken": token}
        body.update(extra or {})
        return 200, body, cookie

    def route(self, method, state):
        url = urlparse(self.path)
        path, query = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        if path in ("/dns-query", "/resolve"):
            return 200, {"Status": 0, "Answer": [{"name": query.get("name", ""), "type": 1, "TTL": 60,
                                                  "data": "127.0.0.1"}]}, None, "application/dns-json"
        if path == "/api/companion/widget-status":
            return 200, companion_status(state)
        if path.startswith("/downloads/aster/"):
            apk = offered_apk()
            if apk is None:
                return 404, {"error": "No update is published."}
            if path.endswith("/manifest.json"):
                with open(apk["path"], "rb") as handle:
                    digest = hashlib.sha256(handle.read()).hexdigest()
                return 200, {"packageId": apk["packageId"], "versionCode": apk["versionCode"],
                             "version": apk["version"], "sha256": digest,
                             "latestApk": os.path.basename(apk["path"])}
            name = os.path.basename(unquote(path))
            target = os.path.join(ARGS.updates, name)
            if not name.endswith(".apk") or not os.path.isfile(target):
                return 404, {"error": "No such file."}
            with open(target, "rb") as handle:
                return 200, handle.read(), None, "application/vnd.android.package-archive"

        if path == "/api/auth/login" and method == "POST":
            body = self.body()
            user = next((u for u in state["users"] if u["username"] == body.get("username")), None)
            if user is None or user["password"] != body.get("password"):
                return 401, {"error": "Incorrect username or password."}
            if user["mustChangePassword"]:
                return 200, {"requiresPasswordChange": True, "user": {"username": user["username"]}}
            return self.new_session(state, user["username"])
        if path == "/api/auth/mobile-refresh" and method == "POST":
            username = state["refreshTokens"].pop(self.body().get("refreshToken", ""), None)
            if username is None:
                return 401, {"error": "The mobile session was revoked."}
            return self.new_session(state, username)

        username = self.user(state)
        if username is None:
            return 401, {"detail": "Not signed in."}
        if path == "/api/auth/mobile-enroll" and method == "POST":
            return self.new_session(state, username)
        if path == "/api/auth/logout" and method == "POST":
            state["refreshTokens"].pop(self.body().get("mobileRefreshToken", ""), None)
            state["sessions"] = {k: v for k, v in state["sessions"].items()
                                 if k not in (self.headers.get("Cookie") or "")}
            save(state)
            return 200, {"ok": True}
        if path == "/api/session":
            return 200, {"authenticated": True, "user": {"username": username}}
        if path == "/api/meta":
            return 200, {"apps": [{"id": a["id"], "name": a["name"], "url": ORIGIN + a["path"],
                                   "groupId": a["groupId"],
                                   "sleeping": state["sleepGroups"][a["groupId"]]["sleeping"]}
                                  for a in state["apps"]]}
        if path.startswith("/api/sleep/wake/") and method == "POST":
            group = unquote(path[len("/api/sleep/wake/"):])
            if group not in state["sleepGroups"]:
                return 404, {"error": f"No app group {group}."}
            state["sleepGroups"][group]["sleeping"] = False
            save(state)
            return 200, {"ok": True, "groupId": group}
        if path == "/api/media/search":
            kind, text = query.get("type", "movie"), query.get("query", "").lower()
            if kind not in state["catalogue"]:
                return 400, {"error": f"Unknown media type {kind}."}
            requested = {(r["type"], r["id"]) for r in state["requests"]}
            return 200, {"results": [dict(item, requested=(kind, item["id"]) in requested)
                                     for item in state["catalogue"][kind] if text in item["title"].lower()]}
        if path == "/api/media/request" and method == "POST":
            body = self.body()
            item, kind = body["item"], body["type"]
            if any(r["type"] == kind and r["id"] == item["id"] for r in state["requests"]):
                return 409, {"error": f"{item['title']} is already requested."}
            entry = {"type": kind, "id": item["id"], "title": item["title"], "status": "pending",
                     "requestedBy": username}
            state["requests"].append(entry)
            save(state)
            return 200, {"ok": True, "request": entry}
        if path == "/api/requests/history":
            return 200, {"requests": list(reversed(state["requests"]))}
        if path == "/api/qb/torrents":
            return 200, {"torrents": state["torrents"]}
        if path == "/api/qb/transfer":
            downloads = companion_status(state)["stats"]["downloads"]
            return 200, {"downSpeed": downloads["downSpeed"], "upSpeed": downloads["upSpeed"]}
        if path == "/api/qb/action" and method == "POST":
            body = self.body()
            torrent = next((t for t in state["torrents"] if t["hash"] == body.get("hashes")), None)
            if torrent is None or body.get("action") not in ("pause", "resume"):
                return 400, {"error": "Unknown torrent or action."}
            if body["action"] == "pause":
                torrent["state"] = "pausedUP" if torrent["progress"] >= 1 else "pausedDL"
                torrent["dlspeed"] = torrent["upspeed"] = 0
            else:
                torrent["state"] = "uploading" if torrent["progress"] >= 1 else "downloading"
            save(state)
            return 200, {"ok": True, "torrent": torrent}
        if path == "/api/chat/history":
            return 200, {"messages": state["chat"].get(query.get("channel", "chat"), [])}
        if path == "/api/chat/message" and method == "POST":
            body = self.body()
            message = {"author": username, "content": body["content"]}
            state["chat"].setdefault(body.get("channelId", "chat"), []).append(message)
            save(state)
            return 200, {"ok": True, "message": message}
        if path == "/api/aster/status":
            online = state["aster"]["online"]
            return 200, {"online": online, "message": "Aster is ready" if online else "Aster is offline"}
        if path == "/api/aster/pulse":
            return 200, {"summary": companion_status(state)["summary"]}
        if path == "/api/aster/chat" and method == "POST":
            if not state["aster"]["online"]:
                return 503, {"error": "Aster is offline."}
            prompt = self.body().get("prompt", "").strip()
            if not prompt:
                return 400, {"error": "Ask Aster something."}
            answer = aster_reply(state, prompt)
            state["aster"]["conversation"] += [{"role": "user", "content": prompt},
                                               {"role": "assistant", "content": answer}]
            save(state)
            return 200, {"reply": answer}
        if path == "/api/aster/conversation" and method == "DELETE":
            state["aster"]["conversation"] = []
            save(state)
            return 200, {"ok": True}
        if path == "/api/companion/status":
            return 200, companion_status(state)
        return 404, {"error": f"No route for {method} {path}."}


def main():
    global ARGS
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    for name in ("--state", "--updates", "--cert", "--key"):
        parser.add_argument(name, required=True)
    parser.add_argument("--port", type=int, default=443)
    ARGS = parser.parse_args()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(ARGS.cert, ARGS.key)
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in listening on 127.0.0.1:%d" % ARGS.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
