/*
 * Checks that the two Configuration classes load component models whose names, resource types and
 * group columns agree, and that ComponentMigration.migrate, given the caller's session, adds
 * numbered components into pages that already exist on a fresh AEM server. Results are read back
 * through a second session, so only saved changes count. Each sheet is built with row(), which
 * leaves gaps where row indexes are skipped.
 */
package com.solvonor.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.day.cq.commons.jcr.JcrUtil;
import com.solvonor.core.models.ComponentModel;
import com.solvonor.core.models.PropertyModel;
import com.solvonor.core.stubs.AemServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * Components added with a session of the caller's own, for the models that
 * the Configuration classes load from the classpath.
 */
public class ComponentMigrationTest {

	@Test
	public void bothConfigurationsLoadTheirModels() {
		// The utils Configuration holds 13 models, while the services one holds only the seven
		// sheets listed below, in that order.
		List<ComponentModel> models = new com.solvonor.core.utils.Configuration().getComponentModels();
		assertEquals(13, models.size());
		List<String> services = new Configuration().getComponentModels().stream().map(ComponentModel::getSheetName)
				.collect(Collectors.toList());
		assertEquals(Arrays.asList("Title", "FormButton", "HTML", "Image", "ImageText", "Accordion", "List"), services);
		for (ComponentModel model : models) {
			String name = model.getComponentName();
			// createValidName returning the name unchanged means it can be used as a JCR node name
			// as it is.
			assertEquals(name, JcrUtil.createValidName(name));
			assertTrue(name, model.getComponentPath().startsWith("solvonor/components/"));
			long groups = model.getProperties().stream().filter(PropertyModel::isGroupColumn).count();
			// A multi field model must have exactly one group column, and any other model none.
			assertEquals(name, model.isMultiField() ? 1 : 0, groups);
		}
	}

	@Test
	public void migrateAddsSingleAndMultiFieldComponentsToExistingPages() throws Exception {
		// Port 0 and a nanoTime folder give each run its own server and repository.
		AemServer aem = new AemServer(0, new File("target/aem-" + System.nanoTime()));
		Session session = JcrUtils.getRepository(aem.getUrl())
				.login(new SimpleCredentials("admin", "admin".toCharArray()), "crx.default");
		try {
			for (String page : new String[] { "/content/a", "/content/b" }) {
				// The pages are made first, because this migrate only adds components under an
				// existing responsivegrid.
				JcrUtils.getOrCreateByPath(page + "/jcr:content/root/responsivegrid", "nt:unstructured", session);
			}
			Workbook workbook = new XSSFWorkbook();
			Sheet image = workbook.createSheet("Image");
			row(image, 0, "URL", "File", "Alt", "Link");
			row(image, 1, "/content/a", "/content/dam/a.png", "A picture", "/content/b");
			row(image, 2, "/content/b", "/content/dam/b.png", "B picture", "");
			// Index 3 is left empty; for this single-field sheet the test expects the row after
			// the gap to be left out, so /content/a gets no image-2.
			row(image, 4, "/content/a", "/content/dam/c.png", "After an empty row", "");
			Sheet list = workbook.createSheet("List");
			row(list, 0, "URL", "Group", "Title", "Text", "Link");
			row(list, 1, "/content/a", "links", "Links", "one", "/content/1");
			// Index 2 is empty, yet this multi-field row still joins the group "links" as item1;
			// its empty Title leaves list-1's title from the first row.
			row(list, 3, "/content/a", "links", "", "two", "/content/2");

			// Notice is one of the models that only the fuller utils.Configuration has.
			Sheet notice = workbook.createSheet("Notice");
			row(notice, 0, "URL", "Title", "Text");
			row(notice, 1, "/content/b", "Closed", "Closed on Sunday");

			// Only the caller's session is passed; the fresh session below can see the nodes only
			// if they were saved.
			ComponentMigration.migrate(workbook, session);

			Session fresh = JcrUtils.getRepository(aem.getUrl())
					.login(new SimpleCredentials("admin", "admin".toCharArray()), "crx.default");
			Node grid = fresh.getNode("/content/a/jcr:content/root/responsivegrid");
			assertEquals("A picture", grid.getProperty("image-1/alt").getString());
			assertFalse(grid.hasNode("image-2"));
			assertEquals("/content/dam/b.png",
					fresh.getProperty("/content/b/jcr:content/root/responsivegrid/image-1/fileReference").getString());
			assertEquals("Links", grid.getProperty("list-1/title").getString());
			assertEquals("two", grid.getProperty("list-1/item/item1/text").getString());
			// Both List rows share the group "links", so they make one component with two items.
			assertFalse(grid.hasNode("list-2"));
			assertEquals("Closed on Sunday",
					fresh.getProperty("/content/b/jcr:content/root/responsivegrid/notice-1/text").getString());
			fresh.logout();
		} finally {
			session.logout();
			// The session logs out before the server that holds its repository stops.
			aem.stop();
		}
	}

	private static void row(Sheet sheet, int index, String... cells) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < cells.length; i++) {
			// Every cell gets a string value, and the row is created even when it has no cells.
			row.createCell(i).setCellValue(cells[i]);
		}
	}
}
