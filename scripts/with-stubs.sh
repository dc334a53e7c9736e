#!/usr/bin/env bash
# Runs a command with what the build needs installed and the stand-in servers of stubs/ running
# (each stubs/*/start.sh before, stop.sh after; stubs/*/packages.txt lists Debian packages).
set -euo pipefail
cd "$(dirname "$0")/.."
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
"$@"
