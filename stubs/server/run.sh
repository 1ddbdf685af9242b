#!/usr/bin/env bash
# Stand-in of the app's company server (local runs and tests only): builds and starts it.
#   bash stubs/server/run.sh DATA_DIR [PORT]
# PORT: second argument, else $STUB_PORT, else 443. Env: STUB_CONSUMER_KEY (default STUB_CONSUMER_KEY),
# STUB_SIGNATURE_SALT, STUB_API_BASE, STUB_ACCOUNTS (see src/StubServer.java).
# Writes into DATA_DIR (if missing): server.p12 (self-signed key, password below), server.crt (PEM),
# truststore.p12 (PKCS12, password below) and hosts (for -Djdk.net.hosts.file); build/ holds the classes.
# The JVM that runs the app gets: -Djdk.net.hosts.file=DATA_DIR/hosts -Djavax.net.ssl.trustStore=DATA_DIR/truststore.p12
#   (optional: -Djavax.net.ssl.trustStorePassword=changeit)
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA_DIR="${1:?usage: run.sh DATA_DIR [PORT]}"
PORT="${2:-${STUB_PORT:-443}}"
STORE_PASS=changeit
HOSTS="secure.fieldreports.example secure.inspecta.example secure.app-backend.example dev.partner.example"
mkdir -p "$DATA_DIR/build"
DATA_DIR="$(cd "$DATA_DIR" && pwd)"

if [ ! -f "$DATA_DIR/server.p12" ]; then
  SAN="$(for h in $HOSTS localhost; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$DATA_DIR/server.p12" -storepass "$STORE_PASS" -keypass "$STORE_PASS" \
    -dname "CN=secure.inspecta.example" -ext "SAN=$SAN" >/dev/null 2>&1
  rm -f "$DATA_DIR/server.crt" "$DATA_DIR/truststore.p12"
fi
if [ ! -f "$DATA_DIR/truststore.p12" ]; then
  keytool -exportcert -rfc -alias stub -keystore "$DATA_DIR/server.p12" -storepass "$STORE_PASS" \
    -file "$DATA_DIR/server.crt" >/dev/null 2>&1
  # Certificate unencrypted and no MAC: the JVM reads it with or without -Djavax.net.ssl.trustStorePassword.
  keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
    -importcert -noprompt -alias stub -file "$DATA_DIR/server.crt" -storetype PKCS12 \
    -keystore "$DATA_DIR/truststore.p12" -storepass "$STORE_PASS" >/dev/null 2>&1
fi
echo "127.0.0.1 $HOSTS" > "$DATA_DIR/hosts"

if [ ! -f "$DATA_DIR/build/StubServer.class" ] || [ -n "$(find "$HERE/src" -newer "$DATA_DIR/build/StubServer.class" -name '*.java')" ]; then
  javac -nowarn -d "$DATA_DIR/build" "$HERE"/src/*.java
fi
exec java -cp "$DATA_DIR/build" StubServer "$DATA_DIR" "$HERE" "$PORT" "$STORE_PASS"
