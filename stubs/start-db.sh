#!/usr/bin/env bash
# Stand-in for the card system's Informix server: starts the local PostgreSQL cluster (installing
# Debian's postgresql when it is missing), makes role root with the password that the README's run
# passes as db.password, and loads stubs/cards.sql into a fresh database "cards".
set -euo pipefail
here=$(dirname "$(readlink -f "$0")")
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
if [ -z "$(pg_lsclusters -h)" ]; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
pg_lsclusters -h | while read -r version name port status rest; do
	[ "$status" = online ] && continue
	# A socket lock left by a server that no longer runs (a machine restored from a snapshot) stops the start
	# when its pid now belongs to another process of user postgres.
	lock=/var/run/postgresql/.s.PGSQL.$port.lock
	if [ -f "$lock" ] && [ "$(ps -o comm= -p "$(head -1 "$lock")" || true)" != postgres ]; then
		rm -f "$lock"
	fi
	pg_ctlcluster "$version" "$name" start
done
as_postgres() { su postgres -c "$*"; }
as_postgres "psql -q -v ON_ERROR_STOP=1" <<'SQL'
select 'create role root login superuser password ''DB_PASSWORD'''
	where not exists (select 1 from pg_roles where rolname = 'root') \gexec
drop database if exists cards with (force);
create database cards owner root;
SQL
PGPASSWORD=DB_PASSWORD psql -q -h localhost -U root -d cards -v ON_ERROR_STOP=1 -f "$here/cards.sql"
