package com.solvonor.core.models;

/**
 * A property read from one column of a sheet.
 */
public class PropertyModel {

	/** The property name. */
	private String propertyName;

	/** The column index. */
	private int columnIndex;

	/** Whether this column groups the rows of a multi field component. */
	private boolean groupColumn;

	/** Whether this property goes on each item rather than on the component. */
	private boolean itemProperty;

	/**
	 * Gets the property name.
	 *
	 * @return the property name
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Gets the column index.
	 *
	 * @return the column index
	 */
	public int getColumnIndex() {
		return columnIndex;
	}

	/**
	 * Checks if is group column.
	 *
	 * @return true, if is group column
	 */
	public boolean isGroupColumn() {
		return groupColumn;
	}

	/**
	 * Checks if is item property.
	 *
	 * @return true, if is item property
	 */
	public boolean isItemProperty() {
		return itemProperty;
	}
}
