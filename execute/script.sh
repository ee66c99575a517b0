#!/bin/sh
# script.sh <host> <port>: starts Appium for iOS on host:port under /wd/hub, with XCUITest as the
# automationName of sessions that give none.
# Appium logs to execute/appium-<port>.log, and its PID goes to execute/appium-<port>.pid for
# IOSServer.stopServer; the script prints host:port when the server listens, or the log if it fails.
log="$(dirname "$0")/appium-$2.log"
appium --address "$1" --port "$2" --base-path /wd/hub --log-no-colors \
	--default-capabilities '{"appium:automationName": "XCUITest"}' > "$log" 2>&1 &
echo $! > "$(dirname "$0")/appium-$2.pid"
while kill -0 $! 2>/dev/null && ! grep -q "listener started" "$log"; do sleep 1; done
if kill -0 $! 2>/dev/null; then echo "Appium listening on $1:$2"; else cat "$log"; fi
