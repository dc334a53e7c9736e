#!/usr/bin/env bash
# Starts the danger database download stand-in on 127.0.0.1:8091 in the background and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
PIDFILE="${TMPDIR:-/tmp}/antiradar-dbserver.pid"
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then exit 0; fi
python3 server.py 8091 >"${TMPDIR:-/tmp}/antiradar-dbserver.log" 2>&1 &
echo $! >"$PIDFILE"
for _ in $(seq 1 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/8091) 2>/dev/null; then exit 0; fi
  sleep 0.1
done
echo "dbserver did not start" >&2
exit 1
