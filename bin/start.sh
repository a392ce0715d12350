#!/usr/bin/env bash
# Starts the service on port 8080 (context path /api) with all it needs.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/services.sh
mvn -q -B package -DskipTests
exec java --add-opens java.base/java.lang=ALL-UNNAMED -Djdk.net.hosts.file=target/stubs/hosts -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -jar target/portal-1.0.0.jar "$@"
