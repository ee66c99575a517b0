/*
 * Launches a local Appium server on Windows by running execute/appiumwindows.bat with a device
 * name from the config, the host and the port. startServer echoes the batch output until
 * "host:port" appears or the output ends. It then hands the rest of the stream to a daemon thread
 * that discards it, so the launched process is not stalled by a full pipe. stopServer force-kills
 * by image name, and getURI builds the /wd/hub URL from the same host and port. startGenymotion
 * separately launches an emulator through another batch file and does not wait for it.
 */
package com.solvonor.core.server.impl;

import com.solvonor.core.common.Constants;
import com.solvonor.core.server.Server;
import com.solvonor.core.utils.ReadProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class AndroidServerWindows implements Server {
	private String host;
	private String port;
	/**
	 * Kept for the Server contract; startServer here does not pass it to the batch file.
	 */
	private Integer waitTime;

	/**
	 * waitTime is not set here or in the (host, port) constructor, so waitTime() returns null for
	 * objects built that way.
	 */
	public AndroidServerWindows() {
		this.host = "0.0.0.0";
		this.port = "4723";
	}

	public AndroidServerWindows(String port) {
		this.host = "0.0.0.0";
		this.port = port;
		this.waitTime = 20;
	}

	public AndroidServerWindows(String port, Integer waitTime) {
		this.host = "0.0.0.0";
		this.port = port;
		this.waitTime = waitTime;
	}

	public AndroidServerWindows(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public AndroidServerWindows(String host, String port, Integer waitTime) {
		this.host = host;
		this.port = port;
		this.waitTime = waitTime;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getPort() {
		return port;
	}

	@Override
	public Integer waitTime() {
		return waitTime;
	}

	@Override
	public void startServer() {
		File executeFile = new File(Constants.PROJECT_DIR,
				"execute/appiumwindows.bat \"" + ReadProperties.getConfig("genymotionDevice") + "\" " + getHost() + " "
						+ getPort());
		System.out.println("---- Starting Appium Android Server Windows port " + port + " ----");
		// The absolute path carries the arguments as well, so the printed line is the exact string
		// handed to exec.
		String command = executeFile.getAbsolutePath();
		System.out.println("[command: " + command + "]");

		try {
			Process p = Runtime.getRuntime().exec(command);
			InputStreamReader isr = new InputStreamReader(p.getInputStream());
			// buf is reused by every read; only its first length chars belong to the current
			// chunk.
			char[] buf = new char[1024];
			// Wait until the script has output available, or has ended without any
			while (true) {
				// Checks every 100 ms until the reader reports ready or the script has ended.
				if (isr.ready() || p.waitFor(100, TimeUnit.MILLISECONDS) || new String(buf).contains(host + ":" + port))
					break;
			}
			String output = "";
			int length;
			// Echo the output until the server reports its address, which may come in several reads
			while ((length = isr.read(buf)) != -1) {
				System.out.println(new String(buf, 0, length));
				output += new String(buf, 0, length);
				// Reading stops once "host:port" appears.
				if (output.contains(host + ":" + port))
					break;
			}
			// The script's later output is read and dropped, so it never blocks on a full pipe.
			Thread drain = new Thread(() -> {
				try (InputStreamReader rest = isr) {
					rest.transferTo(Writer.nullWriter());
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			// As a daemon, the drain thread never keeps the JVM running after the tests end.
			drain.setDaemon(true);
			drain.start();
			System.out.println("Appium Server started at : " + host + ":" + port);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void stopServer() {
		Runtime runtime = Runtime.getRuntime();
		try {
			// Force-kills every node.exe process on the machine by image name, not only the one
			// started on this port.
			runtime.exec("cmd /c taskkill /F /IM node.exe");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Printed even when exec throws, because it sits in finally.
			System.out.println("Appium Server stop");
		}
	}

	@Override
	public URL getURI() throws MalformedURLException {
		return new URL("http://" + this.getHost() + ":" + this.getPort() + "/wd/hub");
	}

	/**
	 * Static and independent of any instance; starts genymotion.bat with the genymotionDevice3
	 * config value.
	 */
	public static void startGenymotion() {
		File executeFile = new File(Constants.PROJECT_DIR,
				"execute/genymotion.bat \"" + ReadProperties.getConfig("genymotionDevice3") + "\"");
		System.out.println(
				"---- Starting Genymotion with " + ReadProperties.getConfig("genymotionDevice3") + " ----");
		String command = executeFile.getAbsolutePath();
		System.out.println("[command: " + command + "]");

		try {
			// The returned Process is not kept, so nothing here can later read from or stop the
			// emulator.
			Runtime.getRuntime().exec(command);
			System.out.println("Genymotion started!");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void startServer(String run_on, String run_with_browser) {
		
	}

}
