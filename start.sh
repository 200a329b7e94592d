#!/usr/bin/env bash
# Starts the app in Robolectric with the update server's stand-in (stubs/update) serving on loopback.
set -euo pipefail
cd "$(dirname "$0")"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/update > /dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -q -B test -Dtest=Start -Dguide.update=http://127.0.0.1:8765/update.json
