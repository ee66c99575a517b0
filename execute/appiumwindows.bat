@echo off
rem appiumwindows.bat "<genymotionDevice>" <host> <port>: starts the Genymotion device, then
rem Appium on host:port under /wd/hub.
call "%~dp0genymotion.bat" %1
appium --address %2 --port %3 --base-path /wd/hub
