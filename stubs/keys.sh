#!/usr/bin/env bash
# Stand-in TLS identity for the API stand-in: a key pair for cyvivia.com (SAN dns:cyvivia.com),
# made on each machine by keytool, and a trust store holding its certificate. Usage: keys.sh DIR
set -eu
dir=$1; key=$dir/stub-key.p12; trust=$dir/stub-trust.p12
[ -f "$key" ] && [ -f "$trust" ] && exit 0
rm -f "$key" "$trust" "$dir/stub.cer"
keytool -genkeypair -alias cyvivia -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cyvivia.com \
  -ext SAN=dns:cyvivia.com -storetype PKCS12 -keystore "$key" -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias cyvivia -keystore "$key" -storepass changeit -file "$dir/stub.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias cyvivia -file "$dir/stub.cer" -storetype PKCS12 -keystore "$trust" -storepass changeit >/dev/null 2>&1
