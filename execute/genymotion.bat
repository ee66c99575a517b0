@echo off
rem genymotion.bat "<device>": starts the named Genymotion device. GENYMOTION_HOME is the folder
rem of Genymotion's player.exe.
if not defined GENYMOTION_HOME set "GENYMOTION_HOME=C:\Program Files\Genymobile\Genymotion"
start "" "%GENYMOTION_HOME%\player.exe" --vm-name "%~1"
