#!/usr/bin/env bash
# Starts the game's server stand-in on 127.0.0.1 and the game in MicroEmulator, in a window (under
# Xvfb where there is no screen). The emulator's JVM sends the game's HTTP requests to the
# stand-in through its proxy settings. Builds the jar first when it is missing.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${JHXQ_SERVER_PORT:-8765}
[ -f target/jhxq.jar ] || mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emu.classpath
java stubs/server/GameServer.java "$PORT" target/served &
SERVER=$!
trap 'kill $SERVER' EXIT
EMU=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/emu.classpath)"
    org.microemu.app.Main --appclasspath target/jhxq.jar iApp)
if [ -z "${DISPLAY:-}" ]; then
    xvfb-run -a -s "-screen 0 800x600x24" "${EMU[@]}"
else
    "${EMU[@]}"
fi
