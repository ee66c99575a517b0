/*
 * Starts one AEM server for the whole class and migrates workbooks built by pages(), whose page
 * rows fill columns 1 to 22 with "valueN" except a few columns set to templates, lists, vanity
 * paths and related pages. The tests cover the validation message, page properties and lists, a
 * second run over the same page, the end of the page rows, parent pages, and component numbering.
 * Since all tests share one repository, each uses its own URLs. Results are read back through
 * login(), a separate session, so only saved changes count.
 */
package com.solvonor.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvonor.core.models.PropertyModel;
import com.solvonor.core.stubs.AemServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Workbooks built with POI, migrated into the AEM stand-in through its
 * JCR remoting URL, and read back from a fresh session.
 */
public class ContentMigrationTest {

	/**
	 * Template labels from column 1; migrate() maps JP to /conf/jp and site/jp and FREE to
	 * /conf/free and site/free, and the tests expect any other label to give an empty cq:template.
	 */
	static final String JP = "Bank Japanese frequent use";
	static final String FREE = "Common free template (Japanese)";

	static AemServer aem;

	@BeforeClass
	public static void startAem() throws Exception {
		// Port 0 and a nanoTime folder keep this repository apart from other runs.
		aem = new AemServer(0, new File("target/aem-" + System.nanoTime()));
	}

	@AfterClass
	public static void stopAem() throws Exception {
		aem.stop();
	}

	/** Sets the given cells of a row; null leaves a cell out. */
	static Row row(Sheet sheet, int index, String... cells) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < cells.length; i++) {
			// A null leaves the cell missing rather than blank, which is how a row without a URL
			// is built.
			if (cells[i] != null) {
				row.createCell(i).setCellValue(cells[i]);
			}
		}
		return row;
	}

	/** A workbook whose first sheet has a header and one page row per URL, with columns 1 to 22. */
	static Workbook pages(String template, String... urls) {
		Workbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet("Pages");
		row(sheet, 0, "URL");
		for (int i = 0; i < urls.length; i++) {
			// 23 cells: column 0 for the URL and columns 1 to 22 for the values.
			String[] cells = new String[23];
			for (int column = 1; column < cells.length; column++) {
				cells[column] = "value" + column;
			}
			cells[0] = urls[i];
			cells[1] = template;
			// The blank line between the two entries is expected to be skipped, giving only item0
			// and item1.
			cells[6] = "/etc/a.css\n\n/etc/b.css";
			cells[7] = "/etc/a.js";
			cells[8] = "Japanese";
			// One vanity path per line, expected to become a multi-valued sling:vanityPath.
			cells[13] = "/vanity/one\n/vanity/two";
			// One related page per line as URL|label; the tests expect "Previous article" to give
			// previous, "Original article" first, and a line without a label an empty type.
			cells[22] = "/content/x|Previous article\n/content/y|Original article\n/content/z";
			row(sheet, i + 1, cells);
		}
		return workbook;
	}

	static List<String> migrate(Workbook workbook) {
		// Arguments: workbook, repository URL, user, password, template and resource type for JP,
		// the same for FREE, then the project name "proj", which is one of the path segments that
		// get no page content.
		return new ContentMigration().migrate(workbook, aem.getUrl(), "admin", "admin", "/conf/jp", "site/jp",
				"/conf/free", "site/free", "proj");
	}

	static Session login() throws Exception {
		// The workspace is named explicitly; every session here uses crx.default.
		return JcrUtils.getRepository(aem.getUrl()).login(new SimpleCredentials("admin", "admin".toCharArray()),
				"crx.default");
	}

	static List<String> childNames(Node node) throws Exception {
		List<String> names = new ArrayList<>();
		// Children come back in node order, so the assertions also check their order.
		for (Node child : JcrUtils.getChildNodes(node)) {
			names.add(child.getName());
		}
		return names;
	}

	@Test
	public void validateExcelFileNamesTheFirstRowWithoutUrl() {
		Workbook workbook = pages(JP, "/content/web/proj/ja/a", "/content/web/proj/ja/b");
		assertEquals("", new ContentMigration().validateExcelFile(workbook));
		// Index 3 is the first row without a URL, reported as row 4, so the message counts rows
		// from 1.
		row(workbook.getSheetAt(0), 3, null, JP);
		row(workbook.getSheetAt(0), 4, null, JP);
		assertEquals("Url is required at row 4", new ContentMigration().validateExcelFile(workbook));
		// With index 2 removed, the missing row comes first and is reported as row 3, so an absent
		// row counts as one without a URL.
		workbook.getSheetAt(0).removeRow(workbook.getSheetAt(0).getRow(2));
		assertEquals("Url is required at row 3", new ContentMigration().validateExcelFile(workbook));
	}

	@Test
	public void migrateBuildsOnePagePerRowWithItsPropertiesAndLists() throws Exception {
		Workbook workbook = pages(JP, "/content/web/proj/ja/news/first", "/content/web/proj/ja/news/second");
		// migrate returns the page URLs in row order.
		assertEquals(Arrays.asList("/content/web/proj/ja/news/first", "/content/web/proj/ja/news/second"),
				migrate(workbook));

		Session session = login();
		Node content = session.getNode("/content/web/proj/ja/news/second/jcr:content");
		assertEquals("cq:Page", content.getParent().getPrimaryNodeType().getName());
		List<PropertyModel> pageProperties = new Configuration().getPagePropertiesModels();
		// Each of the 16 page properties must hold "value" plus its column, e.g. column 2 gives
		// value2.
		assertEquals(16, pageProperties.size());
		for (PropertyModel property : pageProperties) {
			assertEquals(property.getPropertyName(), "value" + property.getColumnIndex(),
					content.getProperty(property.getPropertyName()).getString());
		}
		assertEquals("/conf/jp", content.getProperty("cq:template").getString());
		assertEquals("site/jp", content.getProperty("sling:resourceType").getString());
		// The label "Japanese" in column 8 becomes the language code ja.
		assertEquals("ja", content.getProperty("jcr:language").getString());
		assertEquals(Arrays.asList("item0", "item1"), childNames(content.getNode("cssList")));
		assertEquals("/etc/b.css", content.getProperty("cssList/item1/css").getString());
		assertEquals("/etc/a.js", content.getProperty("jsList/item0/javascript").getString());
		Value[] vanity = content.getProperty("sling:vanityPath").getValues();
		assertEquals(2, vanity.length);
		assertEquals("/vanity/two", vanity[1].getString());
		assertEquals("/content/x", content.getProperty("relatedPage/item0/relatedPageURL").getString());
		assertEquals("previous", content.getProperty("relatedPage/item0/relatedPageType").getString());
		assertEquals("first", content.getProperty("relatedPage/item1/relatedPageType").getString());
		assertEquals("/content/z", content.getProperty("relatedPage/item2/relatedPageURL").getString());
		// The third line has no label, so its type is empty while its URL is still kept.
		assertEquals("", content.getProperty("relatedPage/item2/relatedPageType").getString());
		assertTrue(content.hasNode("root/responsivegrid"));

		// Parent pages get content, but for content, web, the project, bk, ja and en.
		assertEquals("/conf/jp", session.getProperty("/content/web/proj/ja/news/jcr:content/cq:template").getString());
		// news gets content with the row's template, while content, web, the project and ja get
		// none.
		for (String skipped : new String[] { "/content", "/content/web", "/content/web/proj", "/content/web/proj/ja" }) {
			assertFalse(skipped, session.nodeExists(skipped + "/jcr:content"));
		}
		session.logout();
	}

	@Test
	public void secondRunReplacesListsAndOtherLabelsGiveEmptyValues() throws Exception {
		String url = "/content/web/proj/en/bk/rerun";
		// The first run uses FREE; the second uses an unknown label, one stylesheet, French and
		// one vanity path.
		migrate(pages(FREE, url));
		Workbook workbook = pages("Other template", url);
		Row row = workbook.getSheetAt(0).getRow(1);
		row.getCell(6).setCellValue("/etc/c.css");
		row.getCell(8).setCellValue("French");
		row.getCell(13).setCellValue("/vanity/three");
		migrate(workbook);

		Session session = login();
		Node content = session.getNode(url + "/jcr:content");
		// The second run replaces the list rather than appending to it, so only item0 remains.
		assertEquals(Arrays.asList("item0"), childNames(content.getNode("cssList")));
		assertEquals("/etc/c.css", content.getProperty("cssList/item0/css").getString());
		assertEquals(1, content.getProperty("sling:vanityPath").getValues().length);
		// An unknown label writes an empty template and an empty language instead of keeping the
		// values of the first run.
		assertEquals("", content.getProperty("cq:template").getString());
		assertEquals("", content.getProperty("jcr:language").getString());
		assertFalse(session.nodeExists("/content/web/proj/en/bk/jcr:content"));
		assertFalse(session.nodeExists("/content/web/proj/en/jcr:content"));
		session.logout();

		Workbook free = pages(FREE, url);
		// The third run goes back to FREE with English, giving the free template and resource type
		// and the language en.
		free.getSheetAt(0).getRow(1).getCell(8).setCellValue("English");
		migrate(free);
		session = login();
		assertEquals("/conf/free", session.getProperty(url + "/jcr:content/cq:template").getString());
		assertEquals("site/free", session.getProperty(url + "/jcr:content/sling:resourceType").getString());
		assertEquals("en", session.getProperty(url + "/jcr:content/jcr:language").getString());
		session.logout();
	}

	@Test
	public void firstRowWithoutUrlEndsThePages() throws Exception {
		// The middle URL is an empty string cell, and the rows stop there, so the third page is
		// never made.
		Workbook workbook = pages(JP, "/content/web/proj/ja/gap/before", "", "/content/web/proj/ja/gap/after");
		assertEquals(Arrays.asList("/content/web/proj/ja/gap/before"), migrate(workbook));
		Session session = login();
		assertFalse(session.nodeExists("/content/web/proj/ja/gap/after"));

		// An empty row ends them too.
		workbook = pages(JP, "/content/web/proj/ja/empty/before", "", "/content/web/proj/ja/empty/after");
		// With the middle row removed altogether, the rows end in the same place.
		workbook.getSheetAt(0).removeRow(workbook.getSheetAt(0).getRow(2));
		assertEquals(Arrays.asList("/content/web/proj/ja/empty/before"), migrate(workbook));
		// refresh(false) drops local changes and shows what the other session saved.
		session.refresh(false);
		// Column 2 is jcr:title, so value2 shows the first page was written in full.
		assertEquals("value2", session.getProperty("/content/web/proj/ja/empty/before/jcr:content/jcr:title").getString());
		assertFalse(session.nodeExists("/content/web/proj/ja/empty/after"));
		session.logout();
	}

	@Test
	public void childPagesLeaveTheContentOfExistingParentPages() throws Exception {
		String parent = "/content/web/proj/ja/parent";
		migrate(pages(JP, parent));
		Session session = login();
		// A component added by hand shows whether migrating a child page touches the parent's
		// existing content.
		session.getNode(parent + "/jcr:content/root/responsivegrid").addNode("title-1");
		session.save();
		migrate(pages(FREE, parent + "/child"));
		session.refresh(false);
		assertTrue(session.nodeExists(parent + "/jcr:content/root/responsivegrid/title-1"));
		assertEquals("/conf/jp", session.getProperty(parent + "/jcr:content/cq:template").getString());
		assertEquals("/conf/free", session.getProperty(parent + "/child/jcr:content/cq:template").getString());
		session.logout();
	}

	@Test
	public void migrateComponentAddsNumberedComponentsAndItemsInSheetOrder() throws Exception {
		String url = "/content/web/proj/ja/components";
		Workbook workbook = pages(JP, url);
		Sheet title = workbook.createSheet("Title");
		row(title, 0, "URL", "Title", "Type");
		row(title, 1, url, "First title", "h1");
		row(title, 2, url, "Second title", "h2");
		// Index 3 is empty; the test expects this row after the gap to be left out, so only two
		// titles are made.
		row(title, 4, url, "After an empty row", "h3");
		Sheet accordion = workbook.createSheet("Accordion");
		row(accordion, 0, "URL", "Group", "Heading", "Item title", "Item text");
		row(accordion, 1, url, "Zeta", "Zeta heading", "z1", "first of Zeta");
		row(accordion, 2, url, "Alpha", "Alpha heading", "a1", "first of Alpha");
		// This row after the gap still joins the Zeta group as its second item; its heading is not
		// used, since Zeta's heading comes from its first row.
		row(accordion, 4, url, "Zeta", "ignored", "z2", "second of Zeta");

		assertEquals(Arrays.asList(url), new ContentMigration().migrateComponent(workbook, aem.getUrl(), "admin",
				"admin", "/conf/jp", "site/jp", "/conf/free", "site/free", "proj"));

		Session session = login();
		Node grid = session.getNode(url + "/jcr:content/root/responsivegrid");
		// Components are numbered per type from 1 in sheet order, and groups follow their first
		// row, so Zeta comes before Alpha.
		assertEquals(Arrays.asList("title-1", "title-2", "accordion-1", "accordion-2"), childNames(grid));
		assertEquals("First title", grid.getProperty("title-1/jcr:title").getString());
		assertEquals("h2", grid.getProperty("title-2/type").getString());
		assertEquals("solvonor/components/title", grid.getProperty("title-2/sling:resourceType").getString());
		Node zeta = grid.getNode("accordion-1");
		assertEquals("Zeta heading", zeta.getProperty("heading").getString());
		// The group column decides the grouping but is not written as a property.
		assertFalse(zeta.hasProperty("group"));
		assertEquals(Arrays.asList("item0", "item1"), childNames(zeta.getNode("item")));
		assertEquals("z1", zeta.getProperty("item/item0/title").getString());
		assertEquals("second of Zeta", zeta.getProperty("item/item1/text").getString());
		assertEquals("Alpha heading", grid.getProperty("accordion-2/heading").getString());
		assertEquals(Arrays.asList("item0"), childNames(grid.getNode("accordion-2/item")));
		session.logout();
	}
}
