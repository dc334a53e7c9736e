#!/usr/bin/env python3
# Stands in for the danger database download host: serves src/main/res/raw/<code>.gzip at /<base>/v<N>/<code>.gz.
import http.server
import os
import re
import sys

RAW = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'res', 'raw')


class Handler(http.server.SimpleHTTPRequestHandler):
    # GET answers the file with Last-Modified; HEAD the headers alone; any other path 404.
    def translate_path(self, path):
        match = re.fullmatch(r'/[^/]+/v\d+/([a-z]{2})\.gz', path.split('?')[0])
        return os.path.join(RAW, match.group(1) + '.gzip' if match else 'absent')

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
