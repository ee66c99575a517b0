package com.solvonor.core.server.impl;

import com.solvonor.core.common.Constants;
import com.solvonor.core.server.Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class AndroidServer implements Server {

	private String host;
	private String port;
	private Integer waitTime;

	public AndroidServer() {
		this.host = "0.0.0.0";
		this.port = "4723";
		this.waitTime = 20;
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
		this.waitTime = 20;
	}

	public AndroidServer(String host, String port, Integer waitTime) {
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
		File executeFile = new File(Constants.PROJECT_DIR, "execute/android_script.sh");
		System.out.println("---- Starting Appium Android Server port " + port + " ----");
		String command = "/bin/sh " + executeFile.getAbsolutePath() + " " + waitTime() + " " + getHost() + " "
				+ getPort();

		try {
			Process p = Runtime.getRuntime().exec(command);
			InputStreamReader isr = new InputStreamReader(p.getInputStream());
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
			drain.setDaemon(true);
			drain.start();
			System.out.println("Android Server started at : " + host + ":" + port);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void stopServer() {
		try {
			// Kills only the Appium process that execute/android_script.sh started on this port.
			String[] command = { "/bin/kill", "-KILL",
					Files.readString(Paths.get(Constants.ROOT_PATH_EXECUTE, "appium-" + port + ".pid")).trim() };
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
