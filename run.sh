#!/usr/bin/env bash
# Starts the app in Robolectric (the device here) with the stand-in servers, as README "Start the app" says:
#   bash run.sh [steps.txt]
# Prints the screen's texts after the start, after each `dump` step and at the end, and saves target/start/screen.png.
# Steps, one a line (README "Start the app"): tap <text> [#n] | tapat <x> <y> | type <field label or index> <text> | enter
#   | code <field label> <address> | pick <file> [<file>…] | swipe up|down|left|right | back | restart | wait <ms> | shot <file.png> | dump
# The device answers pickers, permission requests and settings screens, runs started services, fires due alarms,
# and prints toasts, the installer hand-off and what else it did in the transcript.
# The launcher is src/test/kotlin/com/mz/game/start/AppStart.kt, run through surefire, so the device settings the pom
# gives the tests (the stand-in's test CA as the JVM trust store: -Djavax.net.ssl.trustStore=stubs/server/test-ca.p12,
# trustStoreType PKCS12, password standin) apply to the start too.
set -euo pipefail
cd "$(dirname "$0")"
steps=""
if [ $# -ge 1 ]; then steps="$(realpath "$1")"; fi
out="$PWD/target/start"
rm -rf "$out" && mkdir -p "$out"
if ! mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.steps="$steps" ${START_OPTS:-} -Dstart.out="$out" > "$out/build.log" 2>&1; then
  [ -f "$out/transcript.txt" ] && cat "$out/transcript.txt"
  echo "--- the start failed; last lines of $out/build.log:"; tail -40 "$out/build.log"; exit 1
fi
cat "$out/transcript.txt"
