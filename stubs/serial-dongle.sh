#!/bin/sh
# STAND-IN for a DV Dongle on a serial line: stubs/DVDongleStandIn.java's serial role on a
# pseudo-terminal linked at /dev/ttyUSB4 (or $1), the path the AmbeIO programs open. Started in the
# background; a new dongle takes the line each time a program has closed it; the dongle's log goes
# to $TMPDIR/serial-dongle.log. Stop it with "pkill -f serial-dongle.sh".
dir=$(cd "$(dirname "$0")" && pwd)
link=${1:-/dev/ttyUSB4}
(
	while true; do
		socat PTY,link="$link",raw,echo=0,wait-slave EXEC:"java $dir/DVDongleStandIn.java serial"
	done
) >/dev/null 2>>"${TMPDIR:-/tmp}/serial-dongle.log" &
i=0
until [ -e "$link" ]; do
	i=$((i+1)); [ $i -gt 100 ] && { echo "no $link" >&2; exit 1; }
	sleep 0.1
done
