package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.attribute.standard.Copies;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolReportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test works on a fresh copy of the template in the temporary folder.
	 */
	private String jrxml() throws Exception {
		File f = new File(tmp.getRoot(), "items.jrxml");
		Files.copy(Paths.get("src/test/resources/report/items.jrxml"), f.toPath());
		return f.getPath();
	}

	/**
	 * The PDF check below looks for this TITLE text.
	 */
	private static HashMap<String, Object> title() {
		HashMap<String, Object> p = new HashMap<>();
		p.put("TITLE", "Stock list");
		return p;
	}

	@Test
	public void generatesReportsFromConnectionAndDataSource() throws Exception {
		String jrxml = jrxml();
		// The returned path must name a compiled file that exists.
		String jasper = ToolReport.reqCheckAndCompileJasperReportTemplate(jrxml);
		assertTrue(new File(jasper).exists());

		Connection conn = DriverManager.getConnection("jdbc:h2:mem:report;DB_CLOSE_DELAY=-1");
		conn.createStatement().execute("create table ITEM(NAME varchar(20), QTY int)");
		conn.createStatement().execute("insert into ITEM values ('bolt', 12), ('anvil', 3)");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		ToolReport.doGenStream(jrxml, ToolReport.FILE_EXT_PDF, title(), conn, pdf);
		try (PDDocument doc = PDDocument.load(pdf.toByteArray())) {
			String text = new PDFTextStripper().getText(doc);
			// anvil, inserted second, must print before bolt, so rows do not follow insertion
			// order.
			assertTrue(text, text.contains("Stock list") && text.indexOf("anvil") < text.indexOf("bolt") && text.contains("12"));
		}

		List<Map<String, ?>> rows = new ArrayList<>();
		Map<String, Object> row = new HashMap<>();
		row.put("NAME", "chisel");
		row.put("QTY", 5);
		rows.add(row);
		String out = tmp.newFolder("out").getPath();
		// The same rows now come from a map data source whose keys are named like the ITEM
		// columns.
		ToolReport.doGenFile(jrxml, ToolReport.FILE_EXT_XLS, title(), new JRMapCollectionDataSource(rows), out, "r.xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(new File(out, "r.xls")))) {
			boolean found = false;
			// The text can land in any cell, so every cell of the first sheet is scanned.
			for (org.apache.poi.ss.usermodel.Row r : wb.getSheetAt(0)) {
				for (org.apache.poi.ss.usermodel.Cell c : r) {
					found |= c.toString().equals("chisel");
				}
			}
			assertTrue(found);
		}
		ToolReport.doGenFile(jrxml, ToolReport.FILE_EXT_DOC, title(), new JRMapCollectionDataSource(rows), out, "r.docx");
		try (ZipFile docx = new ZipFile(new File(out, "r.docx"))) {
			// A DOCX is a zip archive, and its body text is in word/document.xml.
			String body = new String(readAll(docx.getInputStream(docx.getEntry("word/document.xml"))), "UTF-8");
			assertTrue(body.contains("chisel"));
		}
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		ToolReport.doGenStream(jrxml, ToolReport.FILE_EXT_HTML, title(), new JRMapCollectionDataSource(rows), html);
		assertTrue(html.toString("UTF-8").contains("chisel"));
		ToolReport.doGenFile(jrxml, ToolReport.FILE_EXT_PDF, title(), new JRMapCollectionDataSource(rows), out, "r.pdf");
		// Only the %PDF header is checked; ISO-8859-1 maps each byte to one char.
		assertTrue(new String(Files.readAllBytes(Paths.get(out, "r.pdf")), "ISO-8859-1").startsWith("%PDF"));
	}

	/**
	 * Collects a stream into a byte array in 4096-byte chunks.
	 */
	private static byte[] readAll(java.io.InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	@Test
	public void buildsFixedWidthTextFromTemplate() {
		JSONObject json = ToolJSON.reqJSonObjectFromString("{\"name\":\"Bob\",\"total\":12,\"lines\":[{\"item\":\"nail\"},{\"item\":\"screwdriver\"}]}");
		JSONObject dict = ToolJSON.reqJSonObjectFromString("{\"head\":\"Name\"}");
		JSONArray template = ToolJSON.reqJSonArrayFromString("[{\"title\":{\"l\":8,\"v\":\"INVOICE\"}},{\"head\":{\"l\":5}},"
				+ "{\"name\":{\"l\":6}},{\"total\":{\"l\":6,\"a\":2}},{\"lines\":{\"item\":{\"l\":6}}}]");
		// Values are padded or cut to width l: "Bob" becomes "Bob   ", "screwdriver" becomes
		// "screwd", 12 with a of 2 is right-aligned as "    12", and head takes "Name" from dict.
		assertEquals("INVOICE  end\nName  end\nBob   \n    12\nnail  \nscrewd\n\n", new ToolReport(json, dict, template).reqBuild());

		// typed: an array entry renders its rows on every build of the same template
		JSONArray typed = ToolJSON.reqJSonArrayFromString("[{\"name\":{\"typ\":1,\"o\":0,\"l\":6}},"
				+ "{\"lines\":{\"typ\":99,\"item\":{\"typ\":1,\"o\":2,\"l\":6}}}]");
		// With o set to 2, the item row is expected to carry two spaces before "screwd".
		String first = new ToolReport(json, dict, typed).reqBuildWithType();
		assertTrue(first, first.contains("  screwd"));
		// A second ToolReport over the same typed array must give the same text, so the first
		// build uses nothing up in the template.
		assertEquals(first, new ToolReport(json, dict, typed).reqBuildWithType());
	}

	@Test
	public void printingNeedsAPrintService() throws Exception {
		// With null arguments, reqPrinters gives an empty list and reqFindPrinter finds nothing
		// for "none".
		assertEquals(0, ToolReport.reqPrinters(null, null).size());
		assertNull(ToolReport.reqFindPrinter("none", true, null, null));

		// a print service handed in by the caller gets the document and the attributes
		List<Object> printed = new ArrayList<>();
		// This proxy job records the arguments of print, the Doc and the attribute set, and
		// returns null from every other method.
		DocPrintJob job = (DocPrintJob) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DocPrintJob.class },
				(p, m, a) -> m.getName().equals("print") ? printed.addAll(Arrays.asList(a)) : null);
		// The proxy service hands out that job from createPrintJob and returns null from every
		// other method.
		PrintService service = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PrintService.class },
				(p, m, a) -> m.getName().equals("createPrintJob") ? job : null);
		// doPrint is expected to wrap the bytes in a Doc of the given flavor and pass the Copies
		// attribute on to print.
		ToolReport.doPrint(service, "text".getBytes(), DocFlavor.BYTE_ARRAY.AUTOSENSE, new Copies(2));
		assertEquals(DocFlavor.BYTE_ARRAY.AUTOSENSE, ((javax.print.Doc) printed.get(0)).getDocFlavor());
		// Copies(2) travels inside an attribute set and is picked out by its category class.
		assertEquals(new Copies(2), ((javax.print.attribute.AttributeSet) printed.get(1)).get(Copies.class));
	}
}
