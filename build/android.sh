#!/bin/bash
# What Maven can't do for an Android app: unpack the AARs (classes onto the class path, res for aapt),
# fetch Capacitor's source from npm, and let Debian's aapt make the resource table and the libraries' R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf $T/aar $T/gen $T/assets
mkdir -p $T/aar $T/gen $T/classes $T/assets $T/test-classes/com/android/tools
RES=() PKGS=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  [ -d "$d/res" ] || continue
  # Three rewrites that Debian's aapt 1 needs to read the AARs' resources.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  RES+=(-S "$d/res")
  PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. $CAP/assets/native-bridge.js $T/assets/
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -S $CAP/res -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$PKGS" -J $T/gen -F $T/resources.ap_
# The app's R is src/main/java/studio/solrevik/companion/R.java; res/values/public.xml keeps its numbers.
rm -rf $T/gen/studio/solrevik/aster
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=studio.solrevik.companion
CONF
