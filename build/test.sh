#!/bin/bash
# Builds the app and runs its tests, with the stand-in server (stubs/server) running on this machine for them.
# Usage: bash build/test.sh [extra Maven arguments]
set -euo pipefail
cd "$(dirname "$0")/.."
data=target/stub-data
mkdir -p "$data"
bash stubs/server/run.sh "$data" > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; pkill -P $server 2>/dev/null || true' EXIT
for _ in $(seq 120); do grep -q ready target/stub-server.log 2>/dev/null && break; sleep 1; done
grep -q ready target/stub-server.log || { cat target/stub-server.log; exit 1; }
mvn -B test "$@"
