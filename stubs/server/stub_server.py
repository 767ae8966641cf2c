#!/usr/bin/env python3
"""Stand-in for the app's outside services, written for this project (not the real services).

One process, Python 3 standard library (with openssl and the JDK's keytool for the certificate). stubs/hosts points the service hostnames at this
machine for the JVM (-Djdk.net.hosts.file=stubs/hosts).

HTTP on 127.0.0.1:80, and HTTPS on 127.0.0.1:443 with a self-signed certificate for the update host
(made on the first start in tls/, with tls/truststore.p12 for the JVM); the path decides, whatever
the Host (the two update paths answer over HTTPS only, 403 over HTTP):
  GET /api/setting/123/100000/8   database update: {"version": "<N>", "link": "<url of the db>"},
                                  N read from data/zms-update.db
  GET /db/zms-update.db           the bytes of data/zms-update.db
  GET /md5lookup?md5=<md5>        cloud hash look-up in data/bad_md5.txt: {"r": true|false, "tn": "<name>"}
  GET /api/urlcheck?url=<url>     URL check in data/domains.txt: {"result": -1 dangerous | 1 clean | 0 unknown}
  GET /api/license?...            licence check, always refused:
                                  {"valid": false, "lifetime": false, "key": "", "remaining_days": 0}
  GET /__ready                    "ok" once both ports listen
  GET /__mail/count               number of kept mail messages
  GET /__mail/last                the last kept message as received after DATA (404 if none)
  GET /__control/update?state=S   how the update path answers from now on: newer (default: the
                                  newer db), none (the app's own default db: no update) or down (503)
SMTP on 127.0.0.1:8025: answers each command (220, 250, 354, 221; 554 to a client that talks
before the greeting, 501 to HELO without a domain, 503 to mail commands before HELO) and keeps
each message as NNNN.eml in $STUB_MAIL_DIR (default: mail/ beside this file).

Start: python3 stubs/server/stub_server.py &   It prints "stub server ready" when both ports listen,
and logs one line per HTTP request and per SMTP message.
"""
import json
import os
import re
import select
import ssl
import subprocess
import socketserver
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
MAIL_DIR = os.environ.get("STUB_MAIL_DIR", os.path.join(HERE, "mail"))
UPDATE_DB = os.path.join(DATA, "zms-update.db")
DEFAULT_DB = os.path.join(HERE, "..", "..", "src", "main", "assets", "zms.db")
UPDATE_LINK = "https://update-service.example/db/zms-update.db"
TLS_DIR = os.path.join(HERE, "tls")

update_state = "newer"
mail_lock = threading.Lock()


def log(line):
    print(line, flush=True)


def data_rows(name):
    """Tab-separated rows of a data file, without comments and empty lines."""
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return [line.rstrip("\r\n").split("\t") for line in f if line.strip() and not line.startswith("#")]


def db_version(path):
    with open(path, encoding="utf-8") as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                return int(line.split()[1])


def domain_of(url):
    """The domain as UrlUtils.getBaseUrl gives it, also without port, in lower case."""
    url = re.sub(r"^[a-zA-Z]+://", "", url.strip())
    url = re.split(r"[/?#]", url, maxsplit=1)[0].split(":")[0].lower()
    return url[4:] if url.startswith("www.") else url


def mail_files():
    return sorted(f for f in os.listdir(MAIL_DIR) if f.endswith(".eml"))


def served_db():
    return UPDATE_DB if update_state == "newer" else DEFAULT_DB


class HttpHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        global update_state
        parts = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(parts.query).items()}
        path = parts.path
        if path in ("/api/setting/123/100000/8", "/db/zms-update.db") and not isinstance(self.connection, ssl.SSLSocket):
            self.send(403, b"the update service answers over https only\n", "text/plain")
        elif path == "/api/setting/123/100000/8":
            if update_state == "down":
                self.send(503, b"update service down\n", "text/plain")
            else:
                version = db_version(served_db())
                self.send_json({"version": str(version), "link": UPDATE_LINK})
        elif path == "/db/zms-update.db":
            with open(served_db(), "rb") as f:
                self.send(200, f.read(), "application/octet-stream")
        elif path == "/md5lookup":
            md5 = query.get("md5", "").lower()
            names = [row[1] for row in data_rows("bad_md5.txt") if row[0].lower() == md5]
            self.send_json({"r": bool(names), "tn": names[0] if names else ""})
        elif path == "/api/urlcheck":
            domain = domain_of(query.get("url", ""))
            kinds = [row[0] for row in data_rows("domains.txt") if row[1].lower() == domain]
            result = {"dangerous": -1, "clean": 1}.get(kinds[0], 0) if kinds else 0
            self.send_json({"result": result})
        elif path == "/api/license":
            self.send_json({"valid": False, "lifetime": False, "key": "", "remaining_days": 0})
        elif path == "/__ready":
            self.send(200, b"ok", "text/plain")
        elif path == "/__mail/count":
            with mail_lock:
                self.send(200, str(len(mail_files())).encode(), "text/plain")
        elif path == "/__mail/last":
            with mail_lock:
                files = mail_files()
                body = open(os.path.join(MAIL_DIR, files[-1]), "rb").read() if files else None
            if body is None:
                self.send(404, b"no mail\n", "text/plain")
            else:
                self.send(200, body, "text/plain; charset=utf-8")
        elif path == "/__control/update" and query.get("state") in ("newer", "none", "down"):
            update_state = query["state"]
            self.send(200, update_state.encode(), "text/plain")
        else:
            self.send(404, b"not found\n", "text/plain")

    def send_json(self, obj):
        self.send(200, json.dumps(obj).encode(), "application/json")

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        log("http %s %s" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-", format % args))


class SmtpHandler(socketserver.StreamRequestHandler):
    """A plain SMTP dialogue, as strict as a common server: a client that talks before the greeting
    is refused, HELO needs a domain, and mail commands need HELO first."""

    def reply(self, line):
        try:
            self.wfile.write(line.encode() + b"\r\n")
        except OSError:
            pass

    def readline(self):
        try:
            return self.rfile.readline()
        except OSError:
            return b""

    def handle(self):
        if select.select([self.connection], [], [], 0.3)[0]:
            self.reply("554 talked before the greeting")
            return
        self.reply("220 smtp stand-in ready")
        helo = False
        while True:
            line = self.readline()
            if not line:
                return
            words = line.decode("utf-8", "replace").strip().split(" ")
            command = words[0].upper()
            if command in ("HELO", "EHLO") and len(words) < 2:
                self.reply("501 syntax: %s hostname" % command)
            elif command in ("MAIL", "RCPT", "DATA") and not helo:
                self.reply("503 send HELO first")
            elif command in ("HELO", "EHLO", "MAIL", "RCPT", "RSET", "NOOP"):
                helo = helo or command in ("HELO", "EHLO")
                self.reply("250 OK")
            elif command == "DATA":
                self.reply("354 end data with <CR><LF>.<CR><LF>")
                lines = []
                while True:
                    line = self.readline()
                    if not line:
                        return
                    if line.rstrip(b"\r\n") == b".":
                        break
                    lines.append(line[1:] if line.startswith(b"..") else line)
                name = self.keep(b"".join(lines))
                self.reply("250 OK queued as " + name)
            elif command == "QUIT":
                self.reply("221 bye")
                return
            else:
                self.reply("500 command not recognized")

    def keep(self, message):
        with mail_lock:
            files = mail_files()
            name = "%04d.eml" % (int(files[-1][:-4]) + 1 if files else 1)
            with open(os.path.join(MAIL_DIR, name), "wb") as f:
                f.write(message)
        subject = re.search(rb"^Subject: (.*?)\r?$", message, re.M)
        log("smtp kept %s subject=%s" % (name, subject.group(1).decode("utf-8", "replace") if subject else "-"))
        return name


class SmtpServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def tls_context():
    """A self-signed certificate for the update host, made once, and truststore.p12 holding it for
    the JVM (-Djavax.net.ssl.trustStore in pom.xml)."""
    cert, key, store = (os.path.join(TLS_DIR, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        os.makedirs(TLS_DIR, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=update-service.example",
                        "-addext", "subjectAltName=DNS:update-service.example,DNS:licensed-update.example"],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def main():
    os.makedirs(MAIL_DIR, exist_ok=True)
    ThreadingHTTPServer.daemon_threads = True
    context = tls_context()
    http_server = ThreadingHTTPServer(("127.0.0.1", 80), HttpHandler)
    https_server = ThreadingHTTPServer(("127.0.0.1", 443), HttpHandler)
    https_server.socket = context.wrap_socket(https_server.socket, server_side=True)
    threading.Thread(target=https_server.serve_forever, daemon=True).start()
    smtp_server = SmtpServer(("127.0.0.1", 8025), SmtpHandler)
    threading.Thread(target=smtp_server.serve_forever, daemon=True).start()
    log("stub server ready (http 127.0.0.1:80, https 127.0.0.1:443, smtp 127.0.0.1:8025, mail in %s)" % MAIL_DIR)
    http_server.serve_forever()


if __name__ == "__main__":
    main()
