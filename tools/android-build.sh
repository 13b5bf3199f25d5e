#!/bin/bash
# Android build steps Maven has no plugin for: unpacks the AARs (classes into target/classes,
# resources for aapt), makes R with Debian's aapt, rewrites org.json's sources to libs.org.json,
# and tells Robolectric where the manifest and the compiled resources are.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/json/libs/org/json $T/aar-unpacked

res_dirs=(-S src/main/res)
[ -d stubs/res ] && res_dirs+=(-S stubs/res)
packages=com.caldroid
for aar in $T/aar/*.aar; do
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d $T/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.ap_

for f in $T/json-sources/org/json/*.java; do
  sed -e 's/^package org\.json;/package libs.org.json;/' -e 's/^import org\.json\./import libs.org.json./' \
    "$f" > $T/generated-sources/json/libs/org/json/$(basename "$f")
done

mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS

# The fleet server's stand-in (stubs/server) answers on this machine: a key pair for its host names,
# a trust store holding its certificate, and a hosts file pointing those names here; surefire's
# argLine hands all three to the test JVM.
hosts="mobile.fleetcloud.example mobile.altserver.example debug.server.example cam.fleetcloud.example"
if [ ! -f $T/server.p12 ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias fleet -keyalg RSA -keysize 2048 -validity 3650 -dname CN=fleet-stand-in \
    -ext "SAN=${san%,}" -storetype PKCS12 -keystore $T/server.p12 -storepass changeit
  keytool -exportcert -alias fleet -keystore $T/server.p12 -storepass changeit -file $T/server.cer
  rm -f $T/truststore.p12
  keytool -importcert -noprompt -alias fleet -file $T/server.cer -storetype PKCS12 \
    -keystore $T/truststore.p12 -storepass changeit
fi
echo "${FLEET_ADDRESS:-127.0.0.1} $hosts" > $T/hosts
