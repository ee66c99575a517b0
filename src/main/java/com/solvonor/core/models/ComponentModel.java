package com.solvonor.core.models;

import java.util.List;

/**
 * A component described by a JSON file on the classpath: the sheet that holds its rows, the node
 * name and resource type it is created with, and the properties read from the sheet's columns.
 */
public class ComponentModel {

	/** The type; only "Component" models are migrated. */
	private String type;

	/** The sheet name. */
	private String sheetName;

	/** The component name, the base of the node name. */
	private String componentName;

	/** The component path, written as sling:resourceType. */
	private String componentPath;

	/** Whether the rows are grouped into one component with items. */
	private boolean multiField;

	/** The properties. */
	private List<PropertyModel> properties;

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the sheet name.
	 *
	 * @return the sheet name
	 */
	public String getSheetName() {
		return sheetName;
	}

	/**
	 * Gets the component name.
	 *
	 * @return the component name
	 */
	public String getComponentName() {
		return componentName;
	}

	/**
	 * Gets the component path.
	 *
	 * @return the component path
	 */
	public String getComponentPath() {
		return componentPath;
	}

	/**
	 * Checks if is multi field.
	 *
	 * @return true, if is multi field
	 */
	public boolean isMultiField() {
		return multiField;
	}

	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public List<PropertyModel> getProperties() {
		return properties;
	}
}
