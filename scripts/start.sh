#!/usr/bin/env bash
# Starts the app in its host (Robolectric) with the stand-in servers running.
#   bash scripts/start.sh TRACK_FILE [SPEED_KMH]   fixes from the system location provider along the track
#   bash scripts/start.sh --demo [TRACK_TITLE]      the demo ride from the "more" list
set -euo pipefail
cd "$(dirname "$0")/.."
args=()
if [ "${1:-}" = "--demo" ]; then
  args+=("-Dantiradar.demo=${2:-}")
elif [ -n "${1:-}" ]; then
  args+=("-Dantiradar.track=$(realpath "$1")" "-Dantiradar.speed=${2:-72}")
else
  echo "usage: $0 TRACK_FILE [SPEED_KMH] | --demo [TRACK_TITLE]" >&2; exit 2
fi
bash scripts/with-stubs.sh mvn -B -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}" | grep -E '^\[|screenshot' || true
