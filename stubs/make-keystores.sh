#!/usr/bin/env bash
# Makes the stand-in's keystores (password "changeit"): the admin service's, two DVAs' sharing the
# DNS name dva.example.test, and an expired one.
set -e
cd "$(dirname "$0")"
keystore() { # name, subject alternative names, extra keytool options
    rm -f "$1.p12"
    keytool -genkeypair -keystore "$1.p12" -storetype PKCS12 -storepass changeit -alias "$1" \
        -keyalg RSA -keysize 2048 -dname "CN=$1" -ext "SAN=$2" "${@:3}"
}
keystore admin dns:localhost,ip:127.0.0.1 -validity 3650
keystore dva1 ip:127.0.0.1,dns:dva.example.test,dns:dva1.example.test -validity 3650
keystore dva2 ip:127.0.0.2,dns:dva.example.test,dns:dva2.example.test -validity 3650
keystore expired dns:localhost,ip:127.0.0.1 -startdate 2020/01/01 -validity 1
