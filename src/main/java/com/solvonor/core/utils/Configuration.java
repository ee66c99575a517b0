/*
 * Loads component mapping definitions and page property definitions from JSON classpath resources
 * using Gson. getComponentModels reads thirteen resources, drops null parse results and keeps only
 * the models typed "Component". getPagePropertiesModels parses one array resource into
 * PropertyModels. Both methods log an IOException and return what they hold at that point. For
 * components, that is the unfiltered models parsed before the failure; for page properties, it is
 * an empty list.
 */
package com.solvonor.core.utils;

import com.google.gson.Gson;
import com.solvonor.core.models.ComponentModel;
import com.solvonor.core.models.PropertyModel;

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
		        "imagetext.json", "accordion.json", "list.json", "div-section.json", "notice.json", "breadcrumb.json",
		        "local-navigation.json", "pager.json", "panel.json");
		Gson gson = new Gson();
		try {
			for (String name : resourceNames) {
				String data = IOUtils.resourceToString(name, StandardCharsets.UTF_8, getClass().getClassLoader());
				ComponentModel model = gson.fromJson(data, ComponentModel.class);
				if (model != null) {
					componentModels.add(model);
				}
			}
			// The type filter runs only after every resource has parsed. A load failure skips it.
			componentModels = componentModels.stream()
			        .filter(componentModel -> StringUtils.equals(componentModel.getType(), "Component"))
			        .collect(Collectors.toList());
		} catch (IOException e) {
			log.error("Error in getComponentModels method of Configuration: ", e);
		}
		return componentModels;
	}
	
	/**
	 * Gets the page properties models.
	 *
	 * @return the page properties models
	 */
	public List<PropertyModel> getPagePropertiesModels() {
		List<PropertyModel> pagePropertiesModels = new ArrayList<>();
		List<String> resourceNames = Arrays.asList("page-properties.json");
		Gson gson = new Gson();
		try {
			for (String name : resourceNames) {
				String data = IOUtils.resourceToString(name, StandardCharsets.UTF_8, getClass().getClassLoader());
				// Each resource name replaces the list rather than adding to it, so the result is
				// the array from the single listed file. Arrays.asList returns a fixed-size list,
				// so callers cannot add to it.
				pagePropertiesModels = Arrays.asList(gson.fromJson(data, PropertyModel[].class));
			}
		} catch (IOException e) {
			log.error("Error in getPagePropertiesModels method of Configuration: ", e);
		}
		return pagePropertiesModels;
	}
}
