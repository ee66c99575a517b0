/*
 * Reads an Excel workbook and writes component nodes under each page's root responsive grid, then
 * saves the session once. For each ComponentModel from Configuration, migrate picks the sheet by
 * name. A plain component gets one node per row, with the page path taken from column 0 and each
 * mapped cell written as a string property. A multifield component gets one node per group of rows
 * that share the group column. Its parent properties come from the group's first row, and it has
 * one child item node per row. Any exception is logged and ends the run before the save, and the
 * method returns an empty list.
 */
package com.solvonor.core.utils;

import com.day.cq.commons.jcr.JcrUtil;
import com.google.common.collect.Lists;
import com.solvonor.core.models.ComponentModel;
import com.solvonor.core.models.PropertyModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ComponentMigration.
 */
public class ComponentMigration {

	/** The log. */
	private static final Logger log = LoggerFactory.getLogger(ComponentMigration.class);
	
	/**
	 * formatCellValue renders a cell as its displayed text and returns "" for a null cell, so
	 * missing cells read as blank everywhere below.
	 */
	private static final DataFormatter formatter = new DataFormatter();

	/**
	 * Unlike the other ComponentMigration, this is an instance method. Both read the wider model
	 * list from this package's Configuration.
	 */
	public List<String> migrate(Workbook workbook, Session session) {
		Configuration configuration = new Configuration();
		List<ComponentModel> componentModels = configuration.getComponentModels();
		try {
			for (ComponentModel componentModel : componentModels) {
				Sheet sheet = workbook.getSheet(componentModel.getSheetName());
				// Adding one makes the bound exclusive, so the last data row is included. Loops
				// start at 1, so row 0 is never read as data.
				int lastRowNum = ExcelUtil.getLastRowWithData(sheet) + 1;
				if(componentModel.isMultiField()) {
					createMultiFieldComponent(componentModel, sheet, lastRowNum, session);
				} else {
					for (int i = 1; i < lastRowNum; i++) {
						Row row = sheet.getRow(i);
						String url = row == null ? "" : formatter.formatCellValue(row.getCell(0));
						// A blank URL in column 0, or an empty row, ends this sheet, and later rows
						// are ignored.
						if (StringUtils.isBlank(url)) {
							break;
						}
						createComponent(url, row, componentModel, null, session);
					}
				}
			}
			// One save covers every model, so nothing created here is persisted by this call
			// unless all sheets succeed.
			session.save();
		} catch (Exception e) {
			log.error("Error in migrate method of ContentMigrationServiceImpl: ", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Creates the multi field component.
	 *
	 * @param componentModel the component model
	 * @param sheet the sheet
	 * @param lastRowNum the last row num
	 * @throws RepositoryException
	 */
	private void createMultiFieldComponent(ComponentModel componentModel, Sheet sheet, int lastRowNum, Session session) throws RepositoryException {
		List<Row> rows = new ArrayList<>();
		for (int i = 1; i < lastRowNum; i++) {
			Row row = sheet.getRow(i);
			// An empty row has no row object and is left out.
			if (row != null) {
				rows.add(row);
			}
		}
		// Only the first property flagged as the group column counts. Without one the index stays
		// -1 and no component is created for this model.
		PropertyModel groupProperty = componentModel.getProperties().stream()
		        .filter(propertyModel -> propertyModel.isGroupColumn()).findFirst().orElse(null);
		int groupColumnIndex = Optional.ofNullable(groupProperty).map(propertyModel -> propertyModel.getColumnIndex())
		        .orElse(-1);
		if(groupColumnIndex != -1) {
			// For group column values A, B, A, the set holds A then B. A row with an empty or
			// missing group cell falls into the "" group.
			Set<String> groupList = rows.stream()
							.map(row -> row.getCell(groupColumnIndex))
							.map(cell -> formatter.formatCellValue(cell))
							.collect(Collectors.toCollection(LinkedHashSet::new));
			List<Map<String, List<Row>>> groupMapList = new ArrayList<>();
			// Groups keep the order in which they first appear in the sheet, and so do the
			// components created for them.
			for (String group : groupList) {
				Map<String, List<Row>> groupMap = new HashMap<>();
				// Each group rescans every collected row and keeps the rows whose formatted group
				// cell equals that group exactly.
				List<Row> groupRowList = rows.stream()
						.filter(row -> {
							Cell cell = row.getCell(groupColumnIndex);
							String value = formatter.formatCellValue(cell);
							if(StringUtils.equals(value, group)) {
								return true;
							}
							return false;
						}).collect(Collectors.toList());
				groupMap.put(group, groupRowList);
				groupMapList.add(groupMap);
			}
			for (Map<String, List<Row>> map : groupMapList) {
				// Each map holds exactly one key, so toArray()[0] fetches that group's rows. The
				// list is copied before sorting, and it is never empty because every group comes
				// from at least one row.
				List<Row> rowList = Lists.newArrayList(map.get(map.keySet().toArray()[0]));
				rowList.sort(Comparator.comparingInt(Row::getRowNum));
				// Only the first row of a group supplies the page URL and the parent properties.
				// Column 0 in the later rows is not read.
				Row firstRow = rowList.get(0);
				// The group column is excluded from both lists, so it is never written to a node.
				List<PropertyModel> parentPropertyModels = componentModel.getProperties().stream()
						.filter(propertyModel -> !propertyModel.isItemProperty() && !propertyModel.isGroupColumn()).collect(Collectors.toList());
				List<PropertyModel> itemPropertyModels = componentModel.getProperties().stream()
								.filter(propertyModel -> propertyModel.isItemProperty() && !propertyModel.isGroupColumn()).collect(Collectors.toList());
				String url = formatter.formatCellValue(firstRow.getCell(0));
				Node componentNode = createComponentNode(url, componentModel, session);
				addComponentProperties(firstRow, parentPropertyModels, componentNode);
				// For a group whose rows are 3 and 7, this creates item/item0 from row 3 and
				// item/item1 from row 7.
				Node itemWrapperNode = componentNode.addNode("item");
				for (int i = 0; i < rowList.size(); i++) {
					Row row = rowList.get(i);
					Node itemNode = itemWrapperNode.addNode("item" + i);
					addComponentProperties(row, itemPropertyModels, itemNode);
				}
			}
		}
	}

	/**
	 * Creates the component.
	 * 
	 * @param url
	 * @param row
	 * @param componentModel
	 * @param resourceResolver
	 * @param session
	 * @throws RepositoryException
	 */
	private void createComponent(String url, Row row, ComponentModel componentModel, ResourceResolver resourceResolver,
	        Session session) throws RepositoryException {
		Node componentNode = createComponentNode(url, componentModel, session);
		addComponentProperties(row, componentModel, componentNode);
	}
	
	/**
	 * Creates the component node under the page's responsive grid.
	 *
	 * @param url
	 * @param componentModel
	 * @param session
	 * @return
	 * @throws RepositoryException
	 */
	private Node createComponentNode(String url, ComponentModel componentModel, Session session)
			throws RepositoryException {
		// For url "/content/site/en" the path is
		// "/content/site/en/jcr:content/root/responsivegrid". getNode throws if that node is
		// absent, and migrate catches the exception.
		String responsiveGridPath = new StringBuilder().append(url).append("/").append("jcr:content").append("/").append("root").append("/")
		        .append("responsivegrid").toString();
		Node responsiveGridNode = session.getNode(responsiveGridPath);
		String validName = JcrUtil.createValidName(componentModel.getComponentName());
		String componentName = validName + "-1";
		Node componentNode = null;
		// The first node is named name-1, and later ones take the highest numeric suffix plus one.
		// With title-1 and title-3 present, max is 3 and the new node is title-4. A matching name
		// whose suffix is not numeric counts as 0 via NumberUtils.toInt. The stream is never empty
		// here, because name-1 itself matches the pattern.
		if(responsiveGridNode.hasNode(componentName)) {
			List<Node> oldNodes = Lists.newArrayList(responsiveGridNode.getNodes(validName + "*"));
			List<String> oldNodeNames = new ArrayList<>();
			for(Node oldNode : oldNodes) {
				oldNodeNames.add(oldNode.getName());
			}
			int max = oldNodeNames.stream()
							.map(oldNodeName -> StringUtils.remove(oldNodeName, validName + "-"))
							.map(nodeSuffix -> NumberUtils.toInt(nodeSuffix))
							.max(Integer::compareTo)
							.get();
			String componentNewName = validName + "-" + (max + 1);
			componentNode = responsiveGridNode.addNode(componentNewName);
		} else {
			componentNode = responsiveGridNode.addNode(componentName);
		}
		// The resource type comes from the model's component path, which ties the node to its
		// rendering component.
		componentNode.setProperty("sling:resourceType", componentModel.getComponentPath());
		return componentNode;
	}

	/**
	 * Adds the component properties.
	 * 
	 * @param row
	 * @param componentModel
	 * @param componentNode
	 * @throws RepositoryException
	 */
	private void addComponentProperties(Row row, ComponentModel componentModel, Node componentNode) throws RepositoryException {
		// Every property of the model is written, whatever its group or item flags. A missing cell
		// is written as an empty string.
		List<PropertyModel> propertyModels = componentModel.getProperties();
		DataFormatter dataFormatter = new DataFormatter();
		for (PropertyModel propertyModel : propertyModels) {
			String propertyValue = dataFormatter.formatCellValue(row.getCell(propertyModel.getColumnIndex()));
			componentNode.setProperty(propertyModel.getPropertyName(), propertyValue);
		}
	}
	
	/**
	 * The multifield path uses this overload, with the parent or item property lists already
	 * filtered.
	 */
	private void addComponentProperties(Row row, List<PropertyModel> propertyModels, Node componentNode) throws RepositoryException {
		DataFormatter dataFormatter = new DataFormatter();
		for (PropertyModel propertyModel : propertyModels) {
			String propertyValue = dataFormatter.formatCellValue(row.getCell(propertyModel.getColumnIndex()));
			componentNode.setProperty(propertyModel.getPropertyName(), propertyValue);
		}
	}
}
