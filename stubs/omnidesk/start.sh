#!/usr/bin/env bash
# Starts the support desk stand-in on 127.0.0.1:8092 in the background and waits until it answers.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
STATE_DIR="${STATE_DIR:-/tmp/antiradar-omnidesk}"
URL="http://127.0.0.1:8092/api"
healthy() { [ "$(curl -s -o /dev/null -w '%{http_code}' "$URL/health")" = 200 ]; }
if healthy; then echo "omnidesk stand-in already up: $URL"; exit 0; fi
mkdir -p "$STATE_DIR"
nohup node "$HERE/server.js" 8092 "$HERE/seed.json" >"$STATE_DIR/server.log" 2>&1 </dev/null &
echo $! >"$STATE_DIR/server.pid"
for _ in $(seq 1 80); do
  if healthy; then echo "omnidesk stand-in up: $URL (pid $(cat "$STATE_DIR/server.pid"))"; exit 0; fi
  if ! kill -0 "$(cat "$STATE_DIR/server.pid")" 2>/dev/null; then cat "$STATE_DIR/server.log" >&2; exit 1; fi
  sleep 0.25
done
echo "omnidesk stand-in did not answer in 20s" >&2; exit 1
