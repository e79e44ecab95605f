#!/usr/bin/env bash
# Stops the server stand-ins that start.sh started, each by its own process id (run/*.pid and
# PostgreSQL's run/pg/postmaster.pid). Idempotent: what is not running is skipped.
set -uo pipefail
S="$(cd "$(dirname "$0")" && pwd)"
RUN="$S/run"
for name in stubserver parse; do
  pidf="$RUN/$name.pid"
  [ -f "$pidf" ] || continue
  pid=$(cat "$pidf")
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "[stubs] stopped $name (pid $pid)"
  fi
  rm -f "$pidf"
done
if [ -f "$RUN/pg/postmaster.pid" ]; then
  runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$RUN/pg" -m fast -w stop >/dev/null && echo "[stubs] stopped PostgreSQL"
fi
exit 0
