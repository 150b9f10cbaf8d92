#!/bin/sh
# Stand-in host start: builds the plug-in with its stand-ins and starts the stand-in host (stubs/.../StandInHost),
# which reads page commands on standard input. JVM options such as -Dim.data=DIR or -Dim.version=8.1.0 may be given.
cd "$(dirname "$0")/.." || exit 1
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2 || exit 1
PATH="$PWD/stubs/bin:$PATH" exec java -cp "target/classes:$(cat target/classpath.txt)" "$@" \
  com.valbevan.fusionreactor.standin.StandInHost
