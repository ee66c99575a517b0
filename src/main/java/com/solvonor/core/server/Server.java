/*
 * Common contract for starting, stopping and locating an automation server at a host and port,
 * with its hub URL.
 */
package com.solvonor.core.server;

import java.net.MalformedURLException;
import java.net.URL;

public interface Server {

	String getHost();

	String getPort();

	Integer waitTime();

	void startServer();
	
	void startServer(String run_on, String run_with_browser);

	void stopServer();

	URL getURI() throws MalformedURLException;
}
