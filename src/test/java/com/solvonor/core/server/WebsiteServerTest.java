/*
 * Puts chromedriver and a chromium wrapper in the execute folder, serves a page and a downloadable
 * file from an in-JVM HttpServer on a loopback port, then drives WebsiteServer in local mode and
 * in grid mode against a standalone grid launched in the same JVM. setUp fills the static site and
 * page once, and both tests share them. The local test checks the title, a download into the
 * download folder and that the session has ended after stopServer.
 */
package com.solvonor.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvonor.core.common.Constants;
import com.solvonor.core.server.impl.WebsiteServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.grid.selenium.GridLauncherV3;
import org.openqa.grid.shared.Stoppable;
import org.openqa.selenium.By;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Browser sessions in Debian's chromium, locally through the driver in execute/
 * and on a Selenium grid, against a page served on loopback.
 */
public class WebsiteServerTest {

	private static HttpServer site;
	private static String page;

	/**
	 * Puts a copy of Debian's chromedriver where WebsiteServer looks for it, with a chromium
	 * script beside it that the copy starts, adding what root and a machine without a display need,
	 * and makes the download folder, which Chrome does not make.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		Path driver = Paths.get(Constants.ROOT_PATH_EXECUTE + "chromedriver.exe");
		// toRealPath follows the symlink so the real binary is copied rather than the link.
		Files.copy(Paths.get("/usr/bin/chromedriver").toRealPath(), driver,
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Path chromium = Paths.get(Constants.ROOT_PATH_EXECUTE + "chromium");
		// The wrapper hands on every argument chromedriver passes through "$@", adding the sandbox
		// and headless flags.
		Files.write(chromium, "#!/bin/sh\nexec /usr/bin/chromium --no-sandbox --headless=new \"$@\"\n".getBytes());
		chromium.toFile().setExecutable(true);
		new File(Constants.ROOT_PATH_DOWNLOAD).mkdirs();

		// Port 0 takes any free port, and backlog 0 leaves the queue length to the system default.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			// Any path ending in report.txt gets a text body sent as an attachment, which the
			// browser downloads; every other path gets the HTML page linking to it.
			boolean file = exchange.getRequestURI().getPath().endsWith("report.txt");
			byte[] body = (file ? "report" : "<html><head><title>Solvonor test page</title></head>"
					+ "<body><a id='report' href='/report.txt'>report</a></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", file ? "text/plain" : "text/html");
			if (file) {
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=report.txt");
			}
			// The exact body length is sent before the body is written, so the response is not
			// chunked.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.start();
		page = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void tearDown() {
		site.stop(0);
	}

	@Test
	public void localChromeOpensPageDownloadsIntoDownloadFolderAndQuits() throws Exception {
		File report = new File(Constants.ROOT_PATH_DOWNLOAD, "report.txt");
		// Removing a file left by an earlier run makes the existence check below prove a new
		// download.
		report.delete();
		WebsiteServer server = new WebsiteServer();
		server.startServer("local", "chrome");
		RemoteWebDriver driver = (RemoteWebDriver) WebsiteServer.driver;
		try {
			driver.get(page);
			assertEquals("Solvonor test page", driver.getTitle());
			driver.findElement(By.id("report")).click();
			// Polls up to about 10 s, since the click returns before the download finishes.
			for (int i = 0; i < 100 && !report.exists(); i++) {
				Thread.sleep(100);
			}
			assertTrue("download lands in " + Constants.ROOT_PATH_DOWNLOAD, report.exists());
		} finally {
			server.stopServer();
		}
		// A quit RemoteWebDriver reports a null session id, so this shows stopServer quit the
		// driver.
		assertNull(driver.getSessionId());
	}

	@Test
	public void gridChromeOpensPage() throws Exception {
		String port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		// The grid node runs in this JVM and finds chromedriver through this system property.
		System.setProperty("webdriver.chrome.driver", Constants.ROOT_PATH_EXECUTE + "chromedriver.exe");
		Stoppable grid = new GridLauncherV3()
				.launch(new String[] { "-role", "standalone", "-host", "127.0.0.1", "-port", port });
		try {
			WebsiteServer server = new WebsiteServer("127.0.0.1", port);
			server.startServer("grid", "chrome");
			try {
				WebsiteServer.driver.get(page);
				assertEquals("Solvonor test page", WebsiteServer.driver.getTitle());
			} finally {
				server.stopServer();
			}
		} finally {
			// The outer finally stops the grid even when opening the session fails.
			grid.stop();
		}
	}
}
