package com.solvonor.core.example;

import com.solvonor.core.utils.ContentMigration;

import java.io.File;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The README's example: migrates the pages and components of a workbook into AEM.
 */
public class MigrationExample {

	/**
	 * Validates and migrates the workbook.
	 *
	 * @param args the workbook file and the AEM server's JCR remoting URL
	 * @throws Exception if the workbook can't be read
	 */
	public static void main(String[] args) throws Exception {
		try (Workbook workbook = WorkbookFactory.create(new File(args[0]))) {
			ContentMigration migration = new ContentMigration();
			String error = migration.validateExcelFile(workbook);
			if (!error.isEmpty()) {
				System.out.println(error);
				return;
			}
			List<String> pages = migration.migrateComponent(workbook, args[1], "admin", "admin",
					"/conf/solvonor/settings/wcm/templates/japanese", "solvonor/components/page/japanese",
					"/conf/solvonor/settings/wcm/templates/free", "solvonor/components/page/free", "solvonor");
			System.out.println("Migrated pages: " + pages);
		}
	}
}
