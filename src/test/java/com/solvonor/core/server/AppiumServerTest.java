/*
 * Starts Appium servers for Android and iOS on free loopback ports, opens sessions on them through
 * DriverUtils, and checks the capabilities each session reports and that stopping a server closes
 * its port. The helpers at the end support every test: freePort picks a port, isOpen probes it by
 * connecting, and assertClosed polls it until it stops answering. The Windows test starts Appium
 * itself on the fixed port that DriverUtils uses. One test moves the start script away to check
 * that startServer still returns.
 */
package com.solvonor.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvonor.core.server.impl.AndroidServer;
import com.solvonor.core.server.impl.IOSServer;
import com.solvonor.core.utils.DriverUtils;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.windows.WindowsDriver;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Appium servers started through the scripts in execute/, and the sessions
 * that DriverUtils opens on them, on the stand-in devices in stubs/. These tests run inside the
 * private PID namespace of the README's test command.
 */
public class AppiumServerTest {

	@Test
	public void androidServerStartsAppiumForTheAndroidSessionsAndStops() throws Exception {
		// freePort has already closed its socket, so the port is free only at that moment and the
		// server must bind it soon after.
		String port = freePort();
		AndroidServer server = new AndroidServer("127.0.0.1", port);
		assertEquals(new URL("http://127.0.0.1:" + port + "/wd/hub"), server.getURI());
		server.startServer();
		// A second running server lets the test show that stopping the first ends only the first
		// server's Appium process.
		AndroidServer other = new AndroidServer("127.0.0.1", freePort());
		other.startServer();
		try {
			// With a package and an activity but no file, the session opens the app already on the
			// device, and its capabilities echo both names.
			AppiumDriver<?> installed = DriverUtils.capabilitiesBrowser(server, "emulator-5554", "13",
					"com.solvonor.app", ".MainActivity");
			assertCapability(installed, "appPackage", "com.solvonor.app");
			assertCapability(installed, "appActivity", ".MainActivity");
			installed.quit();

			File app = new File("target/app.apk");
			// The file overload is expected to send the absolute path of the file and noReset
			// true.
			AppiumDriver<?> installing = DriverUtils.capabilities(server, app, "emulator-5554", "13",
					"com.solvonor.app", ".MainActivity");
			assertCapability(installing, "app", app.getAbsolutePath());
			assertCapability(installing, "noReset", "true");
			installing.quit();

			// The four-string overload opens a browser session, and the platform must report as
			// Android.
			AppiumDriver<?> browser = DriverUtils.capabilities(server, "Chrome", "emulator-5554", "13");
			assertCapability(browser, "browserName", "Chrome");
			assertCapability(browser, "platformName", "Android");
			browser.quit();
		} finally {
			// Stopping in finally frees the port even when an assertion fails, so later tests
			// don't meet a leftover Appium.
			server.stopServer();
		}
		// The process can take a moment to release the port, so assertClosed polls instead of
		// checking once.
		assertClosed(port);
		// Only the stopped server's Appium ends.
		assertTrue(isOpen(other.getPort()));
		other.stopServer();
		assertClosed(other.getPort());
	}

	@Test
	public void startServerReturnsWhenTheScriptEndsWithoutOutput() throws Exception {
		// Without its script, sh writes only to standard error and ends.
		Path script = Paths.get("execute/script.sh");
		// REPLACE_EXISTING overwrites a copy left in target by an earlier interrupted run.
		Path moved = Files.move(script, Paths.get("target/script.sh"), StandardCopyOption.REPLACE_EXISTING);
		try {
			// startServer runs on a daemon thread so that a hang can't keep the JVM alive; join
			// waits at most 10 s, and a thread still alive after that fails the test.
			Thread start = new Thread(new IOSServer("127.0.0.1", freePort())::startServer);
			start.setDaemon(true);
			start.start();
			start.join(10000);
			assertFalse(start.isAlive());
		} finally {
			// Moving the script back in finally keeps it in execute/ for the other tests.
			Files.move(moved, script);
		}
	}

	@Test
	public void iosServerStartsAppiumForTheIosSessionsWithTheirImplicitWait() throws Exception {
		String port = freePort();
		IOSServer server = new IOSServer("127.0.0.1", port);
		server.startServer();
		try {
			// Arguments are platform version, device UDID, device name and app path, in that
			// order.
			AppiumDriver<?> app = DriverUtils.capabilities(server, "17.0", "00008110-0001", "iPhone 15", "/apps/Solvonor.app");
			assertCapability(app, "udid", "00008110-0001");
			assertCapability(app, "app", "/apps/Solvonor.app");
			// The implicit wait is read back from the server, not from the driver, so it proves
			// the session itself was set to 20000 ms.
			assertImplicitWait(server, app, 20000);
			app.quit();

			AppiumDriver<?> browser = DriverUtils.capabilitiesBrowserIOs(server, "17.0", "00008110-0001", "iPhone 15",
					"Safari");
			assertCapability(browser, "browserName", "Safari");
			assertCapability(browser, "automationName", "XCUITest");
			assertImplicitWait(server, browser, 20000);
			browser.quit();
		} finally {
			server.stopServer();
		}
		assertClosed(port);
	}

	@Test
	public void windowsSessionOpensOnTheFixedLocalEndpoint() throws Exception {
		// Appium on 127.0.0.1:4723 with no base path stands in for WinAppDriver.
		Process appium = new ProcessBuilder("appium", "--address", "127.0.0.1", "--port", "4723",
				"--default-capabilities", "{\"appium:automationName\": \"Appium\"}")
						.redirectOutput(new File("target/appium-windows.log")).redirectErrorStream(true).start();
		try {
			// Polls up to 300 times at 100 ms, about 30 s; if the port never opens, the loop just
			// ends and the session call below fails.
			for (int i = 0; i < 300 && !isOpen("4723"); i++) {
				Thread.sleep(100);
			}
			WindowsDriver<?> driver = DriverUtils.capabilities("C:\\Windows\\System32\\notepad.exe");
			assertEquals("C:\\Windows\\System32\\notepad.exe", driver.getCapabilities().getCapability("app"));
			assertEquals("Windows", String.valueOf(driver.getCapabilities().getCapability("platformName")));
			driver.quit();
		} finally {
			appium.destroy();
		}
	}

	/**
	 * String.valueOf turns a boolean capability such as noReset into "true" and a missing one into
	 * "null", so every value compares as text.
	 */
	private static void assertCapability(AppiumDriver<?> driver, String name, String value) {
		assertEquals(value, String.valueOf(driver.getCapabilities().getCapability(name)));
	}

	private static void assertImplicitWait(Server server, AppiumDriver<?> driver, int millis) throws IOException {
		// GET on server URI plus /session/<id>/timeouts; the body must hold e.g. "implicit":20000,
		// and on failure the whole body is the assertion message.
		HttpURLConnection connection = (HttpURLConnection) new URL(
				server.getURI() + "/session/" + driver.getSessionId() + "/timeouts").openConnection();
		String timeouts = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
		assertTrue(timeouts, timeouts.contains("\"implicit\":" + millis));
	}

	private static void assertClosed(String port) throws InterruptedException {
		// Up to 100 tries at 100 ms, about 10 s, before the port must be closed.
		for (int i = 0; i < 100 && isOpen(port); i++) {
			Thread.sleep(100);
		}
		assertFalse(isOpen(port));
	}

	private static boolean isOpen(String port) {
		// A successful connect means something listens; a refused connection throws IOException
		// and gives false. The socket is closed at once.
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String freePort() throws IOException {
		// Port 0 makes the system pick any free port, read back before the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}
}
