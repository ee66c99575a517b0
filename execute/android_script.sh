#!/bin/sh
# android_script.sh <waitTime> <host> <port>: starts Appium for Android on host:port under /wd/hub.
# waitTime is AndroidServer's; Appium takes no such setting.
# Appium logs to execute/appium-<port>.log, and its PID goes to execute/appium-<port>.pid for
# AndroidServer.stopServer; the script prints host:port when the server listens, or the log if it fails.
log="$(dirname "$0")/appium-$3.log"
appium --address "$2" --port "$3" --base-path /wd/hub --log-no-colors > "$log" 2>&1 &
echo $! > "$(dirname "$0")/appium-$3.pid"
while kill -0 $! 2>/dev/null && ! grep -q "listener started" "$log"; do sleep 1; done
if kill -0 $! 2>/dev/null; then echo "Appium listening on $2:$3"; else cat "$log"; fi
