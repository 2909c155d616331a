#!/usr/bin/env bash
# Stand-in for a serial device and its cable: links two raw pseudo-terminals at the two paths given,
# so that what is written to one is read from the other. Runs until it is stopped.
# Usage: bash stubs/serial-pair.sh PATH_A PATH_B
exec socat "pty,raw,echo=0,link=$1" "pty,raw,echo=0,link=$2"
