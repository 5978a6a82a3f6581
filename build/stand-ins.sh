#!/usr/bin/env bash
# Makes what the stand-ins (README) need, in target/: the native libraries that AnandaVpnService
# loads, in target/native (java.library.path of the tests and the launcher): Debian's libudns and
# OpenSSL under the names the service asks for, and the core stand-in built from stubs/core; and
# the sign-in stand-in's key store for localhost, which the tests and the launcher trust.
set -euo pipefail
java_home=$1 keystore=$2 storepass=$3
out=target/native
lib=/usr/lib/$(gcc -print-multiarch)
mkdir -p "$out"
ln -sf "$lib/libudns.so" "$out/libudns.so"
ln -sf "$lib/libcrypto.so.3" "$out/libcrypto.so.1.1.so"
ln -sf "$lib/libssl.so.3" "$out/libssl.so.1.1.so"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  stubs/core/controllerAPI.c -o "$out/libcontrollerAPI.so"

if [ ! -f "$keystore" ]; then
  "$java_home/bin/keytool" -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost \
    -ext san=dns:localhost -validity 3650 -storetype PKCS12 -keystore "$keystore" \
    -storepass "$storepass" -keypass "$storepass"
fi
