/*
 * Checks that CommonUtil.getResourceResolver asks the given factory for a service resolver with
 * just the subservice "systemservice" and returns what the factory gives back. Both the resolver
 * and the factory are JDK dynamic proxies; the resolver answers null to every call.
 */
package com.solvonor.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.junit.Test;

/**
 * The service resource resolver from a factory that the caller hands in, as Sling would.
 */
public class CommonUtilTest {

	@Test
	public void getResourceResolverAsksForTheSystemServiceSubservice() throws Exception {
		ResourceResolver resolver = (ResourceResolver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ResourceResolver.class }, (proxy, method, args) -> null);
		Map<String, Object> asked = new HashMap<>();
		ResourceResolverFactory factory = (ResourceResolverFactory) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ResourceResolverFactory.class }, (proxy, method, args) -> {
					// Any factory method other than getServiceResourceResolver fails the test.
					assertEquals("getServiceResourceResolver", method.getName());
					// The auth info map is recorded so the assertion below can compare it whole.
					asked.putAll((Map<String, Object>) args[0]);
					return resolver;
				});

		// assertSame shows the resolver is passed back unchanged, not wrapped.
		assertSame(resolver, CommonUtil.getResourceResolver(factory));
		assertEquals(Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, "systemservice"), asked);
	}
}
