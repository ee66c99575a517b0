/*
 * Builds Appium capability sets and opens remote drivers for Android apps, Android browsers, iOS
 * apps, iOS browsers and Windows apps. Each method fills a fresh DesiredCapabilities, hands it
 * with an endpoint to the matching driver constructor and returns the live session. The mobile
 * drivers connect to the URI of the given Server, while the Windows driver uses a fixed local
 * endpoint. No state is shared between calls, so each call opens its own session.
 */
package com.solvonor.core.utils;

import com.solvonor.core.server.Server;

import io.appium.java_client.MobileElement;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.AndroidElement;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.IOSElement;
import io.appium.java_client.windows.WindowsDriver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.remote.DesiredCapabilities;

public class DriverUtils {

	/**
	 * Launches an app that is already installed, found by package and activity; no app file and no
	 * browser name are sent.
	 */
	public static AndroidDriver<AndroidElement> capabilitiesBrowser(Server server, String strDeviceName,
			String strPlatformVersion, String strAppPac, String strAppAct) throws MalformedURLException {

		DesiredCapabilities caps = new DesiredCapabilities();
		caps.setCapability("automationName", "Appium");
		caps.setCapability("platformName", "Android");
		caps.setCapability("deviceName", strDeviceName);
		caps.setCapability("platformVersion", strPlatformVersion);
		caps.setCapability("appActivity", strAppAct);
		caps.setCapability("appPackage", strAppPac);

		AndroidDriver<AndroidElement> driver = new AndroidDriver<>(server.getURI(), caps);

		return driver;
	}

	/**
	 * Installs the app from the absolute path of the given file and launches it at the given
	 * package and activity.
	 */
	public static AndroidDriver<MobileElement> capabilities(Server server, File app, String strDeviceName,
			String strPlatformVersion, String strAppPac, String strAppAct)
			throws MalformedURLException {

		System.out.println("app path: " + app.getAbsolutePath());

		DesiredCapabilities caps = new DesiredCapabilities();
		caps.setCapability("automationName", "Appium");
		caps.setCapability("platformName", "Android");
		// Both flags are sent as the string "true", not as booleans.
		caps.setCapability("noReset", "true");
		caps.setCapability("skipUnlock", "true");
		caps.setCapability("deviceName", strDeviceName);
		caps.setCapability("platformVersion", strPlatformVersion);
		caps.setCapability("app", app.getAbsolutePath());
		caps.setCapability("appActivity", strAppAct);
		caps.setCapability("appPackage", strAppPac);

		AndroidDriver<MobileElement> driver = new AndroidDriver<MobileElement>(server.getURI(), caps);

		return driver;
	}

	/**
	 * Overloads are chosen by parameter types: a Server plus three strings selects this browser
	 * session, while a Server plus four strings selects the iOS app overload below.
	 */
	public static AndroidDriver<AndroidElement> capabilities(Server server, String strBrowser,
			String strDeviceName, String strPlatformVersion)
			throws MalformedURLException {

		System.out.println("BROWSER NAME: " + strBrowser);

		DesiredCapabilities caps = new DesiredCapabilities();
		caps.setCapability("automationName", "Appium");
		caps.setCapability("platformName", "Android");
		caps.setCapability("deviceName", strDeviceName);
		caps.setCapability("platformVersion", strPlatformVersion);
		caps.setCapability("browserName", strBrowser);

		AndroidDriver<AndroidElement> driver = new AndroidDriver<AndroidElement>(server.getURI(), caps);

		return driver;
	}

	/**
	 * Uses the XCUITest automation backend and installs the app from the given path or location
	 * string.
	 */
	public static IOSDriver<IOSElement> capabilities(Server server, String platformVersion, String UDID,
			String deviceName, String app) throws MalformedURLException {

		DesiredCapabilities caps = new DesiredCapabilities();
		caps.setCapability("platformName", "iOS");
		caps.setCapability("platformVersion", platformVersion);
		caps.setCapability("udid", UDID);
		caps.setCapability("deviceName", deviceName);
		caps.setCapability("automationName", "XCuiTest");
		caps.setCapability("app", app);

		IOSDriver<IOSElement> driver = new IOSDriver<IOSElement>(server.getURI(), caps);
		// With a 20 second implicit wait, every element lookup retries for up to 20 seconds before
		// it fails, so a missing element slows a test rather than failing it at once.
		driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);

		return driver;
	}

	public static IOSDriver<IOSElement> capabilitiesBrowserIOs(Server server, String platformVersion, String UDID,
			String deviceName, String strBrowser)
			throws MalformedURLException {

		DesiredCapabilities caps = new DesiredCapabilities();
		caps.setCapability("platformName", "iOS");
		caps.setCapability("platformVersion", platformVersion);
		caps.setCapability("udid", UDID);
		caps.setCapability("deviceName", deviceName);
		caps.setCapability("browserName", strBrowser);
		// These two Safari options turn off the fraud warning and allow pop-ups in the browser
		// session.
		caps.setCapability("safariIgnoreFraudWarning", true);
		caps.setCapability("safariAllowPopups", true);

		IOSDriver<IOSElement> driver = new IOSDriver<IOSElement>(server.getURI(), caps);
		driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);

		return driver;
	}

	/**
	 * Ignores any Server and connects to a fixed local endpoint, so a Windows driver server must
	 * already be listening there.
	 */
	public static WindowsDriver capabilities(String app) throws MalformedURLException {
		DesiredCapabilities appCapabilities = new DesiredCapabilities();
		appCapabilities.setCapability("app", app);
		WindowsDriver driver = new WindowsDriver(new URL("http://127.0.0.1:4723"), appCapabilities);
		return driver;
	}
}
