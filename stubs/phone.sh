#!/bin/sh
# Stand-in for the phone: builds the project, then runs the app in Robolectric from its launcher with the
# stand-ins (stubs.phone.Phone). Commands on standard input, one a line; the screen is printed after each.
# JVM options go first, e.g.: stubs/phone.sh -Dsolemwf.wifi.address=127.0.0.1 < commands.txt
# PHONE_BUILD=0 skips the build.
set -e
cd "$(dirname "$0")/.."
[ "${PHONE_BUILD:-1}" = 0 ] || mvn -B -q test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -cp "target/test-classes:$(cat target/cp.txt)" "$@" stubs.phone.Phone
