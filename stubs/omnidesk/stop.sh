#!/usr/bin/env bash
# Stops the support desk stand-in started by start.sh.
STATE_DIR="${STATE_DIR:-/tmp/antiradar-omnidesk}"
if [ -s "$STATE_DIR/server.pid" ]; then
  kill "$(cat "$STATE_DIR/server.pid")" 2>/dev/null || true
  rm -f "$STATE_DIR/server.pid"
fi
