#!/usr/bin/env bash
# Stops the stand-in for the app's cloud backend started by start.sh: the local Parse Server, then
# the PostgreSQL cluster if start.sh started it (it records that). Idempotent.
set -uo pipefail
PID_FILE=/tmp/smartcontrol-parse-server.pid
PG_STARTED_FILE=/tmp/smartcontrol-postgresql.started

if [ -f "$PID_FILE" ]; then
  PID="$(cat "$PID_FILE")"
  if kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 1 20); do
      kill -0 "$PID" 2>/dev/null || break
      sleep 0.5
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  fi
  rm -f "$PID_FILE"
fi

if [ -f "$PG_STARTED_FILE" ]; then
  read -r version cluster <"$PG_STARTED_FILE"
  pg_ctlcluster "$version" "$cluster" stop
  rm -f "$PG_STARTED_FILE"
fi
echo "Parse Server stopped, and PostgreSQL if start.sh started it"
