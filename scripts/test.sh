#!/bin/sh
# Builds the app and runs its tests under Robolectric (Android SDK 35 needs a JDK of 21 or later).
set -e
cd "$(dirname "$0")/.."
for jdk in $(ls -d /usr/lib/jvm/*/ | sort -rV); do
  major=$(sed -n 's/^JAVA_VERSION="\([0-9]*\).*/\1/p' "$jdk/release" 2>/dev/null)
  if [ -n "$major" ] && [ "$major" -ge 21 ]; then export JAVA_HOME="${jdk%/}"; break; fi
done
[ -n "$JAVA_HOME" ] || { echo "no JDK 21 or later under /usr/lib/jvm" >&2; exit 1; }
exec mvn -B test "$@"
