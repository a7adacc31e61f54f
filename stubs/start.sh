#!/usr/bin/env bash
# The start: builds if needed, starts the API stand-in (stubs/server), launches the app's launcher
# activity under Robolectric through stubs/server/com/cyvivia/stub/AppStart.java, prints the text
# the screen shows, and stops the server.
set -eu
cd "$(dirname "$0")/.."
mvn -q -B test-compile surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
