/*
 * Tests ToolPdf's search for text locations, with and without case sensitivity, and its stamping
 * of text and images into a page before saving. Each test uses one-page PDFs built here with
 * PDFBox.
 */
package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolPdfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lines start at (50, 700) in 12 pt Helvetica, each 20 units below the last, in a fresh
	 * temporary file.
	 */
	private String makePdf(String... lines) throws Exception {
		File f = tmp.newFile();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
				c.beginText();
				c.setFont(PDType1Font.HELVETICA, 12);
				c.newLineAtOffset(50, 700);
				for (String line : lines) {
					c.showText(line);
					c.newLineAtOffset(0, -20);
				}
				c.endText();
			}
			doc.save(f);
		}
		return f.getPath();
	}

	/**
	 * Extracts the plain text of a saved file, used to find the stamped words.
	 */
	private static String text(String path) throws Exception {
		try (PDDocument doc = PDDocument.load(new File(path))) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	public void locatesTermsEvenAfterAPartialMatch() throws Exception {
		String pdf = makePdf("Total 2020,00 then 20,00 and aab");
		// "2020,00" ends in "20,00", so the term is found twice; each match is a list of the
		// positions of its 5 characters, the first starting at a "2".
		List<List<TextPosition>> found = ToolPdf.reqTextLocation(pdf, 0, "20,00", true);
		assertEquals(2, found.size());
		assertEquals("2", found.get(0).get(0).getUnicode());
		assertEquals(5, found.get(1).size());
		// "aab" contains "ab" once.
		assertEquals(1, ToolPdf.reqTextLocation(pdf, 0, "ab", true).size());
		// With true, "TOTAL" misses "Total"; with false below it is found, so the flag governs
		// case.
		assertEquals(0, ToolPdf.reqTextLocation(pdf, 0, "TOTAL", true).size());
		try (PDDocument doc = ToolPdf.reqDocument(pdf)) {
			assertEquals(1, ToolPdf.reqTextLocation(doc, 0, "TOTAL", false).size());
		}
		// an occurrence that starts inside a failed partial match
		assertEquals(2, ToolPdf.reqTextLocation(makePdf("xaaab", "aabc"), 0, "aab", true).size());
	}

	@Test
	public void stampsTextAndImagesAndSaves() throws Exception {
		String pdf = makePdf("Total 2020,00 then 20,00 and aab");
		File png = new File(tmp.getRoot(), "img.png");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);

		PDDocument doc = ToolPdf.reqDocument(pdf);
		// A default PDPage is US Letter, 612 by 792 points.
		assertEquals(792f, ToolPdf.reqPageHeight(doc, null), 0.1f);
		ToolPdf.doAddText(doc, 0, "Stamped", 50, 200, null, 14f);
		ToolPdf.doAddImage(doc, 0, png.getPath(), 50, 300, 40f, 20f);
		// The test draws through this stream itself and must close it before saving.
		PDPageContentStream c = ToolPdf.reqDocumentContent(doc, 0);
		c.beginText();
		c.setFont(PDType1Font.COURIER, 10);
		c.newLineAtOffset(50, 100);
		c.showText("Appended");
		c.endText();
		c.close();
		String out = new File(tmp.getRoot(), "new/dir/out.pdf").getPath();
		// The folders new/dir do not exist yet when the document is saved there.
		ToolPdf.doSaveAndClose(doc, out);

		String t = text(out);
		assertTrue(t, t.contains("Total 2020,00") && t.contains("Stamped") && t.contains("Appended"));
		try (PDDocument saved = PDDocument.load(new File(out))) {
			// An XObject in the page resources shows the image was embedded.
			assertTrue(saved.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}

		String out2 = new File(tmp.getRoot(), "out2.pdf").getPath();
		// The file-to-file variant reads pdf, adds the image with null width and height, and
		// writes out2.
		ToolPdf.doAddImage(pdf, out2, null, png.getPath(), 10, 10, null, null);
		try (PDDocument saved = PDDocument.load(new File(out2))) {
			assertTrue(saved.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}
	}
}
