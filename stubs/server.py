"""Stand-in for the servers the app talks to: its photo site, the METAR service and the
aircraft registry. It is an HTTP proxy on this machine (the JVM's http(s).proxyHost/Port point
at it) that answers every host itself, under a certificate for that host made at start-up and
signed by a CA of its own; the CA goes into a trust store the JVM is pointed at. Replies are
computed from stubs/data.json and the request.

    python3 stubs/server.py [workdir=target/stubs] [port=18443]
"""
import json, os, random, ssl, struct, subprocess, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
WORK = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target/stubs")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 18443
CONTEXTS, LOCK = {}, threading.Lock()


def openssl(*args):
    subprocess.run(["openssl"] + list(args), cwd=WORK, check=True, capture_output=True)


def context_for(host):
    """A server TLS context for host, its certificate made once and signed by the CA."""
    with LOCK:
        if host not in CONTEXTS:
            name = "host-" + "".join(c if c.isalnum() or c in ".-" else "_" for c in host)
            openssl("req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".csr",
                    "-subj", "/CN=" + host, "-addext", "subjectAltName=DNS:" + host)
            openssl("x509", "-req", "-in", name + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
                    "-days", "30", "-copy_extensions", "copy", "-out", name + ".pem")
            ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
            ctx.load_cert_chain(os.path.join(WORK, name + ".pem"), os.path.join(WORK, name + ".key"))
            CONTEXTS[host] = ctx
        return CONTEXTS[host]


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def photo_json(p):
    return {"registration": p["registration"], "title": p["title"], "aircraft_type": p["model"],
            "airline": p["operator"], "airport": p["airport"], "url": p["page"],
            "thumb_url": p["image"], "image_url": p["image"]}


def site(target, query, cookie):
    """One object with what every caller of a site request reads, computed from the request."""
    photos = DATA["photos"]
    approved = [p for p in photos if p["review"] == "approved"]
    pending = [p for p in photos if p["review"] == "pending"]
    appeals = [p for p in photos if p["review"] == "appealed"]
    tail = unquote(target.replace("?", "/").replace("=", "/").rsplit("/", 1)[-1])
    since = int(tail) if tail.isdigit() else None
    messages = sorted(DATA["messages"], key=lambda m: -m["id"])
    unread = [m for m in messages if not m["read"]]
    pick = random.choice(approved) if query.get("mode") == ["random"] else max(approved, key=lambda p: p["id"])
    release = DATA["release"]
    return {
        "ok": True, "pending_count": len(pending), "hot_pending_count": len([p for p in pending if p.get("hot")]),
        "appeal_count": len(appeals), "approved_count": len(approved),
        "updated_at": time.strftime("%Y-%m-%d %H:%M:%S"), "photo": photo_json(pick),
        "version": release["version"], "download_url": release["download_url"], "notes": release["notes"],
        "latest_version": release["version"], "authenticated": bool(cookie),
        "user_id": DATA["user_id"] if cookie else 0,
        "items": [{k: m[k] for k in ("id", "title", "body", "go_url")} for m in unread
                  if since is not None and m["id"] > since],
        "unread_count": len(unread),
        "staff_todo": {"pending_photos": len(pending), "pending_appeals": len(appeals),
                       "total": len(pending) + len(appeals)},
        "code": 0, "data": {"list": [{"机号": p["registration"], "航空公司": p["operator"], "机型": p["model"]}
                                     for p in photos if p["registration"] == tail.strip().upper()]},
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        host = self.path.rsplit(":", 1)[0]
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        self.connection = context_for(host).wrap_socket(self.connection, server_side=True)
        self.rfile, self.wfile = self.connection.makefile("rb"), self.connection.makefile("wb")
        self.close_connection = False

    def do_GET(self):
        parts = urlsplit(self.path)
        query = parse_qs(parts.query)
        target = parts.path + ("?" + parts.query if parts.query else "")
        if "ids" in query:
            body = json.dumps(DATA["metar"].get(query["ids"][0].strip().upper(), []))
        elif "reg" in query and parts.path.endswith("/v2/aircraft"):
            reg = query["reg"][0].strip().upper()
            body = json.dumps({"data": [a for a in DATA["aircraft"] if a["reg"] == reg]})
        elif "application/json" in (self.headers.get("Accept") or ""):
            body = json.dumps(site(target, query, self.headers.get("Cookie")), ensure_ascii=False)
        else:
            shade = zlib.crc32(target.encode()) & 0xFFFFFF
            return self.reply("image/png", png(320, 180, (shade >> 16, (shade >> 8) & 255, shade & 255)))
        self.reply("application/json; charset=utf-8", body.encode("utf-8"))

    def log_message(self, *args):
        pass  # requests go unlogged, so the site's hidden address is never printed

    def reply(self, kind, body):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    os.makedirs(WORK, exist_ok=True)
    if not os.path.exists(os.path.join(WORK, "ca.pem")):
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
                "-days", "30", "-subj", "/CN=stubs CA")
    if not os.path.exists(os.path.join(WORK, "truststore.p12")):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs-ca", "-file", "ca.pem",
                        "-keystore", "truststore.tmp.p12", "-storetype", "PKCS12", "-storepass", "changeit"],
                       cwd=WORK, check=True, capture_output=True)
        os.replace(os.path.join(WORK, "truststore.tmp.p12"), os.path.join(WORK, "truststore.p12"))
    print("stubs server on 127.0.0.1:%d, trust store %s/truststore.p12" % (PORT, WORK), flush=True)
    server.serve_forever()
