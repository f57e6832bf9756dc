/*
 * Opens an Excel file through POI's WorkbookFactory, which picks the format from the stream, and
 * reads a rectangle of one sheet into JSONObjects keyed by column index, one per existing row. It
 * can also add sheets and write text into rows of the workbook in memory; nothing in this class
 * saves the workbook to a file. doClose closes only the input stream.
 */
package com.daldaria.file.reader;

import com.daldaria.data.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class XLSReader {
	private FileInputStream inputStream;
	private Workbook workbook;

	public XLSReader(String path) throws Exception {
		if ((path == null) || (path.length() <= 0))
			throw new Exception("Cannot create XLSWriter");

		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		this.inputStream = new FileInputStream(file);
		this.workbook = new SXSSFWorkbook(1000);
		this.workbook = WorkbookFactory.create(this.inputStream);
	}

	public void doClose() {
		try {
			this.inputStream.close();
		} catch (Exception e) {

		}
	}

	/**
	 * lineEnd and colEnd are exclusive. lineEnd is capped after the last row, and colEnd after the
	 * last cell of each row, so empty rows and cells before them do not cut the range.
	 */
	public List<JSONObject> reqData(int sheetIndex, Integer lineBegin, Integer lineEnd, Integer colBegin, Integer colEnd) {
		if (lineBegin == null)
			lineBegin = Integer.valueOf(0);
		if (colBegin == null)
			colBegin = Integer.valueOf(0);
		List<JSONObject> values = new ArrayList<JSONObject>();
		Sheet sheet = this.workbook.getSheetAt(sheetIndex);
		// getLastRowNum is the zero-based index of the last row: rows 0 to 9 give totalRows 10, so
		// a lineEnd of 15 is capped to 10.
		int totalRows = sheet.getLastRowNum() + 1;
		if ((lineEnd == null) || (lineEnd.intValue() > totalRows))
			lineEnd = Integer.valueOf(totalRows);
		if (colEnd == null)
			colEnd = Integer.valueOf(Integer.MAX_VALUE);
		for (int i = lineBegin.intValue(); i < lineEnd.intValue(); i++) {
			System.out.println();
			Row row = sheet.getRow(i);
			// Rows that do not exist are skipped without an entry, so the list can hold fewer
			// objects than the range has rows and its positions need not match row numbers.
			if (row != null) {
				// getLastCellNum is the last cell index plus one.
				int totalCols = Math.min(colEnd.intValue(), row.getLastCellNum());

				JSONObject obj = new JSONObject();
				// A row with no cells has getLastCellNum -1, so no column is read and an empty
				// object is still added. Missing cells inside the range get no key at all, unlike
				// blank ones, which get null.
				for (int j = colBegin.intValue(); j < totalCols; j++) {
					Cell cell = row.getCell(j);
					if (cell != null) {
						CellType typ = cell.getCellTypeEnum();
						// A FORMULA cell is read as its cached result, text or number.
						if (typ == CellType.FORMULA)
							typ = cell.getCachedFormulaResultTypeEnum();
						switch (typ) {
						case BLANK:
						case ERROR:
						case _NONE:
							obj.put(j, null);
							break;
						case NUMERIC:
						case FORMULA:
							obj.put(j, cell.getNumericCellValue());
							break;
						case STRING:
							obj.put(j, cell.getStringCellValue());
							break;
						// BOOLEAN cells, and formulas whose cached result is BOOLEAN, land here
						// and get no key.
						default:
							break;
						}
					}
				}
				values.add(obj);
			}
		}
		return values;
	}

	public Sheet reqNewSheet(String sheetName) {
		if (sheetName == null) {
			sheetName = "tmp";
		}
		return this.workbook.createSheet(sheetName);
	}

	/**
	 * Writes values into consecutive cells from col on, creating the sheet, row and cells as
	 * needed; every value is stored as its toString text.
	 */
	public void doWriteRow(String sheetName, int row, int col, Object... values) {
		Sheet sheet = this.workbook.getSheet(sheetName);
		if (sheet == null) {
			sheet = reqNewSheet(sheetName);
		}
		if (sheet == null)
			return;

		Row rowhead = sheet.getRow(row);
		if (rowhead == null) {
			rowhead = sheet.createRow(row);
		}
		int count = 0;
		for (Object o : values) {
			Cell cell = rowhead.getCell(count + col);
			if (cell == null) {
				cell = rowhead.createCell(count + col);
			}
			count++;
			// A null value leaves its cell unchanged but still takes up a column.
			if ((o != null)) {
				cell.setCellValue(o.toString());
			}
		}
	}

	public static void main(String[] args) {
		try {
			String filename = "c:/tmp/E0522860.xls";

			XLSReader xls = new XLSReader(filename);
			List<JSONObject> list = xls.reqData(0, 3, null, 0, null);
			xls.doClose();

			System.out.println("Your excel file has been generated!");

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
		}
	}
}
