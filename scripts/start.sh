#!/bin/sh
# Starts the server stand-in and the broker, then runs the app from its real start (CalvenixApplication,
# MainActivity) under Robolectric: prints the text on screen and saves a screenshot (target/start.png).
set -e
cd "$(dirname "$0")/.."
stubs/run-services.sh start
trap 'stubs/run-services.sh stop' EXIT
sh scripts/test.sh -q -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
