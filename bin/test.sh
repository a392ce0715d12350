#!/usr/bin/env bash
# Runs the tests against the real MariaDB and Redis and the stand-ins in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/services.sh
mvn -B test "$@"
