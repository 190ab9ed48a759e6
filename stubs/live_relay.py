#!/usr/bin/env python3
"""Stand-in for the live relay server, written from the app's callers (LiveSender, ScoreOverlay).

Serves on loopback:
  POST api/channels/{ch}/live    {key, speed, t, unit, pitcher, kind, player} -> the channel's latest pitch
  POST api/channels/{ch}/siglog  {key, events}                               -> keeps the events
  POST api/channels/{ch}/ctx     {key, ctx}                                  -> the channel's game state
  GET  api/channels/{ch}/latest[?wait=S&v=V] -> {"v", "pitch", "ctx"}; with v equal to the current
       version it waits up to S seconds for a change. Every change bumps the version.
A channel belongs to the first key that writes to it; another key is refused. Failures answer
non-2xx with {"error": "..."}. Each request is logged on stdout.
Usage: python3 stubs/live_relay.py [PORT]   (PORT 0 picks a free one; the first line names it)
"""
import json
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PATH = re.compile(r'^/api/channels/([A-Za-z0-9_-]+)/(live|siglog|ctx|latest)$')
changed = threading.Condition()
channels = {}


def channel(name):
    return channels.setdefault(name, {'key': None, 'v': 0, 'pid': 0, 'pitch': None, 'ctx': None, 'events': []})


class Relay(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlsplit(self.path)
        m = PATH.match(url.path)
        return (m.group(1), m.group(2), parse_qs(url.query)) if m else (None, None, None)

    def do_GET(self):
        name, verb, query = self.route()
        if verb != 'latest':
            return self.answer(404, {'error': 'not found'})
        print('GET', self.path, flush=True)
        wait = float(query.get('wait', ['0'])[0])
        with changed:
            ch = channel(name)
            if query.get('v', [None])[0] == str(ch['v']):
                changed.wait_for(lambda: str(ch['v']) != query['v'][0], timeout=min(wait, 60))
            snapshot = {'v': ch['v'], 'pitch': ch['pitch'], 'ctx': ch['ctx']}
        self.answer(200, snapshot)

    def do_POST(self):
        name, verb, _ = self.route()
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        except ValueError:
            return self.answer(400, {'error': 'bad json'})
        print('POST', self.path, json.dumps(body, ensure_ascii=False), flush=True)
        if verb not in ('live', 'siglog', 'ctx'):
            return self.answer(404, {'error': 'not found'})
        with changed:
            ch = channel(name)
            key = body.get('key')
            if not key or ch['key'] not in (None, key):
                return self.answer(403, {'error': 'wrong key'})
            ch['key'] = key
            if verb == 'live':
                if not isinstance(body.get('speed'), (int, float)):
                    return self.answer(400, {'error': 'no speed'})
                ch['pid'] += 1
                ch['pitch'] = {k: body.get(k) for k in ('speed', 't', 'unit', 'pitcher', 'kind', 'player')}
                ch['pitch']['pid'] = str(ch['pid'])
            elif verb == 'siglog':
                ch['events'].extend(body.get('events') or [])
            else:
                if not isinstance(body.get('ctx'), dict):
                    return self.answer(400, {'error': 'no ctx'})
                ch['ctx'] = body['ctx']
            ch['v'] += 1
            changed.notify_all()
            version = ch['v']
        self.answer(200, {'ok': True, 'v': version})

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Relay)
    server.daemon_threads = True
    print('listening on http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()
