package com.solvonor.core.common;

import java.io.File;

/**
 * The Class Constants.
 */
public class Constants {

	/** The project folder: the working directory. */
	public static final String PROJECT_DIR = System.getProperty("user.dir");

	/** The folder of the server scripts and browser drivers, ending in a separator. */
	public static final String ROOT_PATH_EXECUTE = PROJECT_DIR + File.separator + "execute" + File.separator;

	/** The folder that browsers download into, ending in a separator. */
	public static final String ROOT_PATH_DOWNLOAD = PROJECT_DIR + File.separator + "download" + File.separator;

	/**
	 * Instantiates a new constants.
	 */
	private Constants() {
		// Private constructor
	}
}
