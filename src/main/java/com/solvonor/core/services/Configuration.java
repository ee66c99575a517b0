/*
 * Loads component mapping definitions from seven JSON classpath resources, parses each one with
 * Gson into a ComponentModel, and keeps only the models whose type is "Component". If a resource
 * fails to load with an IOException, loading stops and the exception is logged. The list is then
 * returned without the type filter, holding only the models parsed before the failure.
 */
package com.solvonor.core.services;

import com.google.gson.Gson;
import com.solvonor.core.models.ComponentModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Configuration.
 */
public class Configuration {

	/** The log. */
	private static final Logger log = LoggerFactory.getLogger(Configuration.class);

	/**
	 * Gets the component models.
	 *
	 * @return the component models
	 */
	public List<ComponentModel> getComponentModels() {
		List<ComponentModel> componentModels = new ArrayList<>();
		List<String> resourceNames = Arrays.asList("title.json", "formbutton.json", "html.json", "image.json",
		        "imagetext.json", "accordion.json", "list.json");
		Gson gson = new Gson();
		try {
			for (String name : resourceNames) {
				String data = IOUtils.resourceToString(name, StandardCharsets.UTF_8, getClass().getClassLoader());
				ComponentModel model = gson.fromJson(data, ComponentModel.class);
				// Gson returns null for empty JSON input, so an empty resource adds nothing to the
				// list.
				if (model != null) {
					componentModels.add(model);
				}
			}
			// StringUtils.equals is null-safe, so a model with no type is dropped rather than
			// failing.
			componentModels = componentModels.stream()
			        .filter(componentModel -> StringUtils.equals(componentModel.getType(), "Component"))
			        .collect(Collectors.toList());
		} catch (IOException e) {
			log.error("Error in getComponentModels method of Configuration: ", e);
		}
		return componentModels;
	}
}
