/*
 * Opens a Selenium WebDriver session, either as a local browser or on a remote grid at
 * host:port/wd/hub, and stores it in a static field shared by every instance. startServer(run_on,
 * run_with_browser) picks the browser, letting a non-empty "browser" environment variable win over
 * the argument. It then dispatches to one setup method for "local" or to createGrid for "grid".
 * Each setup method sets the matching driver-path system property before building its driver.
 * stopServer quits whatever driver was stored last; the no-argument startServer does nothing.
 */
package com.solvonor.core.server.impl;

import com.solvonor.core.common.Constants;
import com.solvonor.core.server.Server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Platform;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class WebsiteServer implements Server {

	private String host;
	private String port;
	/**
	 * capa and options are static and rewritten by each createGrid call, so all instances share
	 * them.
	 */
	public static DesiredCapabilities capa;
	public static ChromeOptions options;
	/**
	 * Static: every WebsiteServer replaces the same driver, and stopServer on any instance quits
	 * whichever was set last.
	 */
	public static WebDriver driver = null;
	/**
	 * Set only by the constructors that take waitTime or a port alone; the no-argument and (host,
	 * port) constructors leave it null.
	 */
	private Integer waitTime;
	
	public WebsiteServer() {
		this.host = "0.0.0.0";
		this.port = "4723";
	}

	public WebsiteServer(String port) {
		this.host = "0.0.0.0";
		this.port = port;
		this.waitTime = 20;
	}

	public WebsiteServer(String port, Integer waitTime) {
		this.host = "0.0.0.0";
		this.port = port;
		this.waitTime = waitTime;
	}

	public WebsiteServer(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public WebsiteServer(String host, String port, Integer waitTime) {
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

	}
	@Override
	public void startServer(String run_on, String run_with_browser) {
		String browser = "";
		// Prints the raw environment value, which is null when the variable is not set.
		System.out.println("[Get browser on jenkin: " + System.getenv("browser") + "]");
		// The "browser" environment variable overrides the requested browser
		if (System.getenv("browser") != null && !System.getenv("browser").isEmpty()) {
			browser = System.getenv("browser");
		} else {
			browser = run_with_browser;
		}
		// A null run_on or browser makes the String switch throw NullPointerException. Unmatched
		// values open nothing and leave driver as it was.
		switch (run_on) {
		case "local":
			switch (browser) {
			case "chrome":
				this.setupChromeBrowser();
				break;
			case "firefox":
				this.setupFirefoxBrowser();
				break;
			case "internet_explorer":
				this.setupIEBrowser();
				break;
			case "MicrosoftEdge":
				this.setupEDGEBrowser();
				break;
			}
			break;
		case "grid":
			try {
				// Printed before createGrid connects, so it appears even if the remote session
				// cannot be opened.
				System.out.println("Grid started at : " + host + ":" + port);
				this.createGrid(browser);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	public void setupEDGEBrowser() {
		System.setProperty("webdriver.edge.driver", Constants.ROOT_PATH_EXECUTE + "MicrosoftWebDriver.exe");
		driver = new EdgeDriver();
	}

	public void setupIEBrowser() {
		System.setProperty("webdriver.ie.driver", Constants.ROOT_PATH_EXECUTE + "IEDriverServer.exe");
		driver = new InternetExplorerDriver();
	}

	public void setupFirefoxBrowser() {
		System.setProperty("webdriver.gecko.driver", Constants.ROOT_PATH_EXECUTE + "geckodriver.exe");
		driver = new FirefoxDriver();
	}

	public void createGrid(String browser) throws MalformedURLException {
		System.out.println("[browser:" + browser + "]");
		// Upper-cases os.name and maps it to a Selenium Platform; fromString throws if no platform
		// matches the name.
		Platform platform = Platform.fromString(System.getProperty("os.name").toUpperCase());
		capa = new DesiredCapabilities();
		capa.setPlatform(platform);
		capa.setBrowserName(browser);
		// Only the chrome branch keeps the platform and browser name set above; the other branches
		// replace capa with a fresh preset, and any name other than chrome, firefox or
		// MicrosoftEdge falls through to Internet Explorer.
		if (browser.equalsIgnoreCase("chrome")) {
			options = new ChromeOptions();
			Map<String, Object> prefs = new HashMap<String, Object>();
			// The MIME list is one comma-separated string stored under a single preference key.
			prefs.put("browser.helperApps.neverAsk.saveToDisk",
					"application/msword, application/csv, application/ris, text/csv, image/png,"
							+ " application/pdf, text/html, text/plain, application/zip, application/x-zip, application/x-zip-compressed, application/download, application/octet-stream");
			options.setExperimentalOption("prefs", prefs);
			capa.setCapability("goog:chromeOptions", options);
		} else if (browser.equalsIgnoreCase("firefox"))
			capa = DesiredCapabilities.firefox();
		else if (browser.equalsIgnoreCase("MicrosoftEdge"))
			capa = DesiredCapabilities.edge();
		else
			capa = DesiredCapabilities.internetExplorer();

		driver = new RemoteWebDriver(this.getURI(), capa);
	}
	
	/**
	 * Private, unlike the other setup methods; reached only through startServer with run_on
	 * "local" and browser "chrome".
	 */
	private void setupChromeBrowser() {
		// The property must be set before ChromeDriver is built, since the driver executable is
		// located at construction.
		System.setProperty("webdriver.chrome.driver", Constants.ROOT_PATH_EXECUTE + "chromedriver.exe");
		ChromeOptions options = new ChromeOptions();
		Map<String, Object> prefs = new HashMap<String, Object>();
		// Downloads go to ROOT_PATH_DOWNLOAD instead of the browser's default folder.
		prefs.put("download.default_directory", Constants.ROOT_PATH_DOWNLOAD);
		prefs.put("Proxy", null);
		prefs.put("browser.helperApps.neverAsk.saveToDisk",
				"application/msword, application/csv, application/ris, text/csv, image/png," + " application/pdf, text/html, text/plain, application/zip, application/x-zip, application/x-zip-compressed, application/download, application/octet-stream");
		// Chrome content setting value 2 means block, so pages get no geolocation access or
		// prompt.
		prefs.put("profile.managed_default_content_settings.geolocation", 2);
		options.setExperimentalOption("prefs", prefs);
		// This local options variable shadows the static field, which keeps whatever createGrid
		// last stored.
		options.setExperimentalOption("useAutomationExtension", false);
		driver = new ChromeDriver(options);
	}
	@Override
	public void stopServer() {
		// driver is null until a browser setup succeeds.
		if (driver != null) {
			driver.quit();
		}

	}

	@Override
	public URL getURI() throws MalformedURLException {
		return new URL("http://" + host + ":" + port + "/wd/hub");
	}
}
