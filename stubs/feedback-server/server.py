#!/usr/bin/env python3
"""Stand-in for the feedback server (https://feedback-service.example/appapi/bvr_api.php), which
can't be reached here: an HTTPS server on this machine that keeps each feedback it receives as a
line of JSON in DIR/feedback.log and answers 200.

Usage: python3 stubs/feedback-server/server.py DIR [PORT]
PORT defaults to 443, the port of the app's https address. When missing, DIR gets a self-signed
certificate for the host name (cert.pem, key.pem, by openssl) and truststore.p12 (password
changeit, by keytool), which the JVM that runs the app takes as its trust store.
"""
import http.server
import json
import os
import ssl
import subprocess
import sys
import urllib.parse

HOST = "feedback-service.example"
PATH = "/appapi/bvr_api.php"


def make_keys(directory):
    cert, key, trust = (os.path.join(directory, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                        "-keyout", key, "-out", cert, "-subj", "/CN=" + HOST,
                        "-addext", "subjectAltName=DNS:" + HOST], check=True, capture_output=True)
    if not os.path.exists(trust):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "feedback", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return cert, key


class FeedbackHandler(http.server.BaseHTTPRequestHandler):
    log_path = None

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != PATH:
            self.send_error(404)
            return
        query = urllib.parse.parse_qs(url.query)
        entry = {"name": query.get("name", [""])[0], "feedback": query.get("feedback", [""])[0]}
        with open(self.log_path, "a", encoding="utf-8") as log:
            log.write(json.dumps(entry, ensure_ascii=False) + "\n")
        body = b'{"status":"ok"}'
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    directory = sys.argv[1]
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 443
    os.makedirs(directory, exist_ok=True)
    cert, key = make_keys(directory)
    FeedbackHandler.log_path = os.path.join(directory, "feedback.log")
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), FeedbackHandler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("feedback server ready on port %d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
