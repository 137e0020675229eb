#!/usr/bin/env python3
# A stand-in for the chat platform's chat, bot-management and OAuth servers, which can't be had here.
# It serves on 127.0.0.1:PORT only the routes the SDK's bot processor calls, keeping what it receives:
#   python3 stubs/platform_stub.py PORT ACCESS_TOKEN APP_ID APP_KEY
import base64
import json
import re
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, ACCESS_TOKEN, APP_ID, APP_KEY = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[4]
BEARER = "Bearer " + ACCESS_TOKEN
BASIC = "Basic " + base64.b64encode(f"{APP_ID}:{APP_KEY}".encode()).decode()

pushed = []          # every message pushed to /jsc/v1/chat/push
last_set = {}        # route -> the last menu or shortcut set
replies = {}         # actId -> the rule action reply
access_tokens = {}   # access_token -> what it was issued for
refresh_tokens = set()
PROFILE = re.compile(r"^/bot/v1/OAuth/profile/([^/]+)/get$")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, obj=None):
        body = json.dumps(obj if obj is not None else {"status": status}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        print(self.command, self.path, status, flush=True)

    def json_body(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            return json.loads(data)
        except ValueError:
            return None

    def do_POST(self):
        auth = self.headers.get("Authorization")
        body = self.json_body()
        if self.path in ("/jsc/v1/chat/push", "/bot/v1/menu/set", "/bot/v1/shortcut/set"):
            if auth != BEARER:
                return self.answer(401)
            if not isinstance(body, dict):
                return self.answer(400)
            if self.path == "/jsc/v1/chat/push":
                pushed.extend(body.get("messages", []))
                return self.answer(200, {"to": body.get("to"), "held": len(pushed)})
            last_set[self.path] = body
            return self.answer(200, {"set": body})
        if self.path == "/jsc/v1/action/reply":
            if not isinstance(body, dict) or "actId" not in body:
                return self.answer(400)
            replies[body["actId"]] = body
            return self.answer(200, {"kept": replies[body["actId"]]})
        if self.path == "/provider/token":
            if auth != BASIC:
                return self.answer(401)
            grant = body if isinstance(body, dict) else {}
            if "refresh_token" in grant:
                if grant["refresh_token"] not in refresh_tokens:
                    return self.answer(400)
                refresh_tokens.discard(grant["refresh_token"])
            access, refresh = secrets.token_hex(16), secrets.token_hex(16)
            access_tokens[access] = {"issued_at": int(time.time()), "grant": grant}
            refresh_tokens.add(refresh)
            return self.answer(200, {"access_token": access, "refresh_token": refresh, "token_type": "Bearer"})
        self.answer(404)

    def do_GET(self):
        match = PROFILE.match(self.path)
        if not match:
            return self.answer(404)
        if self.headers.get("Authorization") != BEARER:
            return self.answer(401)
        issued = access_tokens.get(match.group(1))
        if issued is None:
            return self.answer(404)
        self.answer(200, {"token": match.group(1), "app_id": APP_ID, **issued})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
