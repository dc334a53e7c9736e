#!/usr/bin/env bash
# Stops the danger database download stand-in started by start.sh.
PIDFILE="${TMPDIR:-/tmp}/antiradar-dbserver.pid"
[ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null
rm -f "$PIDFILE"
exit 0
