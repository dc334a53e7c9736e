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
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
for s in stubs/*/packages.txt; do [ -f "$s" ] && for p in $(cat "$s"); do dpkg -s "$p" >/dev/null 2>&1 || need+=("$p"); done; done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
stop() { for s in stubs/*/stop.sh; do [ -f "$s" ] && bash "$s" || true; done; }
trap stop EXIT
for s in stubs/*/start.sh; do [ -f "$s" ] && bash "$s"; done
mvn -B -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}" | grep -E '^\[|screenshot' || true
