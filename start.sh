#!/usr/bin/env bash
# Starts the app in its host: the weather stand-in runs standalone on a local port, then the
# host (Robolectric) places the widget, prints it, taps it and prints the screen that opens.
set -euo pipefail
cd "$(dirname "$0")"
port=${STANDIN_PORT:-8099}
mvn -q -B test-compile
java -cp target/classes standin.WeatherStandIn "$port" &
standin=$!
trap 'kill $standin' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstandin.port="$port" -DtrimStackTrace=false
