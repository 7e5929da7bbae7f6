#!/usr/bin/env bash
# Stand-in for the cosmic ray detector's counter card (a device): socat makes a pseudo-terminal at
# the path given (default /tmp/ttyDAQ); the card writes a data line every few seconds in the
# layout of Listener.VALID_PATTERN_STRING and prints each command it receives to standard error.
# Usage: bash stubs/detector.sh [path]
if [ "$1" != --card ]; then
	exec socat PTY,link="${1:-/tmp/ttyDAQ}",raw,echo=0 EXEC:"bash $0 --card"
fi
# The card itself: its standard input and output are the pseudo-terminal.
while sleep $((RANDOM % 5 + 1)); do
	# The second field's first hex digit is random, so about half of the lines are hits.
	printf '%08X %02X %02X %02X %02X %02X %02X %02X %02X %08X %s %s A %02d %X %+05d\r\n' \
		$(((RANDOM << 15) | RANDOM)) $((RANDOM % 256)) $((RANDOM % 256)) $((RANDOM % 256)) \
		$((RANDOM % 256)) $((RANDOM % 256)) $((RANDOM % 256)) $((RANDOM % 256)) $((RANDOM % 256)) \
		$(((RANDOM << 15) | RANDOM)) "$(date -u +%H%M%S.%3N)" "$(date -u +%d%m%y)" \
		$((RANDOM % 13)) $((RANDOM % 16)) $((RANDOM % 100 - 50)) || exit
done &
while IFS= read -r -d $'\r' command; do
	echo "detector received: $command" >&2
done
