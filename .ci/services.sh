#!/usr/bin/env bash
# Starts, on loopback only, the servers that the tests use:
# PostgreSQL (127.0.0.1:5432, database/user/password alrarix), Apache httpd with mod_dav
# (http://127.0.0.1:18080/, data in /tmp/alrarix-dav/data).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
pg_ctlcluster "$(pg_lsclusters -h | awk '{print $1; exit}')" main start 2>/dev/null || true
for i in $(seq 1 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='alrarix'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"CREATE USER alrarix PASSWORD 'alrarix'\" && createdb -O alrarix alrarix"
export DAV_ROOT=/tmp/alrarix-dav
mkdir -p "$DAV_ROOT/data" && chown -R www-data:www-data "$DAV_ROOT"
if ! curl -s -o /dev/null http://127.0.0.1:18080/; then
  apache2 -f "$here/webdav-httpd.conf" -k start
  for i in $(seq 1 20); do curl -s -o /dev/null http://127.0.0.1:18080/ && break; sleep 0.5; done
fi
