#!/usr/bin/env bash
# Stops what start.sh started (by its pid file and pg_ctl on its own data dir).
set -uo pipefail
STATE_DIR="${STATE_DIR:-/tmp/antiradar-parse-server}"
PGBIN="${PGBIN:-/usr/lib/postgresql/15/bin}"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ -s "$STATE_DIR/parse-server.pid" ]; then
  pid="$(cat "$STATE_DIR/parse-server.pid")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$STATE_DIR/parse-server.pid"
fi
[ -d "$STATE_DIR/pg" ] && as_pg "$PGBIN/pg_ctl" -D "$STATE_DIR/pg" -m fast -w stop >/dev/null 2>&1
echo "parse-server stopped"
