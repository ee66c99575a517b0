package com.solvonor.core.server;

import static org.junit.Assert.assertTrue;

import com.solvonor.core.common.Constants;
import com.solvonor.core.utils.ReadProperties;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/**
 * AndroidServerWindows and WinAppServerWindows run on Windows only: here, the batch files that
 * they start, and the Genymotion devices they read from the settings.
 */
public class WindowsServersTest {

	@Test
	public void windowsServersFindTheirScriptsAndDevices() {
		for (String script : new String[] { "appiumwindows.bat", "WinAppDriver.bat", "genymotion.bat" }) {
			assertTrue(script, new File(Constants.PROJECT_DIR, "execute/" + script).isFile());
		}
		assertTrue(StringUtils.isNotBlank(ReadProperties.getConfig("genymotionDevice")));
		assertTrue(StringUtils.isNotBlank(ReadProperties.getConfig("genymotionDevice3")));
	}
}
