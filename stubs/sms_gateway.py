#!/usr/bin/env python3
"""Stand-in for the SMS gateway, which no registry serves: not the real service.

Takes the POST that SMSUtils.sms sends (JSON "phone" and "text", an Authorization header),
prints each message and appends it to a file as a JSON line, and answers 200 with {"status": "sent"}.
A wrong Authorization value answers 401, a body without "phone" or "text" answers 400, each with a
JSON "message". Settings: SMS_GATEWAY_PORT (8090), SMS_GATEWAY_TOKEN (""), SMS_GATEWAY_LOG (sms.log).
"""
import json
import os
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(os.environ.get("SMS_GATEWAY_PORT", "8090"))
TOKEN = os.environ.get("SMS_GATEWAY_TOKEN", "")
LOG = os.environ.get("SMS_GATEWAY_LOG", "sms.log")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.headers.get("Authorization", "") != TOKEN:
            return self.answer(401, {"message": "wrong token"})
        try:
            sms = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        except ValueError:
            return self.answer(400, {"message": "body is not JSON"})
        missing = [f for f in ("phone", "text") if not isinstance(sms, dict) or not sms.get(f)]
        if missing:
            return self.answer(400, {"message": "missing " + ", ".join(missing)})
        line = json.dumps({"phone": sms["phone"], "text": sms["text"]}, ensure_ascii=False)
        print("SMS " + line, flush=True)
        with open(LOG, "a", encoding="utf-8") as log:
            log.write(line + "\n")
        self.answer(200, {"status": "sent"})


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
