#!/usr/bin/env python3
"""Stand-in for the company's time-tracking server, which can't be had here.

Checks passwords against users.json beside this file, issues a token per sign-in, answers a
health check, and keeps each user's time entries in memory. Standard library only.
Usage: python3 stubs/server.py PORT
"""
import json
import os
import re
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json")) as f:
    USERS = json.load(f)

TOKENS = {}   # token -> user
ENTRIES = {}  # server id -> entry, each with the userId of its owner
FIELDS = ("technicianName", "customerName", "clockInTime", "clockOutTime", "lunchStartTime",
          "lunchEndTime", "driveStartTime", "driveEndTime", "lastModified")


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return {}

    def user(self):
        auth = self.headers.get("Authorization", "")
        return TOKENS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        if self.path == "/api/health":
            return self.reply(200, {"status": "ok"})
        if self.path == "/api/entries":
            user = self.user()
            if not user:
                return self.reply(401, {"error": "Not signed in"})
            return self.reply(200, [e for e in ENTRIES.values() if e["userId"] == user["id"]])
        self.reply(404, {"error": "Not found"})

    def do_POST(self):
        if self.path == "/api/login":
            body = self.body()
            name, password = body.get("username") or "", body.get("password") or ""
            if not name or not password:
                return self.reply(400, {"error": "Please enter username and password"})
            user = next((u for u in USERS if u["username"] == name), None)
            if not user or not secrets.compare_digest(user["password"], password):
                return self.reply(401, {"error": "Invalid username or password"})
            token = secrets.token_hex(16)
            TOKENS[token] = {k: user[k] for k in ("id", "username", "displayName")}
            return self.reply(200, {"token": token, "user": TOKENS[token]})
        if self.path == "/api/entries":
            return self.save(None)
        self.reply(404, {"error": "Not found"})

    def do_PUT(self):
        match = re.fullmatch(r"/api/entries/(\d+)", self.path)
        if not match:
            return self.reply(404, {"error": "Not found"})
        self.save(int(match.group(1)))

    def save(self, entry_id):
        user = self.user()
        if not user:
            return self.reply(401, {"error": "Not signed in"})
        if entry_id is not None and ENTRIES.get(entry_id, {}).get("userId") != user["id"]:
            return self.reply(404, {"error": "No such entry"})
        body = self.body()
        if not body.get("customerName"):
            return self.reply(400, {"error": "customerName is required"})
        if entry_id is None:
            entry_id = max(ENTRIES, default=0) + 1
        ENTRIES[entry_id] = dict({k: body.get(k) for k in FIELDS}, id=entry_id, userId=user["id"])
        self.reply(200, ENTRIES[entry_id])


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"time tracker stand-in server on http://localhost:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
