#!/usr/bin/env bash
# Fixed https/wss hosts that the code names, reached on this machine without a code change:
# writes <out>/hosts (for -Djdk.net.hosts.file: the i-th name on <net>.<i>, its own loopback
# address, so that each stand-in can hold port 443 of its own) and <out>/stub.p12 (EC key +
# self-signed certificate for every name, password changeit): the stand-ins' key store and the
# test JVM's trust store.   Usage: tools/test-tls.sh <outDir> "<name> <name> ..." <net> [<java.home>]
set -euo pipefail
OUT=${1:?out dir}; NAMES=${2:?host names}; NET=${3:?net, e.g. 127.0.1}; KEYTOOL=${4:+$4/bin/}keytool
mkdir -p "$OUT"
rm -f "$OUT/stub.p12"   # keytool refuses to overwrite an existing alias
i=0
{ echo "127.0.0.1 localhost"; for n in $NAMES; do i=$((i + 1)); echo "$NET.$i $n"; done; } > "$OUT/hosts"
san=$(for n in $NAMES; do printf 'dns:%s,' "$n"; done)
"$KEYTOOL" -genkeypair -keystore "$OUT/stub.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=test-stub -ext "SAN=${san%,}" 2>/dev/null
