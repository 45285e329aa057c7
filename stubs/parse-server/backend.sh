#!/bin/bash
# Starts/stops the stand-in for the app's hosted Parse backend: PostgreSQL on its own data folder,
# then parse-server (index.js). Usage: backend.sh start|stop|run COMMAND... (run: start, run the
# command, stop, exit with its code). Run as root (PostgreSQL runs as the postgres user).
# Env: PGDATA (/tmp/sidekick-pg), PG_PORT (54329), PARSE_PORT (1337).
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export PGDATA="${PGDATA:-/tmp/sidekick-pg}" PG_PORT="${PG_PORT:-54329}" PARSE_PORT="${PARSE_PORT:-1337}"
LOG=/tmp/sidekick-parse.log
PIDFILE=/tmp/sidekick-parse.pid
PGBIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)"
[ -x "$PGBIN/pg_ctl" ] || { echo "PostgreSQL not found under /usr/lib/postgresql (apt-get install postgresql)" >&2; exit 1; }

as_pg() { (cd / && if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi); }

node_running() {
	[ -f "$PIDFILE" ] && grep -qs index.js "/proc/$(cat "$PIDFILE")/cmdline"
}

start() {
	if [ ! -s "$PGDATA/PG_VERSION" ]; then
		mkdir -p "$PGDATA"
		[ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDATA"
		chmod 700 "$PGDATA"
		as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust >/dev/null
	fi
	if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
		as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w \
			-o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k /tmp" start >/dev/null
	fi
	local psql=("$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -d postgres -tAq)
	if [ "$("${psql[@]}" -c "SELECT 1 FROM pg_database WHERE datname = 'sidekick'")" != 1 ]; then
		"${psql[@]}" -c "CREATE DATABASE sidekick"
	fi

	if ! node_running; then
		[ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --no-audit --no-fund >/dev/null)
		(cd "$DIR" && exec nohup node index.js >"$LOG" 2>&1) &
		echo $! >"$PIDFILE"
	fi
	for _ in $(seq 60); do
		curl -sf "http://127.0.0.1:$PARSE_PORT/parse/health" >/dev/null && { echo "Parse backend up on port $PARSE_PORT"; return 0; }
		node_running || break
		sleep 1
	done
	echo "parse-server did not come up; end of $LOG:" >&2
	tail -30 "$LOG" >&2
	exit 1
}

stop() {
	if node_running; then
		local pid; pid="$(cat "$PIDFILE")"
		kill "$pid"
		for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
	fi
	rm -f "$PIDFILE"
	if [ -s "$PGDATA/PG_VERSION" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
		as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null
	fi
	echo "Parse backend stopped"
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	run) shift; start; rc=0; "$@" || rc=$?; stop; exit $rc ;;
	*) echo "usage: $0 start|stop|run COMMAND..." >&2; exit 2 ;;
esac
