package com.solvonor.core.server.impl;

import com.solvonor.core.common.Constants;
import com.solvonor.core.server.Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class AndroidServer implements Server {

	private String host;
	private String port;
	private Integer waitTime;

	/**
	 * waitTime stays null here, so startServer passes the text "null" as the script's first
	 * argument.
	 */
	public AndroidServer() {
		this.host = "0.0.0.0";
		this.port = "4723";
	}

	public AndroidServer(String port) {
		this.host = "0.0.0.0";
		this.port = port;
		this.waitTime = 20;
	}

	public AndroidServer(String port, Integer waitTime) {
		this.host = "0.0.0.0";
		this.port = port;
		this.waitTime = waitTime;
	}

	public AndroidServer(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public AndroidServer(String host, String port, Integer waiTime) {
		this.host = host;
		this.port = port;
		this.waitTime = waiTime;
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
		File executeFile = new File(Constants.PROJECT_DIR, "execute/android_script.sh");
		System.out.println("---- Starting Appium Android Server port " + port + " ----");
		String command = "/bin/sh " + executeFile.getAbsolutePath() + " " + waitTime() + " " + getHost() + " "
				+ getPort();

		try {
			Process p = Runtime.getRuntime().exec(command);
			InputStreamReader isr = new InputStreamReader(p.getInputStream());
			char[] buf = new char[1024];
			// Wait until the script has output available
			while (true) {
				// Spins without pausing until the reader reports ready.
				if (isr.ready() || new String(buf).contains(host + ":" + port))
					break;
			}
			// Echo the output until the server reports its address
			while (isr.read(buf) != -1) {
				System.out.println(buf);
				// Reading stops once "host:port" appears, and the script's later output is not
				// read.
				if (new String(buf).contains(host + ":" + port))
					break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			// Printed on every path, including when exec throws.
			System.out.println("Android Server started at : " + host + ":" + port);
		}
	}

	@Override
	public void stopServer() {
		// Kills every node process on the machine, not only the one serving this port.
		String[] command = { "/usr/bin/killall", "-KILL", "node" };
		try {
			Runtime.getRuntime().exec(command);
			System.out.println("Appium Android Server stopped.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public URL getURI() throws MalformedURLException {
		return new URL("http://" + this.getHost() + ":" + this.getPort() + "/wd/hub");
	}

	@Override
	public void startServer(String run_on, String run_with_browser) {
		
	}

}
