# Stand-in for the PoisonPill DB service, which can't be had here: a small working
# replacement that PoisonPillDbClient posts to. It listens on port 80 of this machine
# and answers a POST (any path, such as /ppdb/) carrying a VersionInfo as JSON with the
# record it holds for that appId; an appId it doesn't hold yet is stored as posted and
# returned. Its records live in the JSON file named on its command line, read at each
# request: editing that file publishes a new version.
# Usage: python3 stubs/ppdb_server.py stubs/ppdb.json
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

RECORDS = sys.argv[1]


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		posted = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
		with open(RECORDS) as f:
			records = json.load(f)
		answer = next((r for r in records if r["appId"] == posted["appId"]), None)
		if answer is None:
			answer = posted
			records.append(posted)
			with open(RECORDS, "w") as f:
				json.dump(records, f, indent=1)
		body = json.dumps(answer).encode()
		self.send_response(200)
		self.send_header("Content-Type", "application/json")
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)


HTTPServer(("localhost", 80), Handler).serve_forever()
