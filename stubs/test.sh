#!/usr/bin/env bash
# Builds and runs the tests: starts pcscd (the PC/SC daemon that serves vpcd's virtual readers)
# if it isn't running, then Maven under a virtual X display.
set -euo pipefail
cd "$(dirname "$0")/.."
pgrep -x -r R,S,D pcscd >/dev/null || { pcscd; sleep 2; }
xvfb-run -a mvn -B test "$@"
