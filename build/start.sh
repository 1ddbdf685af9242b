#!/bin/bash
# Starts the stand-in server and the app under Robolectric, and prints the screen the app reaches.
set -o pipefail
cd "$(dirname "$0")/.."
bash build/test.sh -q -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 | grep -E '^Screen reached|ERROR'
