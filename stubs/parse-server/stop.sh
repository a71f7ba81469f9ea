#!/usr/bin/env bash
# Stops the stand-in for the app's cloud backend started by start.sh: the local Parse Server, then
# PostgreSQL. Idempotent.
set -uo pipefail
PID_FILE=/tmp/smartcontrol-parse-server.pid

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

if command -v pg_lsclusters >/dev/null; then
  pg_lsclusters -h | awk '$4 == "online" { print $1, $2 }' | while read -r version cluster; do
    pg_ctlcluster "$version" "$cluster" stop
  done
fi
echo "Parse Server and PostgreSQL stopped"
