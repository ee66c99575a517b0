package com.solvonor.core.utils;

import java.util.Collections;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CommonUtil.
 */
public class CommonUtil {

	/** The log. */
	private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

	/** The Constant SYSTEM_SERVICE. */
	private static final String SYSTEM_SERVICE = "systemservice";
	
	/**
	 * Gets the resource resolver.
	 *
	 * @param resourceResolverFactory the resource resolver factory
	 * @return the resource resolver
	 * @throws LoginException the login exception
	 */
	public static ResourceResolver getResourceResolver(final ResourceResolverFactory resourceResolverFactory) throws LoginException {
		// Logs in through the "systemservice" subservice mapping, and throws LoginException if no
		// mapping exists. The caller owns the returned resolver and must close it.
		return resourceResolverFactory
		        .getServiceResourceResolver(Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, SYSTEM_SERVICE));
	}

	/**
	 * Instantiates a new common util.
	 */
	private CommonUtil() {
		// Private constructor
	}
}
