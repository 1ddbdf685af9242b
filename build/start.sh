#!/bin/bash
# Starts the stand-in server and the app under Robolectric, and prints the screen the app reaches.
cd "$(dirname "$0")/.."
bash build/test.sh -q -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
