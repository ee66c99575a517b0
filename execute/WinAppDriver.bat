@echo off
rem WinAppDriver.bat <host> <port>: starts WinAppDriver on host:port. WINAPPDRIVER_HOME is the folder
rem of WinAppDriver.exe.
if not defined WINAPPDRIVER_HOME set "WINAPPDRIVER_HOME=C:\Program Files (x86)\Windows Application Driver"
"%WINAPPDRIVER_HOME%\WinAppDriver.exe" %1 %2
