#!/usr/bin/env bash
# Stand-in for the account server's certificate (see AccountServer.java): remakes, with the JDK's keytool,
# server.p12 (the stand-in's RSA key and a self-signed certificate for the app's host names
# auth.app.example, sync.app.example, test.app.example) and truststore.p12 (that certificate alone),
# which the test JVM trusts through -Djavax.net.ssl.trustStore (pom.xml, surefire argLine).
# Run once; the two files are committed. Password: AccountServer.STORE_PASSWORD.
set -euo pipefail
cd "$(dirname "$0")"
pass=accountserver
rm -f server.p12 truststore.p12 server.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 -startdate 2020/01/01 \
  -dname "CN=auth.app.example, OU=account server stand-in" \
  -ext "SAN=dns:auth.app.example,dns:sync.app.example,dns:test.app.example" -ext "EKU=serverAuth" \
  -keystore server.p12 -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias server -keystore server.p12 -storepass "$pass" -rfc -file server.crt
keytool -importcert -noprompt -alias accountserver -file server.crt \
  -keystore truststore.p12 -storetype PKCS12 -storepass "$pass"
rm -f server.crt
