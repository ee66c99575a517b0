package com.solvonor.core.services;

import com.day.cq.commons.jcr.JcrUtil;
import com.google.common.collect.Lists;
import com.solvonor.core.models.ComponentModel;
import com.solvonor.core.models.PropertyModel;
import com.solvonor.core.utils.Configuration;
import com.solvonor.core.utils.ExcelUtil;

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

	/** The formatter. */
	private static final DataFormatter formatter = new DataFormatter();

	/**
	 * Migrate.
	 *
	 * @param workbook  the workbook
	 * @param session   the session
	 * @return the list
	 */
	public static List<String> migrate(Workbook workbook, Session session) {
		// Models are reloaded from classpath JSON on every call, so edits to those resources apply
		// on the next run without a restart.
		Configuration configuration = new Configuration();
		List<ComponentModel> componentModels = configuration.getComponentModels();
		try {
			for (ComponentModel componentModel : componentModels) {
				Sheet sheet = workbook.getSheet(componentModel.getSheetName());
				// ExcelUtil gives the last row index with data; adding 1 makes it an exclusive
				// bound. Example: data ending at index 12 gives 13, so rows 1 to 12 are read. Row
				// 0 is always skipped.
				int lastRowNum = ExcelUtil.getLastRowWithData(sheet) + 1;
				if (componentModel.isMultiField()) {
					createMultiFieldComponent(componentModel, sheet, lastRowNum, session);
				} else {
					for (int i = 1; i < lastRowNum; i++) {
						Row row = sheet.getRow(i);
						String url = row == null ? "" : formatter.formatCellValue(row.getCell(0));
						// The first empty row, or row with a blank URL in column 0, ends this sheet;
						// any rows below it are ignored.
						if (StringUtils.isBlank(url)) {
							break;
						}
						createComponent(url, row, componentModel, null, session);
					}
				}
			}
			// There is one save for all models. If any step throws, this line is never reached, so
			// this method saves none of the pending nodes from the run.
			session.save();
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers cannot tell success from failure by the
			// result.
			log.error("Error in migrate method of ContentMigrationServiceImpl: ", e);
		}
		// Always returns an empty list.
		return Collections.emptyList();
	}

	/**
	 * Creates the multi field component.
	 *
	 * @param componentModel the component model
	 * @param sheet          the sheet
	 * @param lastRowNum     the last row num
	 * @param session        the session
	 * @throws RepositoryException the repository exception
	 */
	private static void createMultiFieldComponent(ComponentModel componentModel, Sheet sheet, int lastRowNum, Session session)
	        throws RepositoryException {
		// Rows are taken as-is from index 1. No blank-URL cut-off is applied here, unlike the
		// single-row path.
		List<Row> rows = new ArrayList<>();
		for (int i = 1; i < lastRowNum; i++) {
			Row row = sheet.getRow(i);
			// An empty row has no row object and is left out.
			if (row != null) {
				rows.add(row);
			}
		}
		PropertyModel groupProperty = componentModel.getProperties().stream()
		        .filter(propertyModel -> propertyModel.isGroupColumn()).findFirst().orElse(null);
		int groupColumnIndex = Optional.ofNullable(groupProperty).map(propertyModel -> propertyModel.getColumnIndex())
		        .orElse(-1);
		// A model without a group column property creates nothing.
		if (groupColumnIndex != -1) {
			// Each distinct formatted value in the group column becomes one component. A missing
			// cell formats as "", so rows without a group value form their own group.
			Set<String> groupList = rows.stream().map(row -> row.getCell(groupColumnIndex))
			        .map(cell -> formatter.formatCellValue(cell)).collect(Collectors.toCollection(LinkedHashSet::new));
			List<Map<String, List<Row>>> groupMapList = new ArrayList<>();
			// The set keeps the order in which groups first appear, so components for different
			// groups are created in sheet order.
			for (String group : groupList) {
				Map<String, List<Row>> groupMap = new HashMap<>();
				List<Row> groupRowList = rows.stream().filter(row -> {
					Cell cell = row.getCell(groupColumnIndex);
					String value = formatter.formatCellValue(cell);
					if (StringUtils.equals(value, group)) {
						return true;
					}
					return false;
				}).collect(Collectors.toList());
				groupMap.put(group, groupRowList);
				groupMapList.add(groupMap);
			}
			for (Map<String, List<Row>> map : groupMapList) {
				// Each map holds exactly one key, so element 0 is that group. Sorting by row
				// number makes item numbering follow sheet order.
				List<Row> rowList = Lists.newArrayList(map.get(map.keySet().toArray()[0]));
				rowList.sort(Comparator.comparingInt(Row::getRowNum));
				// The group list is never empty, because each group value came from at least one
				// row.
				Row firstRow = rowList.get(0);
				List<PropertyModel> parentPropertyModels = componentModel.getProperties().stream()
				        .filter(propertyModel -> !propertyModel.isItemProperty() && !propertyModel.isGroupColumn())
				        .collect(Collectors.toList());
				List<PropertyModel> itemPropertyModels = componentModel.getProperties().stream()
				        .filter(propertyModel -> propertyModel.isItemProperty() && !propertyModel.isGroupColumn())
				        .collect(Collectors.toList());
				// Only the first row of a group supplies the page path and parent properties.
				// Column 0 in later rows is not read.
				String url = formatter.formatCellValue(firstRow.getCell(0));
				Node componentNode = createComponentNode(url, componentModel, session);
				addComponentProperties(firstRow, parentPropertyModels, componentNode);
				// Items become item0, item1, and so on, in sheet order. Example: rows 4, 7 and 9
				// produce item0, item1 and item2.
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
	 * @param url               the url
	 * @param row               the row
	 * @param componentModel    the component model
	 * @param resourceResolver  the resource resolver
	 * @param session           the session
	 * @throws RepositoryException the repository exception
	 */
	private static void createComponent(String url, Row row, ComponentModel componentModel,
	        ResourceResolver resourceResolver, Session session) throws RepositoryException {
		// Every configured property of the model is written, including item and group ones.
		Node componentNode = createComponentNode(url, componentModel, session);
		addComponentProperties(row, componentModel, componentNode);
	}

	/**
	 * Creates the component node.
	 *
	 * @param url            the url
	 * @param componentModel the component model
	 * @param session        the session
	 * @return the node
	 * @throws RepositoryException the repository exception
	 */
	private static Node createComponentNode(String url, ComponentModel componentModel, Session session)
	        throws RepositoryException {
		// Example: "/content/site/page" becomes
		// "/content/site/page/jcr:content/root/responsivegrid". This node must already exist, or
		// getNode throws.
		String responsiveGridPath = new StringBuilder().append(url).append("/").append("jcr:content").append("/")
		        .append("root").append("/").append("responsivegrid").toString();
		Node responsiveGridNode = session.getNode(responsiveGridPath);
		// The first instance on a page is always named with the suffix -1.
		String validName = JcrUtil.createValidName(componentModel.getComponentName());
		String componentName = validName + "-1";
		Node componentNode = null;
		if (responsiveGridNode.hasNode(componentName)) {
			List<Node> oldNodes = Lists.newArrayList(responsiveGridNode.getNodes(validName + "*"));
			List<String> oldNodeNames = new ArrayList<>();
			for (Node oldNode : oldNodes) {
				oldNodeNames.add(oldNode.getName());
			}
			// The text after "name-" is parsed as an int, and non-numeric suffixes count as 0.
			// Example: title-1 and title-3 give max 3, so the new node is title-4.
			int max = oldNodeNames.stream()
			        .map(oldNodeName -> StringUtils.remove(oldNodeName, validName + "-"))
			        .map(nodeSuffix -> NumberUtils.toInt(nodeSuffix)).max(Integer::compareTo).get();
			String componentNewName = validName + "-" + (max + 1);
			componentNode = responsiveGridNode.addNode(componentNewName);
		} else {
			componentNode = responsiveGridNode.addNode(componentName);
		}
		componentNode.setProperty("sling:resourceType", componentModel.getComponentPath());
		return componentNode;
	}

	/**
	 * Adds the component properties.
	 *
	 * @param row            the row
	 * @param componentModel the component model
	 * @param componentNode  the component node
	 * @throws RepositoryException the repository exception
	 */
	private static void addComponentProperties(Row row, ComponentModel componentModel, Node componentNode)
	        throws RepositoryException {
		// Values are always stored as formatted strings, whatever the cell type. Empty or missing
		// cells are written as "".
		List<PropertyModel> propertyModels = componentModel.getProperties();
		DataFormatter dataFormatter = new DataFormatter();
		for (PropertyModel propertyModel : propertyModels) {
			String propertyValue = dataFormatter.formatCellValue(row.getCell(propertyModel.getColumnIndex()));
			componentNode.setProperty(propertyModel.getPropertyName(), propertyValue);
		}
	}

	/**
	 * Adds the component properties.
	 *
	 * @param row              the row
	 * @param propertyModels   the property models
	 * @param componentNode    the component node
	 * @throws RepositoryException the repository exception
	 */
	private static void addComponentProperties(Row row, List<PropertyModel> propertyModels, Node componentNode)
	        throws RepositoryException {
		// Only the given subset of properties is written, so parent and item properties can land
		// on different nodes.
		DataFormatter dataFormatter = new DataFormatter();
		for (PropertyModel propertyModel : propertyModels) {
			String propertyValue = dataFormatter.formatCellValue(row.getCell(propertyModel.getColumnIndex()));
			componentNode.setProperty(propertyModel.getPropertyName(), propertyValue);
		}
	}
}
