#!/usr/bin/env bash
# Starts the server stand-ins (see README.md): PostgreSQL 15 (Debian), parse-server (parse.js, with
# cloud/main.js) on http://127.0.0.1:1337/parse/, and the stub server for the outside hosts
# (stubserver.js) on 127.0.0.1:80 and :443. Installs what is missing first (apt: postgresql-15,
# lame, openssl; npm ci), makes the https certificate and the Java truststore, seeds the data
# (seed.js) and waits until everything answers. Idempotent: what already runs is left running.
# Everything it makes lives in stubs/run/ (git-ignored). Stop with stubs/stop.sh.
set -euo pipefail
S="$(cd "$(dirname "$0")" && pwd)"
RUN="$S/run"
PGBIN=/usr/lib/postgresql/15/bin
mkdir -p "$RUN"
cd "$S"
log() { echo "[stubs] $*"; }

# ---- packages
need=()
[ -x "$PGBIN/postgres" ] || need+=(postgresql-15)
command -v lame >/dev/null || need+=(lame)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
  log "apt-get install ${need[*]}"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
if [ ! -d node_modules/parse-server ]; then
  log "npm ci"; npm ci --no-audit --no-fund --loglevel=error
fi
PGPORT=$(node -p "require('./settings.json').parse.pgPort")
DB=$(node -p "require('./settings.json').parse.database")

# ---- https certificate for every name in ./hosts, signed by a local CA; Java truststore with the CA
T="$RUN/tls"
mkdir -p "$T"
if [ ! -f "$T/ca.pem" ]; then
  log "making the stub CA"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=VoiceMash stub CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
    -keyout "$T/ca.key" -out "$T/ca.pem" 2>/dev/null
  rm -f "$T/server.pem" "$RUN/truststore.jks"
fi
if [ ! -f "$T/server.pem" ] || [ hosts -nt "$T/server.pem" ]; then
  log "making the server certificate"
  SAN=$(grep -v '^\s*#' hosts | awk '{for (i = 2; i <= NF; i++) printf "DNS:%s,", $i}')
  printf 'subjectAltName=%sIP:127.0.0.1\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' "$SAN" > "$T/ext.cnf"
  openssl req -newkey rsa:2048 -nodes -subj "/CN=voicemash stub server" -keyout "$T/server.key" -out "$T/server.csr" 2>/dev/null
  openssl x509 -req -in "$T/server.csr" -CA "$T/ca.pem" -CAkey "$T/ca.key" -CAcreateserial -days 3650 \
    -extfile "$T/ext.cnf" -out "$T/server.pem" 2>/dev/null
  [ ! -f "$RUN/stubserver.pid" ] || ! kill -0 "$(cat "$RUN/stubserver.pid")" 2>/dev/null || {
    kill "$(cat "$RUN/stubserver.pid")"; rm -f "$RUN/stubserver.pid"; sleep 1; }
fi
if [ ! -f "$RUN/truststore.jks" ]; then
  keytool -importcert -noprompt -alias voicemash-stub-ca -file "$T/ca.pem" -keystore "$RUN/truststore.jks" \
    -storetype JKS -storepass changeit >/dev/null 2>&1
fi

# ---- PostgreSQL, run as the postgres user, data in run/pg
PG="$RUN/pg"
if [ ! -f "$PG/PG_VERSION" ]; then
  log "initdb $PG"
  mkdir -p "$PG" && chown postgres: "$PG" && chmod 700 "$PG"
  runuser -u postgres -- "$PGBIN/initdb" -D "$PG" -U postgres --auth=trust -E UTF8 --locale=C >/dev/null
fi
if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; then
  log "starting PostgreSQL on 127.0.0.1:$PGPORT"
  touch "$RUN/postgres.log" && chown postgres: "$RUN/postgres.log"
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PG" -l "$RUN/postgres.log" -w -t 60 \
    -o "-p $PGPORT -c listen_addresses=127.0.0.1 -k $PG" start >/dev/null
fi
if ! "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -tAc "select 1 from pg_database where datname='$DB'" | grep -q 1; then
  "$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres "$DB"
fi

# ---- node services: run/<name>.pid, run/<name>.log
start_node() { # name script
  local pidf="$RUN/$1.pid"
  if [ -f "$pidf" ] && kill -0 "$(cat "$pidf")" 2>/dev/null; then log "$1 already running (pid $(cat "$pidf"))"; return; fi
  setsid node "$S/$2" >>"$RUN/$1.log" 2>&1 < /dev/null &
  echo $! > "$pidf"
  log "$1 started (pid $!, log run/$1.log)"
}
wait_for() { # what url [curl args]
  local what=$1 url=$2; shift 2
  for _ in $(seq 1 120); do
    if curl -sf -o /dev/null "$@" "$url"; then return 0; fi
    sleep 0.5
  done
  echo "[stubs] $what did not answer at $url; see $RUN" >&2; exit 1
}
start_node parse parse.js
start_node stubserver stubserver.js
wait_for parse-server http://127.0.0.1:1337/parse/health
wait_for "stub server (http)" http://localhost/health
wait_for "stub server (https)" https://localhost/health --cacert "$T/ca.pem"

node seed.js
cat <<EOF
[stubs] ready: Parse http://127.0.0.1:1337/parse/ (appId voicemash), PostgreSQL 127.0.0.1:$PGPORT,
[stubs] stub server 127.0.0.1:80/443. Java: -Djdk.net.hosts.file=stubs/hosts
[stubs]   -Djavax.net.ssl.trustStore=stubs/run/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
[stubs] stop with: bash stubs/stop.sh
EOF
