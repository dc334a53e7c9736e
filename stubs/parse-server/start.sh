#!/usr/bin/env bash
# Local Parse Server standing in for the app's backend: PostgreSQL 15 + PostGIS and parse-server on
# 127.0.0.1:1337 (mount /parse) with the cloud code of cloud/. Does nothing if it already runs.
# A fresh start empties the database and seeds the server's own tables (seed.js).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
STATE_DIR="${STATE_DIR:-/tmp/antiradar-parse-server}"
PG_PORT="${PG_PORT:-55437}"
PARSE_PORT="${PARSE_PORT:-1337}"
PGBIN="${PGBIN:-/usr/lib/postgresql/15/bin}"
DB=parse
PGDATA="$STATE_DIR/pg"
URL="http://127.0.0.1:$PARSE_PORT/parse"

healthy() { [ "$(curl -s -o /dev/null -w '%{http_code}' "$URL/health")" = 200 ]; }
if healthy; then echo "parse-server already up: $URL/"; exit 0; fi

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
psql_() { PGOPTIONS="-c client_min_messages=warning" psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$PG_PORT" -U postgres "$@"; }

[ -d "$HERE/node_modules/parse-server" ] || (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)

# PostgreSQL: initdb/postgres refuse root, so they run as the 'postgres' user
mkdir -p "$STATE_DIR/mail"
[ "$(id -u)" = 0 ] && chown postgres: "$STATE_DIR"
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust --no-sync -E UTF8 --locale=C.UTF-8 >"$STATE_DIR/initdb.log"
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$STATE_DIR/postgres.log" -w -t 60 \
    -o "-p $PG_PORT -k $STATE_DIR -c listen_addresses=127.0.0.1 -c fsync=off -c synchronous_commit=off -c full_page_writes=off" \
    start >/dev/null
fi
psql_ -d postgres -c "drop database if exists $DB" -c "create database $DB"
# parse-server does not create PostGIS itself; geo queries fail without it
psql_ -d "$DB" -c "create extension if not exists postgis"

cat >"$STATE_DIR/config.json" <<JSON
{
  "appId": "antiradar-local",
  "clientKey": "antiradar-local-client",
  "masterKey": "antiradar-local-master",
  "appName": "Antiradar local",
  "databaseURI": "postgres://postgres@127.0.0.1:$PG_PORT/$DB",
  "serverURL": "$URL",
  "publicServerURL": "$URL",
  "mountPath": "/parse",
  "host": "127.0.0.1",
  "port": $PARSE_PORT,
  "cloud": "$HERE/cloud/main.js",
  "allowClientClassCreation": true,
  "emailAdapter": { "module": "$HERE/mail-adapter.js", "options": { "dir": "$STATE_DIR/mail" } },
  "logsFolder": "$STATE_DIR/logs"
}
JSON
cd "$STATE_DIR"
nohup node "$HERE/node_modules/parse-server/bin/parse-server" "$STATE_DIR/config.json" \
  >"$STATE_DIR/parse-server.log" 2>&1 </dev/null &
echo $! >"$STATE_DIR/parse-server.pid"

for _ in $(seq 1 240); do
  if healthy; then
    node "$HERE/seed.js" "$URL" antiradar-local antiradar-local-master "$HERE/seed.json"
    echo "parse-server up: $URL/ (pid $(cat "$STATE_DIR/parse-server.pid"), postgres :$PG_PORT)"
    exit 0
  fi
  if ! kill -0 "$(cat "$STATE_DIR/parse-server.pid")" 2>/dev/null; then
    echo "parse-server died:" >&2; tail -30 "$STATE_DIR/parse-server.log" >&2; exit 1
  fi
  sleep 0.25
done
echo "parse-server did not become healthy in 60s" >&2; tail -30 "$STATE_DIR/parse-server.log" >&2; exit 1
