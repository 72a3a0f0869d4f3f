#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate on this machine, for localhost and the
# release host's name, and a trust store holding it for the JVM that runs the app:
#   bash stubs/make-certificate.sh DIR
# writes DIR/certificate.pem, DIR/key.pem and DIR/truststore.p12 (password changeit) once.
set -euo pipefail
dir=$1
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
    -addext "subjectAltName=DNS:localhost,DNS:raw.githubusercontent.com,IP:127.0.0.1" \
    -keyout "$dir/key.pem" -out "$dir/certificate.pem" 2>/dev/null
keytool -importcert -noprompt -alias stand-in -file "$dir/certificate.pem" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
