#!/bin/sh
# Starts the stand-ins that the FenneTia client needs on this machine, then one of its programs:
#   stubs/run.sh fennetia.SplashScreen        (likewise Login_New1, Start_Session, VideoPlayerSwingWidget URL..., MyWidgetExample)
# Stand-ins: stubs/bin/cmd.exe (gateway lookup) on PATH, stubs/server/FenneTiaStandIn.java (router and backend),
# stubs/hosts (the client's host names on loopback), stubs/asound.conf (ALSA null device where there is no sound card).
# The working folder is the project folder: cfg.txt, SF/ and video_cache/ live there.
set -e
cd "$(dirname "$0")/.."
[ -d target/lib ] && [ -d target/classes ] || mvn -q -DskipTests package
KS=target/standin.p12
[ -f $KS ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:updates.example,dns:assets.example,dns:backend.example,ip:127.0.0.1 \
  -storetype PKCS12 -keystore $KS -storepass changeit -keypass changeit >/dev/null 2>&1
java -cp "target/lib/*" stubs/server/FenneTiaStandIn.java $KS > target/standin.log 2>&1 &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null' EXIT INT TERM
sleep 3
PATH="$PWD/stubs/bin:$PATH"
[ -e /dev/snd ] || export ALSA_CONFIG_PATH="$PWD/stubs/asound.conf"
echo "stand-in log: target/standin.log"
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=$KS -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/classes:target/lib/*" "$@"
