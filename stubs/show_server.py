"""Stand-in for the show web services, which can't be reached here: a small working replacement,
not the real server.

Usage: python3 stubs/show_server.py PORT DATA (it prints the port it listens on; 0 takes a free one)
A show's data is DATA/<client_key>/<show_key>.sql. A GET with sync_number -1 answers a zip holding a
SQLite database built from that SQL; sync_number 0 or more answers, as JSON, the rows of the show's
show_syncs table whose sync_number is greater. An unknown client or show is 404.
"""
import io
import json
import os
import sqlite3
import sys
import tempfile
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class ShowHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = {name: values[0] for name, values in parse_qs(urlparse(self.path).query).items()}
        sql_path = os.path.join(DATA, query.get("client_key", ""), query.get("show_key", "") + ".sql")
        if not os.path.isfile(sql_path):
            self.send_error(404, "Unknown client or show")
            return
        with open(sql_path) as sql_file:
            script = sql_file.read()
        sync_number = int(query.get("sync_number", "-1"))
        if sync_number < 0:
            body, content_type = show_database_zip(script), "application/zip"
        else:
            body, content_type = show_syncs_after(script, sync_number), "application/json"
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def show_database_zip(script):
    with tempfile.TemporaryDirectory() as folder:
        db_path = os.path.join(folder, "show.sqlite")
        db = sqlite3.connect(db_path)
        db.executescript(script)
        db.close()
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, "w") as archive:
            archive.write(db_path, "show.sqlite")
        return buffer.getvalue()


def show_syncs_after(script, sync_number):
    db = sqlite3.connect(":memory:")
    db.row_factory = sqlite3.Row
    db.executescript(script)
    rows = db.execute("SELECT * FROM show_syncs WHERE sync_number > ? ORDER BY sync_number", (sync_number,))
    return json.dumps([dict(row) for row in rows]).encode()


if __name__ == "__main__":
    DATA = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), ShowHandler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
