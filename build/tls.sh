#!/bin/sh
# Makes the stand-in servers' self-signed TLS key target/stubs-tls/server.p12 (SAN: the hosts in
# stubs/hosts) and the trust store target/stubs-tls/trust.p12 holding its certificate.
# Password "changeit"; the trust store's certificate is stored unencrypted, so it loads without one.
# Does nothing if both files exist.
set -e
cd "$(dirname "$0")/.."
d=target/stubs-tls
[ -f $d/server.p12 ] && [ -f $d/trust.p12 ] && exit 0
mkdir -p $d
rm -f $d/server.p12 $d/trust.p12 $d/server.crt
keytool -genkeypair -keystore $d/server.p12 -storetype PKCS12 -storepass changeit -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=robotcontrol.example \
    -ext SAN=dns:news.example,dns:build-service.example,dns:robotcontrol.example
keytool -exportcert -keystore $d/server.p12 -storepass changeit -alias standin -file $d/server.crt
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
    -importcert -noprompt -keystore $d/trust.p12 -storetype PKCS12 -storepass changeit \
    -alias standin -file $d/server.crt
