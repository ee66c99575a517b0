package com.solvonor.core.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * The Class ExcelUtil.
 */
public class ExcelUtil {

	/** The formatter. */
	private static final DataFormatter formatter = new DataFormatter();

	/**
	 * Gets the index of the last row that holds a non-blank cell.
	 *
	 * @param sheet the sheet, or null for a sheet the workbook lacks
	 * @return the row index, or -1 where there is none
	 */
	public static int getLastRowWithData(Sheet sheet) {
		if (sheet == null) {
			return -1;
		}
		for (int i = sheet.getLastRowNum(); i >= 0; i--) {
			Row row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			for (Cell cell : row) {
				if (!isCellEmpty(cell)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Checks if the cell is missing or blank.
	 *
	 * @param cell the cell
	 * @return true, if the cell is missing or blank
	 */
	public static boolean isCellEmpty(Cell cell) {
		return cell == null || StringUtils.isBlank(formatter.formatCellValue(cell));
	}

	/**
	 * Instantiates a new excel util.
	 */
	private ExcelUtil() {
		// Private constructor
	}
}
