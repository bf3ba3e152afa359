#!/usr/bin/env bash
# Build steps that Maven has no plugin for, run at generate-sources:
# unpack the AARs' classes, make R with aapt, and build the engine's stand-in native library.
set -euo pipefail
cd "$(dirname "$0")"
t=target
for aar in "$t"/aars/*.aar; do
  unzip -p "$aar" classes.jar > "$t/aar-classes.jar"
  unzip -qo "$t/aar-classes.jar" -d "$t/classes"
done
mkdir -p "$t/generated-sources/r" "$t/native"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages io.welnerix \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
gcc -shared -fPIC -o "$t/native/libpython3.5m.so" stubs/python3.5m.c
# The update server stand-in's certificate, and a trust store that holds it for the app's side.
if [ ! -f "$t/stubs/trust.p12" ]; then
  mkdir -p "$t/stubs"
  keytool -genkeypair -alias cdn -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cdn.update.example \
    -ext san=dns:cdn.update.example -storetype PKCS12 -keystore "$t/stubs/server.p12" -storepass changeit
  keytool -exportcert -alias cdn -keystore "$t/stubs/server.p12" -storepass changeit -file "$t/stubs/cdn.cer"
  keytool -importcert -noprompt -alias cdn -file "$t/stubs/cdn.cer" -storetype PKCS12 \
    -keystore "$t/stubs/trust.p12" -storepass changeit
fi
