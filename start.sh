#!/usr/bin/env bash
# Starts the app: the station server stand-in from stubs/, then the app under Robolectric through
# its real Common and MainActivity; prints what each of the five tabs shows and saves target/tab-N.png.
cd "$(dirname "$0")" && exec mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
