package com.solvonor.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ReadProperties.
 */
public class ReadProperties {

	/** The log. */
	private static final Logger log = LoggerFactory.getLogger(ReadProperties.class);

	/** The settings file, at the classpath root. */
	private static final String CONFIG_FILE = "config.properties";

	/**
	 * Gets a value from the settings file.
	 *
	 * @param key the key
	 * @return the value, or null if the key or the file is missing
	 */
	public static String getConfig(String key) {
		Properties properties = new Properties();
		try (InputStream input = ReadProperties.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			if (input != null) {
				properties.load(input);
			}
		} catch (IOException e) {
			log.error("Error in getConfig method of ReadProperties: ", e);
		}
		return properties.getProperty(key);
	}

	/**
	 * Instantiates a new read properties.
	 */
	private ReadProperties() {
		// Private constructor
	}
}
