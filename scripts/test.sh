#!/usr/bin/env bash
# Installs what the build needs, starts the stand-in servers (stubs/*/start.sh), builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/with-stubs.sh mvn -B test
