#!/usr/bin/env bash
# Starts the stand-in server with the plug-in (README, "Start"). Builds the jars first when they
# are missing (the README's build, without the tests). Arguments go to the launcher: a server
# folder other than run/.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME
server=$(ls target/ShadowBasics-*-server.jar 2>/dev/null | head -n 1 || true)
if [ -z "$server" ] || [ ! -d target/lib ]; then
    mvn -B -q -DskipTests package
    server=$(ls target/ShadowBasics-*-server.jar | head -n 1)
fi
plugin=${server%-server.jar}.jar
# The SQLite driver in target/lib loads a native library; allowed, so Java 25 does not warn of it.
exec "$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED -cp "$plugin:$server:target/lib/*" standin.server.Launcher "$plugin" "$@"
