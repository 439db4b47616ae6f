#!/usr/bin/env bash
# Starts/stops the stand-in for the app's remote servers (api.example, gist.example, api.gist.example,
# updates.example), which can't be had here: stubs/server/StubServer.java over TLS on 127.0.0.1:443.
#   stubs/server/start.sh        make the TLS stores if absent, start in the background, wait until it answers
#   stubs/server/start.sh stop   stop the server started here (pid in target/stub-tls/server.pid)
#   stubs/server/start.sh keys   only make the TLS stores
# Clients (e.g. app tests) need: -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub-tls/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -euo pipefail
cd "$(dirname "$0")/../.."            # repo root
DIR=target/stub-tls PASS=changeit PORT=${STUB_PORT:-443}
PID_FILE=$DIR/server.pid

running() { [[ -f $PID_FILE ]] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }

if [[ ${1:-start} == stop ]]; then
  if running; then
    pid=$(cat "$PID_FILE"); kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    echo "stub server $pid stopped"
  else
    echo "stub server not running"
  fi
  rm -f "$PID_FILE"; exit 0
fi

mkdir -p "$DIR"
if [[ ! -f $DIR/keystore.p12 || ! -f $DIR/truststore.p12 ]]; then
  rm -f "$DIR/keystore.p12" "$DIR/truststore.p12" "$DIR/stub.crt"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.example, O=stub" \
    -ext "SAN=dns:api.example,dns:gist.example,dns:api.gist.example,dns:updates.example,ip:127.0.0.1" \
    -keystore "$DIR/keystore.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS
  keytool -exportcert -rfc -alias stub -keystore "$DIR/keystore.p12" -storepass $PASS -file "$DIR/stub.crt"
  keytool -importcert -noprompt -alias stub -file "$DIR/stub.crt" \
    -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass $PASS
fi
[[ ${1:-start} == keys ]] && exit 0   # only the TLS stores (made before the test JVMs start)

if running; then echo "stub server already running (pid $(cat "$PID_FILE"))"; exit 0; fi
nohup java -Djavax.net.ssl.keyStore=$DIR/keystore.p12 -Djavax.net.ssl.keyStorePassword=$PASS \
  -Djavax.net.ssl.keyStoreType=PKCS12 stubs/server/StubServer.java "$PORT" > "$DIR/server.log" 2>&1 &
echo $! > "$PID_FILE"

# Wait until it answers a real route over TLS with the generated certificate.
for _ in $(seq 120); do
  if ! running; then echo "stub server failed to start:"; cat "$DIR/server.log"; rm -f "$PID_FILE"; exit 1; fi
  if curl -sf --cacert "$DIR/stub.crt" --resolve "updates.example:$PORT:127.0.0.1" \
       -o /dev/null "https://updates.example:$PORT/raw/VersionUpdate.json"; then
    echo "stub server running on 127.0.0.1:$PORT (pid $(cat "$PID_FILE"), log $DIR/server.log)"; exit 0
  fi
  sleep 0.5
done
echo "stub server did not answer within 60 s; see $DIR/server.log"; exit 1
