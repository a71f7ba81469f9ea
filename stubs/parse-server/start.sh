#!/usr/bin/env bash
# Starts the stand-in for the app's cloud backend on this machine: PostgreSQL (installed from
# Debian if missing) and the local Parse Server of this folder on http://localhost:1337/parse,
# with the news feed on http://localhost:1337/news. Idempotent; run as root.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
PID_FILE=/tmp/smartcontrol-parse-server.pid
LOG_FILE=/tmp/smartcontrol-parse-server.log
PG_STARTED_FILE=/tmp/smartcontrol-postgresql.started
DB_NAME=smartcontrol

if ! command -v pg_ctlcluster >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
PG_VERSION="$(ls /usr/lib/postgresql | sort -V | tail -1)"
if ! pg_lsclusters -h | grep -q "^$PG_VERSION main "; then
  pg_createcluster "$PG_VERSION" main >/dev/null
fi
if ! pg_lsclusters -h | grep -q "^$PG_VERSION main .* online"; then
  pg_ctlcluster "$PG_VERSION" main start
  # stop.sh stops only a cluster that this script started
  echo "$PG_VERSION main" >"$PG_STARTED_FILE"
fi

# Role and database, each created only when missing (the name and password are psql variables).
runuser -u postgres -- psql -q -X -v ON_ERROR_STOP=1 -v name="$DB_NAME" -v pw="$DB_NAME" <<'SQL'
SELECT NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'name') AS need_role \gset
\if :need_role
CREATE ROLE :"name" LOGIN PASSWORD :'pw';
\endif
SELECT NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'name') AS need_db \gset
\if :need_db
CREATE DATABASE :"name" OWNER :"name";
\endif
SQL

cd "$DIR"
if [ ! -d node_modules ]; then
  npm ci --no-audit --no-fund --loglevel=error
fi

if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  echo "Parse Server already running (pid $(cat "$PID_FILE"))"
else
  # Parse Server logs to standard output only (no logs/ folder); that output goes to $LOG_FILE.
  PARSE_SERVER_LOGS_FOLDER=null nohup node index.js >"$LOG_FILE" 2>&1 </dev/null &
  echo $! >"$PID_FILE"
fi

for _ in $(seq 1 120); do
  if curl -sf http://localhost:1337/parse/health | grep -q '"ok"'; then
    echo "Parse Server ready on http://localhost:1337/parse (log: $LOG_FILE)"
    exit 0
  fi
  if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    echo "Parse Server exited; see $LOG_FILE" >&2
    tail -20 "$LOG_FILE" >&2
    exit 1
  fi
  sleep 0.5
done
echo "Parse Server did not answer in 60 s; see $LOG_FILE" >&2
exit 1
