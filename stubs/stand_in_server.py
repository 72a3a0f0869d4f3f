#!/usr/bin/env python3
"""Stand-in for two hosts the app talks to, which can't be had here, served over HTTPS on this
machine with the certificate that stubs/make-certificate.sh makes:

- the web app server's socialDiscovery function
  (POST /api/apps/<app_id>/functions/socialDiscovery), written from what WalkDropTransport and
  WalkRecorderService send and read: it keeps each recording's accepted points, answers the finds
  listed in the --drops file that lie near them until they are acknowledged, and answers only the
  app id and bearer token it was started with;
- the release host that serves the update manifests and APKs: any other GET is a file under
  --releases, laid out as the host's paths.

Each request it handles is printed as one line.
"""
import argparse
import json
import math
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIND_RADIUS_METRES = 10.0
EARTH_RADIUS_METRES = 6_378_137.0


def distance_metres(a, b):
    lat1, lat2 = math.radians(a["latitude"]), math.radians(b["latitude"])
    dlat = lat2 - lat1
    dlon = math.radians(b["longitude"] - a["longitude"])
    h = math.sin(dlat / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin(dlon / 2) ** 2
    return 2 * EARTH_RADIUS_METRES * math.atan2(math.sqrt(h), math.sqrt(1 - h))


class Portal:
    def __init__(self, app_id, token, drops):
        self.app_id = app_id
        self.token = token
        self.drops = drops
        self.points = {}
        self.acknowledged = set()

    def checkpoint(self, payload):
        held = self.points.setdefault(payload["client_recording_id"], [])
        from_sequence = int(payload["from_sequence"])
        if from_sequence > len(held):
            # The client is past what is held: tell it where to resume.
            return {
                "accepted_checkpoint_sequence": len(held),
                "cursor_recovery": True,
                "accepted_transport_cursor": {
                    "sequence": len(held),
                    "point": held[-1] if held else None,
                },
                "finds": self.finds(held),
            }
        # The payload starts one point before from_sequence; keep the points past those held.
        first_index = from_sequence - 1 if from_sequence > 0 else 0
        for offset, point in enumerate(payload["path_points"]):
            if first_index + offset >= len(held):
                held.append(point)
        return {"accepted_checkpoint_sequence": len(held), "finds": self.finds(held)}

    def finds(self, held):
        return [
            drop for drop in self.drops
            if drop["reservation_id"] not in self.acknowledged
            and any(distance_metres(drop, point) <= FIND_RADIUS_METRES for point in held)
        ]

    def acknowledge(self, payload):
        ids = [str(value) for value in payload["reservation_ids"]]
        self.acknowledged.update(ids)
        return {"acknowledged": ids}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def answer(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, status, code):
        self.answer(status, {"ok": False, "error": {"code": code}})

    def do_GET(self):
        root = os.path.realpath(self.server.releases)
        path = os.path.realpath(os.path.join(root, self.path.split("?")[0].lstrip("/")))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            print(f"GET {self.path} 404", flush=True)
            return self.answer(404, b"not found", "text/plain")
        print(f"GET {self.path} 200", flush=True)
        with open(path, "rb") as file:
            self.answer(200, file.read(), "application/octet-stream")

    def do_POST(self):
        portal = self.server.portal
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        if self.path != f"/api/apps/{portal.app_id}/functions/socialDiscovery":
            print(f"POST {self.path} 404", flush=True)
            return self.fail(404, "NOT_FOUND")
        if self.headers.get("Authorization") != f"Bearer {portal.token}":
            print(f"POST {self.path} 401", flush=True)
            return self.fail(401, "UNAUTHORIZED")
        try:
            request = json.loads(body)
            action = request.get("action")
            with self.server.lock:
                if action == "walk_drop_checkpoint":
                    data = portal.checkpoint(request["payload"])
                elif action == "walk_drop_acknowledge":
                    data = portal.acknowledge(request["payload"])
                else:
                    print(f"{action} 400", flush=True)
                    return self.fail(400, "UNKNOWN_ACTION")
        except (ValueError, KeyError, TypeError):
            print(f"POST {self.path} 400", flush=True)
            return self.fail(400, "INVALID_REQUEST")
        print(f"{action} {json.dumps(data)}", flush=True)
        self.answer(200, {"ok": True, "data": data})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--certificate-dir", required=True, help="where make-certificate.sh wrote")
    parser.add_argument("--app-id", required=True)
    parser.add_argument("--token", required=True)
    parser.add_argument("--drops", help="JSON list of {reservation_id, latitude, longitude}")
    parser.add_argument("--releases", default=".", help="folder served as the release host")
    options = parser.parse_args()

    drops = []
    if options.drops:
        with open(options.drops) as file:
            drops = json.load(file)
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    server.portal = Portal(options.app_id, options.token, drops)
    server.releases = options.releases
    server.lock = threading.Lock()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(
        os.path.join(options.certificate_dir, "certificate.pem"),
        os.path.join(options.certificate_dir, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"listening on https://localhost:{options.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
