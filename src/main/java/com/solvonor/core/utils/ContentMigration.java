package com.solvonor.core.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one page per row of the first sheet. Column 0 is the page path, and columns 1 to 22 each
 * feed one property or child list on that page's jcr:content. Every add method overwrites, so
 * running the same workbook again rewrites the same pages instead of duplicating them.
 */
public class ContentMigration {

    private static final Logger log = LoggerFactory.getLogger(ContentMigration.class);
    /**
     * Shared across calls. formatCellValue turns a missing (null) cell into an empty string, which
     * is why the add methods can write blank values without null checks.
     */
    private static final DataFormatter formatter = new DataFormatter();

    /**
     * This method migrates page data from the Excel workbook into the AEM repository
     * 
     * @param workbook    the Excel workbook to be migrated
     * @param urlServer   - AEM's url to connect
     * @param user        - AEM's username to connect
     * @param pw          - AEM's password to connect
     * @param Temp_JP     the Japanese template path
     * @param Resource_JP the Japanese resource type
     * @param Temp_Free the free template path
     * @param Resource_Free the free resource type        
     * @param Project the project path segment, skipped when creating parent pages 
     */
    public List<String> migrate(Workbook workbook, String urlServer, String user, String pw, String Temp_JP, String Resource_JP, String Temp_Free, String Resource_Free, String Project) {
        // Any failure is logged and swallowed, and the URLs gathered so far are still returned.
        // Rows before the failing one may already be committed by the auto-save in
        // createPageWithJcrContentNodeAndParsys, even though the final save is skipped.
        long startTime = System.currentTimeMillis();
        List<String> urlList = new ArrayList<>();
        Session session = null;

        try {
            Repository repository = JcrUtils.getRepository(urlServer);
            session = repository.login(new SimpleCredentials(user, pw.toCharArray()), "crx.default");
            log.info("login success");
                
            process(workbook, null, session, urlList, Temp_JP, Resource_JP, Temp_Free, Resource_Free, Project);

            session.save();
        } catch (Exception e) {
            log.error("Error in migrate method of ContentMigrationServiceImpl: ", e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }

        long executedTime = System.currentTimeMillis() - startTime;
        log.info("Executed Time : " + executedTime + " ms");
        return urlList;
    }

    /**
     * Same page pass as migrate, followed by a second pass over the same workbook by
     * ComponentMigration. The pages are saved before that pass starts, so if it fails the pages
     * remain and only its own changes stay unsaved.
     */
    public List<String> migrateComponent(Workbook workbook, String urlServer, String user, String pw, String Temp_JP, String Resource_JP, String Temp_Free, String Resource_Free, String Project) {
        long startTime = System.currentTimeMillis();
        List<String> urlList = new ArrayList<>();
        Session session = null;
        try {
            Repository repository = JcrUtils.getRepository(urlServer);
            session = repository.login(new SimpleCredentials(user, pw.toCharArray()), "crx.default");
            log.info("login success");

            process(workbook, null, session, urlList, Temp_JP, Resource_JP, Temp_Free, Resource_Free, Project);

            session.save();

            ComponentMigration componentMigration = new ComponentMigration();
            componentMigration.migrate(workbook, session);

            session.save();
        } catch (Exception e) {
            log.error("Error in migrate method of ContentMigrationServiceImpl: ", e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }

        long executedTime = System.currentTimeMillis() - startTime;
        log.info("Executed Time : " + executedTime + " ms");
        return urlList;
    }

    /**
     * This method validate the excel file
     * 
     * @param workbook the workbook to be validated
     */
    public String validateExcelFile(Workbook workbook) {
        // Checks only that every row below the header has a path in column 0. Returns an empty
        // string when all rows pass; otherwise it returns the message for the first failing row
        // and stops.
        String error = "";
        Sheet sheet = workbook.getSheetAt(0);
        // The result is used as a row index, so adding 1 makes it the exclusive loop bound. Row 0
        // is the header and is skipped.
        int lastRowNum = ExcelUtil.getLastRowWithData(sheet) + 1;

        for (int i = 1; i < lastRowNum; i++) {
            Row row = sheet.getRow(i);
            // i + 1 turns the 0-based row index into the row number a spreadsheet shows, e.g.
            // index 1 is reported as row 2.
            error = validateRow(row, i + 1);
            if (StringUtils.isNotBlank(error)) {
                break;
            }
        }

        return error;
    }

    /**
     * This method validate the row
     * 
     * @param row the row to be validated
     * @param i   the row index
     */
    private String validateRow(Row row, int i) {
        if (row == null || ExcelUtil.isCellEmpty(row.getCell(0))) {
            return "Url is required at row " + i;
        }
        
        return "";
    }

    /**
     * This method processing the workbook and build from it pages
     * 
     * @param workbook        - the Excel workbook
     * @param resourceResolver - the resource resolver
     * @param session         - AEM's session             
     * @param Temp_JP         the Japanese template path
     * @param Resource_JP     the Japanese resource type
     * @param Temp_Free the free template path
     * @param Resource_Free the free resource type
     * @param Project the project path segment, skipped when creating parent pages    
     */
    private void process(Workbook workbook, ResourceResolver resourceResolver, Session session, List<String> urlList, String Temp_JP, String Resource_JP, String Temp_Free, String Resource_Free, String Project)
            throws RepositoryException {
        Sheet sheet = workbook.getSheetAt(0);
        int lastRowNum = ExcelUtil.getLastRowWithData(sheet) + 1;

        // Unlike validateExcelFile, which checks every row, this loop stops at the first blank
        // path or empty row, so rows after a gap are never migrated.
        for (int i = 1; i < lastRowNum; i++) {
            Row row = sheet.getRow(i);

            String url = row == null ? "" : formatter.formatCellValue(row.getCell(0));
            if (StringUtils.isBlank(url)) {
                break;
            }

            log.info("URL: {}", url);
            createPage(row, resourceResolver, session, Temp_JP, Resource_JP, Temp_Free, Resource_Free, Project);
            // Added only after createPage returns, so the list names the rows whose page was
            // built.
            urlList.add(url);
        }
    }

    /**
     * This method create page from row's data
     * 
     * @param row         the row of the workbook
     * @param resourceResolver the resource resolver
     * @param session the JCR session      
     * @param Temp_JP         the Japanese template path
     * @param Resource_JP     the Japanese resource type
     * @param Temp_Free the free template path
     * @param Resource_Free the free resource type        
     * @param Project the project path segment, skipped when creating parent pages       
     */
    private void createPage(Row row, ResourceResolver resourceResolver, Session session, String Temp_JP, String Resource_JP, String Temp_Free, String Resource_Free, String Project) throws RepositoryException {
        String path = formatter.formatCellValue(row.getCell(0));
        // The page is created before its ancestors. getOrCreateByPath already makes missing
        // intermediate nodes as cq:Page, so createParentPage only has to give them content.
        Node jcrContentNode = createPageWithJcrContentNodeAndParsys(session, path);
        // createParentPage walks every segment, but gives content and this row's template only to
        // those that have no jcr:content yet, so existing ancestors and this page keep theirs.
        createParentPage(path, row, resourceResolver, session, Temp_JP, Resource_JP, Temp_Free, Resource_Free, Project);

        addTemplate(row, jcrContentNode, Temp_JP, Resource_JP, Temp_Free, Resource_Free);
        addTitle(row, jcrContentNode);
        addPageTitle(row, jcrContentNode);
        addMetaKeyword(row, jcrContentNode);
        addMetaDescription(row, jcrContentNode);
        addReferenceCSS(row, jcrContentNode, session);
        addReferenceJS(row, jcrContentNode, session);
        addLanguage(row, jcrContentNode);
        addSiteName(row, jcrContentNode);
        addCanonicalURL(row, jcrContentNode);
        addAlternateURL(row, jcrContentNode);
        addNoIndexTag(row, jcrContentNode);
        addVanityURL(row, jcrContentNode, session);

        addOgTitle(row, jcrContentNode);
        addOgDescription(row, jcrContentNode);
        addOgType(row, jcrContentNode);
        addOgUrl(row, jcrContentNode);
        addOgImage(row, jcrContentNode);
        addOgSiteName(row, jcrContentNode);
        addFavicon(row, jcrContentNode);
        addAppIcon(row, jcrContentNode);
        addRelatedPage(row, jcrContentNode, session);
    }

    /**
     * This method create parent pages of page 
     * 
     * @param nodePath the path of page 
     * @param row the row of the workbook
     * @param resourceResolver the resource resolver
     * @param session the JCR session      
     * @param Temp_JP         the Japanese template path
     * @param Resource_JP     the Japanese resource type
     * @param Temp_Free the free template path
     * @param Resource_Free the free resource type
     * @param Project the project path segment, skipped when creating parent pages      
     */
    private void createParentPage(String nodePath, Row row, ResourceResolver resourceResolver, Session session, String Temp_JP, String Resource_JP, String Temp_Free, String Resource_Free, String Project)
            throws RepositoryException {
        try {
            // Splitting drops empty segments, so a leading "/" or a "//" yields no blank names.
            // For example, "/content/web/p/a/b" with Project "p" gives content, web, p, a, b, and
            // only "/content/web/p/a" and "/content/web/p/a/b" receive page content.
            String[] pathItems = StringUtils.split(nodePath, "/");

            String currentPath = "";
            for (String pathItem : pathItems) {
                currentPath += "/" + pathItem;
                // Matched by segment name at any depth, so a deeper segment named "ja" or "en" is
                // skipped as well, as is any page that already has content.
                if (StringUtils.equalsAny(pathItem, "content", "web", Project, "bk", "ja", "en")
                        || session.nodeExists(currentPath + "/jcr:content")) {
                    continue;
                }
                Node jcrContentNode = createPageWithJcrContentNodeAndParsys(session, currentPath);
                addTemplate(row, jcrContentNode, Temp_JP, Resource_JP, Temp_Free, Resource_Free);
            }
        } catch (Exception e) {
            // Failures here are only logged. The row carries on, and its URL is still reported.
            log.info("Error in createParentPage: {}", e);
        }
    }

    /**
     * This method create jcr:content node of page 
     * 
     * @param session the JCR session   
     * @param path the path of page    
     */
    private Node createPageWithJcrContentNodeAndParsys(Session session, String path) throws RepositoryException {
        // With autoSave true this call saves the whole session, which also commits everything
        // pending from earlier rows.
        JcrUtils.getOrCreateByPath(path, "cq:Page", "cq:Page", session, true);

        String jcrContentPath = path + "/" + "jcr:content";
        Node jcrContentNode = JcrUtils.getOrCreateByPath(jcrContentPath, "cq:PageContent", session);
        
        String rootNodePath = jcrContentPath + "/" + "root";
        Node rootNode = JcrUtils.getOrCreateByPath(rootNodePath, "nt:unstructured", session);
        rootNode.setProperty("sling:resourceType", "wcm/foundation/components/responsivegrid");

        String responsiveGridNodePath = rootNodePath + "/" + "responsivegrid";
        Node responsiveGridNode = JcrUtils.getOrCreateByPath(responsiveGridNodePath, "nt:unstructured", session);
        responsiveGridNode.setProperty("sling:resourceType", "wcm/foundation/components/responsivegrid");

        // Existing components under the grid are always removed, so an existing page loses its
        // grid content each time it is migrated.
        removeAllComponents(responsiveGridNode);

        return jcrContentNode;
    }

    /**
     * This method removes all the components from the given node
     * 
     * @param responsiveGridNode - node to remove components from 
     */
    private void removeAllComponents(Node responsiveGridNode) throws RepositoryException {
        // Copied into a list first so that removing nodes does not disturb the live iteration.
        List<Node> childNodes = Lists.newArrayList(responsiveGridNode.getNodes());
        for (Node childNode : childNodes) {
            childNode.remove();
        }
    }

    /**
     * This method gives jcr:content node template 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     * @param Temp_JP         the Japanese template path
     * @param Resource_JP     the Japanese resource type
     * @param Temp_Free the free template path
     * @param Resource_Free the free resource type   
     */
    private void addTemplate(Row row, Node jcrContentNode, String Temp_JP, String Resource_JP, String Temp_Free, String Resource_Free) throws RepositoryException {
        // Only the two exact labels map to a template. Any other text, including an empty cell,
        // writes empty strings to both properties instead of keeping the old values.
        String template = formatter.formatCellValue(row.getCell(1));
        String templatePath = "";
        String resourceType = "";
        if (StringUtils.equals(template, "Bank Japanese frequent use")) {
            templatePath = Temp_JP;
            resourceType = Resource_JP;
        } else if (StringUtils.equals(template, "Common free template (Japanese)")) {
            templatePath = Temp_Free;
            resourceType = Resource_Free;
        }
        jcrContentNode.setProperty("cq:template", templatePath);
        jcrContentNode.setProperty("sling:resourceType", resourceType);
    }

    /**
     * This method set the title proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addTitle(Row row, Node jcrContentNode) throws RepositoryException {
        String title = formatter.formatCellValue(row.getCell(2));
        jcrContentNode.setProperty("jcr:title", title);
    }

    /**
     * This method set the pageTitle proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addPageTitle(Row row, Node jcrContentNode) throws RepositoryException {
        String title = formatter.formatCellValue(row.getCell(3));
        jcrContentNode.setProperty("pageTitle", title);
    }

    /**
     * This method set the metaKeyword proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addMetaKeyword(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(4));
        jcrContentNode.setProperty("metaKeyword", value);
    }

    /**
     * This method set the metaDescription proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addMetaDescription(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(5));
        jcrContentNode.setProperty("metaDescription", value);
    }

    /**
     * This method set the cssList node for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     * @param session-       session of repository
     */
    private void addReferenceCSS(Row row, Node jcrContentNode, Session session) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(6));
        // StringUtils.split drops empty tokens, so blank lines are ignored and an empty cell gives
        // no items. A "\r\n" break leaves a trailing "\r" on each path.
        String[] paths = StringUtils.split(value, "\n");

        String cssListNodePath = jcrContentNode.getPath() + "/cssList";
        Node cssListNode = JcrUtils.getOrCreateByPath(cssListNodePath, "nt:unstructured", session);

        List<Node> itemList = IteratorUtils.toList(JcrUtils.getChildNodes(cssListNode).iterator());
        List<String> childNodeNameList = new ArrayList<>();
        for (Node node : itemList) {
            childNodeNameList.add(node.getName());
        }

        // The highest index only shows whether children exist. A child whose name is not "item"
        // followed by digits throws NumberFormatException, which ends the whole run.
        int max = childNodeNameList.stream()
            .map(name -> name.replace("item", ""))
            .map(index -> Integer.parseInt(index))
            .max(Comparator.naturalOrder())
            .orElse(-1);

        if (max != -1) {
            // Old items are all removed and the new ones are numbered from item0, e.g.
            // "a.css\n\nb.css" becomes item0 and item1.
            for (Node node : itemList) {
                node.remove();
            }
        }

        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];

            String itemNodeName = "item" + i;
            Node item = cssListNode.addNode(itemNodeName);
            item.setProperty("css", path);
            item.setProperty("encode", "utf-8");
        }
    }

    /**
     * This method set the jsList node for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     * @param session-       session of repository
     */
    private void addReferenceJS(Row row, Node jcrContentNode, Session session) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(7));
        // Same rules as addReferenceCSS: blank lines are dropped, and an empty cell leaves jsList
        // with no items.
        String[] paths = StringUtils.split(value, "\n");

        String jsListNodePath = jcrContentNode.getPath() + "/" + "jsList";
        Node jsListNode = JcrUtils.getOrCreateByPath(jsListNodePath, "nt:unstructured", session);

        List<Node> itemList = IteratorUtils.toList(JcrUtils.getChildNodes(jsListNode).iterator());
        List<String> childNodeNameList = new ArrayList<>();
        for (Node node : itemList) {
            childNodeNameList.add(node.getName());
        }

        // A child name that is not "item" plus digits throws NumberFormatException here and ends
        // the run.
        int max = childNodeNameList.stream()
            .map(name -> name.replace("item", ""))
            .map(index -> Integer.parseInt(index))
            .max(Comparator.naturalOrder())
            .orElse(-1);

        if (max != -1) {
            for (Node node : itemList) {
                node.remove();
            }
        }

        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];

            String itemNodeName = "item" + i;
            Node item = jsListNode.addNode(itemNodeName);
            item.setProperty("javascript", path);
            item.setProperty("encode", "utf-8");
        }
    }

    /**
     * This method set the language proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addLanguage(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(8));
        String language = "";
        // Only "Japanese" and "English" map to a code; anything else stores an empty jcr:language.
        if (StringUtils.equals(value, "Japanese")) {
            language = "ja";
        } else if (StringUtils.equals(value, "English")) {
            language = "en";
        }

        jcrContentNode.setProperty("jcr:language", language);
    }

    /**
     * This method set the sitename proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addSiteName(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(9));
        jcrContentNode.setProperty("sitename", value);
    }

    /**
     * This method set the canonicalLink proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addCanonicalURL(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(10));
        jcrContentNode.setProperty("canonicalLink", value);
    }

    /**
     * This method set the alternateLink proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addAlternateURL(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(11));
        jcrContentNode.setProperty("alternateLink", value);
    }

    /**
     * This method set the noIndex proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addNoIndexTag(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(12));
        jcrContentNode.setProperty("noIndex", value);
    }

    /**
     * This method set the vanityPath proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     * @param session-       session of repository
     */
    private void addVanityURL(Row row, Node jcrContentNode, Session session) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(13));
        // Each non-blank line becomes one value of the multi-valued sling:vanityPath. An empty
        // cell stores an empty array, replacing any earlier paths.
        String[] paths = StringUtils.split(value, "\n");
        ValueFactory valueFactory = session.getValueFactory();
        List<Value> values = Arrays.stream(paths)
            .map(path -> valueFactory.createValue(path))
            .collect(Collectors.toList());
            
        jcrContentNode.setProperty("sling:vanityPath", values.toArray(new Value[0]));
    }

    /**
     * This method set the ogTitle proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addOgTitle(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(14));
        jcrContentNode.setProperty("ogTitle", value);
    }

    /**
     * This method set the ogDescription proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addOgDescription(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(15));
        jcrContentNode.setProperty("ogDescription", value);
    }

    /**
     * This method set the ogType proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addOgType(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(16));
        jcrContentNode.setProperty("ogType", value);
    }

    /**
     * This method set the ogUrl proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addOgUrl(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(17));
        jcrContentNode.setProperty("ogUrl", value);
    }

    /**
     * This method set the ogImage proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addOgImage(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(18));
        jcrContentNode.setProperty("ogImage", value);
    }

    /**
     * This method set the ogSiteName proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addOgSiteName(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(19));
        jcrContentNode.setProperty("ogSiteName", value);
    }

    /**
     * This method set the favicon proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addFavicon(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(20));
        jcrContentNode.setProperty("favicon", value);
    }

    /**
     * This method set the appIcon proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     */
    private void addAppIcon(Row row, Node jcrContentNode) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(21));
        jcrContentNode.setProperty("appIcon", value);
    }

    /**
     * This method set the relatedPage proerty for jcr:content node 
     * 
     * @param row - current row in work book
     * @param jcrContentNode - the node of page
     * @param session-       session of repository
     */
    private void addRelatedPage(Row row, Node jcrContentNode, Session session) throws RepositoryException {
        String value = formatter.formatCellValue(row.getCell(22));
        String[] lines = StringUtils.split(value, "\n");

        String relatedPageNodePath = jcrContentNode.getPath() + "/relatedPage";
        Node relatedPageNode = JcrUtils.getOrCreateByPath(relatedPageNodePath, "nt:unstructured", session);

        List<Node> itemList = IteratorUtils.toList(JcrUtils.getChildNodes(relatedPageNode).iterator());
        List<String> childNodeNameList = new ArrayList<>();
        for (Node node : itemList) {
            childNodeNameList.add(node.getName());
        }

        // A child name that is not "item" plus digits throws NumberFormatException here and ends
        // the run.
        int max = childNodeNameList.stream()
            .map(name -> name.replace("item", ""))
            .map(index -> Integer.parseInt(index))
            .max(Comparator.naturalOrder())
            .orElse(-1);

        if (max != -1) {
            for (Node node : itemList) {
                node.remove();
            }
        }

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The separator argument is a set of characters, so both "|" and "\" split fields, and
            // repeated separators collapse into one.
            String[] data = StringUtils.split(line, "\\|");

            // Each line has a path and a type; a line with no second field has no type. For example,
            // "/content/x|Previous article" gives relatedPageURL "/content/x" and relatedPageType
            // "previous".
            String path = data[0];
            String type = data.length > 1 ? data[1] : "";

            // An unknown type label stores an empty relatedPageType.
            String relatedType = "";
            if (StringUtils.equals(type, "Original article")) {
                relatedType = "first";
            } else if (StringUtils.equals(type, "Each of the following articles")) {
                relatedType = "next";
            } else if (StringUtils.equals(type, "Previous article")) {
                relatedType = "previous";
            } else if (StringUtils.equals(type, "Last article")) {
                relatedType = "last";
            }

            String itemNodeName = "item" + i;
            Node item = relatedPageNode.addNode(itemNodeName);
            item.setProperty("relatedPageURL", path);
            item.setProperty("relatedPageType", relatedType);
        }
    }
}
