#!/usr/bin/env bash
# Starts the game in MicroEmulator, in a window (under Xvfb where there is no screen). Builds the
# jar first when it is missing.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/jhxq.jar ] || mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emu.classpath
EMU=(java -cp "$(cat target/emu.classpath)" org.microemu.app.Main --appclasspath target/jhxq.jar iApp)
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 800x600x24" "${EMU[@]}"
fi
exec "${EMU[@]}"
