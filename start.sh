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
exec "$JAVA_HOME/bin/java" -cp "$plugin:$server:target/lib/*" standin.server.Launcher "$plugin" "$@"
