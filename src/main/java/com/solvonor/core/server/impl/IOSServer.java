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

/**
 * Has no wait time. The script gets only host and port.
 */
public class IOSServer implements Server {
	private String host;
	private String port;

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getPort() {
		return port;
	}

	public IOSServer() {
		this.host = "0.0.0.0";
		this.port = "4723";
	}

	public IOSServer(String port) {
		this.host = "0.0.0.0";
		this.port = port;
	}

	public IOSServer(String host, String port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void startServer() {
		File executeFile = new File(Constants.PROJECT_DIR, "execute/script.sh");
		System.out.println("---- Starting Appium IOSServer port " + port + " ----");
		String command = "/bin/sh " + executeFile.getAbsolutePath() + " " + host + " " + port;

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
			System.out.println("IOSServer started at : " + host + ":" + port);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void stopServer() {
		try {
			// Kills only the Appium process that execute/script.sh started on this port.
			String[] command = { "/bin/kill", "-KILL",
					Files.readString(Paths.get(Constants.ROOT_PATH_EXECUTE, "appium-" + port + ".pid")).trim() };
			Runtime.getRuntime().exec(command);
			System.out.println("Appium IOSServer stopped.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public URL getURI() throws MalformedURLException {
		return new URL("http://" + this.getHost() + ":" + this.getPort() + "/wd/hub");
	}

	@Override
	public Integer waitTime() {
		// Always 0, because this class keeps no wait time.
		return 0;
	}

	@Override
	public void startServer(String run_on, String run_with_browser) {
		
	}

}
