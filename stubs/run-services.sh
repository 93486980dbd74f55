#!/usr/bin/env bash
# Starts or stops the stand-ins for the app's own server (stubs/server, Java 17+) and its MQTT
# broker (Debian's mosquitto), both on loopback, in the background.
#   stubs/run-services.sh start|stop|status
# Settings: CALVENIX_STUB_PORT (server, 8787), CALVENIX_MQTT_PORT (broker, 1883).
# The app's settings then are -Dcalvenix.api.url=http://127.0.0.1:8787 and
# -Dcalvenix.storage.url=http://127.0.0.1:8787 (see README, "Server stand-in").
set -euo pipefail
cd "$(dirname "$0")"
STUBS=$PWD
RUN=$STUBS/server/target/run
HTTP_PORT=${CALVENIX_STUB_PORT:-8787}
MQTT_PORT=${CALVENIX_MQTT_PORT:-1883}
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

running() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

wait_for() {
  for _ in $(seq 1 100); do answers "$2" && return 0; sleep 0.2; done
  echo "$1 did not answer on 127.0.0.1:$2 (log: $RUN/$1.log)" >&2; return 1
}

start() {
  mkdir -p "$RUN"
  if ! running mosquitto; then
    sed "s/^listener 1883 /listener $MQTT_PORT /" "$STUBS/mosquitto.conf" > "$RUN/mosquitto.conf"
    mosquitto -c "$RUN/mosquitto.conf" > "$RUN/mosquitto.log" 2>&1 &
    echo $! > "$RUN/mosquitto.pid"
  fi
  wait_for mosquitto "$MQTT_PORT"
  # Build when the classes are missing or older than a source file.
  if [ ! -d server/target/dependency ] || [ -n "$(find server/src server/pom.xml -newer server/target/classes 2>/dev/null | head -1)" ]; then
    mvn -B -q -Dstyle.color=never -f server/pom.xml compile dependency:copy-dependencies -DincludeScope=runtime
    touch server/target/classes
  fi
  if ! running server; then
    CALVENIX_STUB_HOST=127.0.0.1 CALVENIX_STUB_PORT=$HTTP_PORT CALVENIX_MQTT_URL=tcp://127.0.0.1:$MQTT_PORT \
      "$JAVA" -cp "server/target/classes:server/target/dependency/*" com.calvenix.stubs.server.StubServer > "$RUN/server.log" 2>&1 &
    echo $! > "$RUN/server.pid"
  fi
  wait_for server "$HTTP_PORT"
  echo "server stand-in: http://127.0.0.1:$HTTP_PORT  broker: tcp://127.0.0.1:$MQTT_PORT"
}

stop() {
  for s in server mosquitto; do
    if running "$s"; then kill "$(cat "$RUN/$s.pid")"; fi
    rm -f "$RUN/$s.pid"
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) for s in server mosquitto; do running "$s" && echo "$s: running" || echo "$s: stopped"; done ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
