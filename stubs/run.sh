#!/usr/bin/env bash
# Stand-in run: builds if needed, starts the web stand-in (for ip-api and Aladhan) on 127.0.0.1, points the
# two address settings of run/plugins/PrayTime/config.yml at it, then starts the host stand-in (for the Paper
# server) with the plug-in in the folder run/, reading typed lines from standard input.
set -eu
cd "$(dirname "$0")/.."
port="${WEB_PORT:-8765}"
host=stubs/target/host-standin-1.0-all.jar
[ -f "$host" ] || mvn -q -B -f stubs/pom.xml install
[ -f target/PrayTime-1.0.0.jar ] || mvn -q -B package -DskipTests
java -cp "$host" standin.WebStandIn "$port" &
trap 'kill $!' EXIT
mkdir -p run/plugins/PrayTime
config=run/plugins/PrayTime/config.yml
[ -f "$config" ] || cp src/main/resources/config.yml "$config"
sed -i -e "s#^ip_api_url:.*#ip_api_url: \"http://127.0.0.1:$port/line/\"#" \
       -e "s#^prayer_api_url:.*#prayer_api_url: \"http://127.0.0.1:$port/v1/timingsByCity\"#" "$config"
cd run
java -jar "../$host" ../target/PrayTime-1.0.0.jar
