#!/usr/bin/env bash
# Lays out the launcher's bundle in DIR (two levels deep, e.g. /tmp/cbt) and, with --start,
# starts the launcher there (under xvfb-run when there is no display).
#   ./bundle.sh /tmp/cbt [--start]
set -euo pipefail
cd "$(dirname "$0")"
DIR=${1:?usage: ./bundle.sh /X/Y [--start]}
TOMCAT=9.0.98
mvn -B -q --no-transfer-progress package -DskipTests
mvn -B -q --no-transfer-progress dependency:copy -Dartifact=org.apache.tomcat:tomcat:$TOMCAT:tar.gz -DoutputDirectory=target
mvn -B -q --no-transfer-progress dependency:copy -Dartifact=org.mariadb.jdbc:mariadb-java-client:3.5.1 -DoutputDirectory=target/launcher-lib

mkdir -p "$DIR/launcher" "$DIR/t" "$DIR/mysql/bin"
if [ ! -x "$DIR/t/bin/catalina.sh" ]; then
    tar -xzf target/tomcat-$TOMCAT.tar.gz -C "$DIR/t" --strip-components=1
    rm -rf "$DIR"/t/webapps/*
fi
# online.config is the launcher's own, written on its first run
mkdir -p "$DIR/t/webapps/ROOT"
cp -r target/cbt/. "$DIR/t/webapps/ROOT/"
[ -f "$DIR/config.properties" ] && cp "$DIR/config.properties" "$DIR/t/webapps/ROOT/WEB-INF/conf/online.config" || rm -f "$DIR/t/webapps/ROOT/WEB-INF/conf/online.config"
cp target/launcher-lib/mariadb-java-client-3.5.1.jar "$DIR/launcher/"
printf 'Main-Class: gui.GUIViewBase\nClass-Path: mariadb-java-client-3.5.1.jar\n' > target/launcher.mf
jar --create --file "$DIR/launcher/launcher.jar" --manifest target/launcher.mf -C target/classes gui -C target/classes unnamed
cp src/main/bundle/config.default "$DIR/"
cp stubs/mysql/bin/mysqld "$DIR/mysql/bin/"

if [ "${2:-}" = "--start" ]; then
    cd "$DIR"
    if [ -z "${DISPLAY:-}" ]; then
        exec xvfb-run -a java -jar launcher/launcher.jar
    fi
    exec java -jar launcher/launcher.jar
fi
