/*
 * Writes an xlsx file with XLSWriter, leaving one row and one leading cell empty, then reads it
 * with XLSReader into JSONObject rows keyed by column index. A second part builds a workbook
 * directly with Apache POI to check that formula cells are read from their cached results.
 */
package com.daldaria.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.daldaria.data.json.JSONObject;
import com.daldaria.file.reader.XLSReader;
import com.daldaria.file.writer.XLSWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XLSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesRowsWithGapsAndReadsThemAll() throws Exception {
		String path = new File(tmp.getRoot(), "book.xlsx").getPath();
		XLSWriter w = new XLSWriter(path);
		// The arguments are sheet name, row index, first column, then the cell values.
		w.writeRow("data", 0, 0, "h1", "h2", "h3");
		// row 1 stays empty, and so does cell 0 of row 2
		w.writeRow("data", 2, 1, "b2", "c2");
		w.writeRow("data", 3, 0, "last");
		w.close();

		XLSReader r = new XLSReader(path);
		List<JSONObject> rows = r.reqData(0, null, null, null, null);
		r.doClose();
		// The empty row 1 is skipped, so only three rows come back.
		assertEquals(3, rows.size());
		assertEquals("h3", rows.get(0).get(2));
		JSONObject gap = rows.get(1);
		// A missing cell leaves no key at all rather than a null value.
		assertFalse(gap.containsKey(0));
		assertEquals("b2", gap.get(1));
		assertEquals("c2", gap.get(2));
		assertEquals("last", rows.get(2).get(0));
		assertNull(rows.get(2).get(1));

		r = new XLSReader(path);
		// With these four bounds only one row falls inside.
		assertEquals(1, r.reqData(0, 1, 3, 2, 3).size());
		r.doClose();

		// formulas give their cached text or number; a bare file name opens in the working folder
		File bare = new File("xls-test-formulas.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(bare)) {
			Row row = book.createSheet("f").createRow(0);
			row.createCell(0).setCellValue("ab");
			row.createCell(1).setCellFormula("A1&\"c\"");
			row.createCell(2).setCellFormula("1+2");
			// evaluateAll stores the formula results in the file; without it, no cached value
			// would be there to read.
			book.getCreationHelper().createFormulaEvaluator().evaluateAll();
			book.write(out);
		}
		try {
			// The file lives in the working folder, outside TemporaryFolder, and is deleted in
			// finally.
			r = new XLSReader(bare.getName());
			JSONObject formulas = r.reqData(0, null, null, null, null).get(0);
			r.doClose();
			assertEquals("abc", formulas.get(1));
			// A numeric formula comes back as the Double 3.0, and a text formula as its string.
			assertEquals(3.0, formulas.get(2));
		} finally {
			bare.delete();
		}
	}
}
