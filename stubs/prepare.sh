#!/bin/bash
# Files the stand-ins need, made fresh under target/stubs: the stand-in server's certificate for every
# host name the app calls, a trust store holding it (surefire's argLine), and the update APKs.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/stubs
mkdir -p $T/apk
if [ ! -f $T/truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=portal.example -keyout $T/key.pem -out $T/cert.pem \
    -addext subjectAltName=DNS:portal.example,DNS:status-portal.example,DNS:updates.example,DNS:cloudflare-dns.com,DNS:dns.google 2>/dev/null
  keytool -importcert -noprompt -alias stand-in -file $T/cert.pem -keystore $T/truststore.p12 -storetype PKCS12 -storepass stand-in >/dev/null
fi
# The offered update (3482417) and a build equal to the installed one (3482416).
for v in 3482416:0.7.2 3482417:0.7.3; do
  sed -e "s/VERSION_CODE/${v%%:*}/" -e "s/VERSION_NAME/${v#*:}/" stubs/update-apk/AndroidManifest.xml > $T/AndroidManifest.xml
  aapt package -f -M $T/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $T/apk/aster-${v%%:*}.apk
done
