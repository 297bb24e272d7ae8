#!/usr/bin/env bash
# PostgreSQL for the JDBC tests: installs Debian's "postgresql" package, makes a throw-away cluster
# in a temp dir (as the OS user "postgres"), starts it on localhost:5432 and makes the login role and
# database welmevia (password welmevia). Safe to run again: a running server is reused.
#
#   postgresql.sh [start]   install, init (first time), start, create role/db; prints the spec
#   postgresql.sh stop      stop the server
#
# Settings (env): PG_DATA (default $TMPDIR/welmevia-pg/data), PG_PORT (5432),
#                 PG_USER / PG_PASSWORD / PG_DB (welmevia / welmevia / welmevia).
# Tests read the spec from -Dwelmevia.test.pg / env WELMEVIA_TEST_PG (default: the values above).
# Local socket in the data dir's parent (trust, admin role "postgres"); TCP from localhost with
# password (scram-sha-256), as the JDBC driver connects.
set -euo pipefail

PG_DATA=${PG_DATA:-${TMPDIR:-/tmp}/welmevia-pg/data}
PG_PORT=${PG_PORT:-5432}
PG_USER=${PG_USER:-welmevia}
PG_PASSWORD=${PG_PASSWORD:-welmevia}
PG_DB=${PG_DB:-welmevia}
PG_BASE=$(dirname "$PG_DATA")
PG_SOCK=$PG_BASE

sudo_() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }
# The server refuses to run as root: run its commands as the OS user "postgres" (made by the package).
as_pg() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
pg_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }

cmd=${1:-start}
case "$cmd" in
stop)
    as_pg "$(pg_bin)/pg_ctl" -D "$PG_DATA" -m fast stop
    exit 0 ;;
start) ;;
*) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac

if [ ! -x "$(pg_bin)/pg_ctl" ]; then
    sudo_ apt-get update
    sudo_ env DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
PG_BIN=$(pg_bin)

# The package's own cluster ("main") may hold the port: stop it, this script's cluster takes over.
if command -v pg_lsclusters >/dev/null; then
    pg_lsclusters -h 2>/dev/null | while read -r ver name port status _; do
        if [ "$port" = "$PG_PORT" ] && [ "$status" = online ]; then sudo_ pg_ctlcluster "$ver" "$name" stop; fi
    done
fi

sudo_ mkdir -p "$PG_BASE"
[ "$(id -u)" = 0 ] && chown postgres:postgres "$PG_BASE"

if [ ! -s "$PG_DATA/PG_VERSION" ]; then
    as_pg "$PG_BIN/initdb" -D "$PG_DATA" -U postgres -E UTF8 --locale=C.UTF-8 \
        --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi

if ! as_pg "$PG_BIN/pg_ctl" -D "$PG_DATA" status >/dev/null 2>&1; then
    as_pg "$PG_BIN/pg_ctl" -D "$PG_DATA" -l "$PG_BASE/server.log" -w -t 60 \
        -o "-p $PG_PORT -k $PG_SOCK -c listen_addresses=localhost" start >/dev/null
fi

psql_admin() {
    as_pg "$PG_BIN/psql" -h "$PG_SOCK" -p "$PG_PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -qtA "$@"
}

# Wait until the server takes connections, on its socket and on TCP.
for _ in $(seq 60); do
    if psql_admin -c 'SELECT 1' >/dev/null 2>&1 && as_pg "$PG_BIN/pg_isready" -q -h localhost -p "$PG_PORT"; then
        break
    fi
    sleep 1
done
as_pg "$PG_BIN/pg_isready" -q -h localhost -p "$PG_PORT" || { echo "PostgreSQL does not answer on localhost:$PG_PORT" >&2; exit 1; }

# Role and database, made once; the password is (re)set each run. psql variables keep the
# values out of the SQL text (:'x' quotes a literal, :"x" an identifier).
psql_admin -v u="$PG_USER" -v p="$PG_PASSWORD" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN CREATEDB', :'u')
 WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'u') \gexec
ALTER ROLE :"u" PASSWORD :'p';
SQL
psql_admin -v u="$PG_USER" -v d="$PG_DB" <<'SQL'
SELECT format('CREATE DATABASE %I OWNER %I', :'d', :'u')
 WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'d') \gexec
SQL

# The spec as the tests read it (-Dwelmevia.test.pg / WELMEVIA_TEST_PG).
echo "$PG_USER:$PG_PASSWORD@localhost:$PG_PORT/$PG_DB"
