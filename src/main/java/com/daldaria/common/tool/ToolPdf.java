/*
 * Edits and searches PDF pages with PDFBox. Callers load a document, append images or text to a
 * page, and save it. Positions are measured from the page's top-left corner; each drawing helper
 * subtracts y from the media box height to reach PDF space, whose origin is at the bottom-left.
 * Text search runs PdfTextLocator over one page and returns matches as lists of glyph positions,
 * which main feeds back into doAddText to label each match. Page numbers are zero-based and a null
 * page means the first.
 */
package com.daldaria.common.tool;

import com.daldaria.common.util.PdfTextLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.TextPosition;

public class ToolPdf {
	/**
	 * Demo: the document stays loaded between the image and text calls, so both edits go out in
	 * one save.
	 */
	public static void main01(String[] args) throws Exception {

		String pdfPath = "D:/tmp/01.pdf";
		String imgPath = "D:/tmp/img.png";
		String savePath = "D:/tmp/02.pdf";

		PDDocument doc = reqDocument(pdfPath);
		doAddImage(doc, 0, imgPath, 100, 100, 300f, 200f);
		doAddText(doc, 0, "ACME I'm here", 0, 0, null, 13f);
		doSaveAndClose(doc, savePath);

	}

	public static void main02(String[] args) throws Exception {
		String pdfPath = "D:/tmp/01.pdf";
		String term = "20,00";
		Integer pageNum = 0;

		List<List<TextPosition>> rs = reqTextLocation(pdfPath, pageNum, term, true);
		System.out.println("-----" + rs.size());
		for (List<TextPosition> r : rs) {
			System.out.println("-----");
			for (TextPosition text : r) {
				System.out.println(text.getUnicode()+" [(X=" + text.getXDirAdj() + ",Y=" + text.getYDirAdj()
						+") height="+ text.getHeightDir()+" width="+ text.getWidthDirAdj()+"]");
			}
		}

	}

	public static void main(String[] args) throws Exception {
		String pdfPath = "D:/tmp/01.pdf";
		PDDocument doc = reqDocument(pdfPath);
		String term = "20,00";
		Integer pageNum = 0;

		// Scans the first four pages, labels every match, and saves once after all pages are done.
		for (pageNum = 0; pageNum < 4; pageNum++) {
			List<List<TextPosition>> rs = reqTextLocation(doc, pageNum, term, true);
			System.out.println("-----" + rs.size());
			int i = 0;
			for (i = 0; i < rs.size(); i++) {
				List<TextPosition> r = rs.get(i);
				float width = 0;
				float x = 0;
				float y = 0;
				// Keeps the largest x, y and glyph width over the match. Example: glyphs at x 100,
				// 105 and 110, each 5 wide, give x 110 and width 5, so the label starts at 120.
				// getYDirAdj counts from the top, like doAddText's y.
				for (TextPosition text : r) {
					width=Math.max(width, text.getWidthDirAdj());
					x=Math.max(x,text.getX());
					y=Math.max(y, text.getYDirAdj());
					System.out.println(text.getUnicode()+text.getRotation() + " [(X=" + text.getXDirAdj() + ", Y=" + text.getYDirAdj() + ", P="+pageNum+") " + "(height="
							+ text.getHeightDir() + " width=" + text.getWidthDirAdj() + ")"
							+ "]");
				}
				doAddText(doc, pageNum, "ACME I'm here", x+width*2, y, null, 13f);
			}

		}
		String savePath = "D:/tmp/02.pdf";
		doSaveAndClose(doc, savePath);
	}

	/**
	 * The drawing helpers use this same media box height to flip y from top-based to bottom-based.
	 */
	public static float reqPageHeight(PDDocument doc, Integer pageNumber) throws Exception {
		if (pageNumber == null) {
			pageNumber = 0;
		}
		PDPage page = doc.getPage(pageNumber);
		return page.getMediaBox().getHeight();
	}

	public static float reqPageWidth(PDDocument doc, Integer pageNumber) throws Exception {
		if (pageNumber == null) {
			pageNumber = 0;
		}
		PDPage page = doc.getPage(pageNumber);
		return page.getMediaBox().getWidth();
	}

	/**
	 * Loads pathScr, draws on one page, writes the result to pathDest and closes the document.
	 */
	public static void doAddImage(String pathScr, String pathDest, Integer pageNumber, String pathImg, float x, float y,
			Float width, Float height) throws Exception {
		File file = new File(pathScr);
		PDDocument doc = PDDocument.load(file);
		if (pageNumber == null) {
			pageNumber = 0;
		}
		PDPage page = doc.getPage(pageNumber);
		float pHeight = page.getMediaBox().getHeight();
		// Creating image from file
		PDPageContentStream contents = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);

		PDImageXObject pdImage = PDImageXObject.createFromFile(pathImg, doc);

		if (width == null) {
			width = (float) pdImage.getWidth();
		}
		if (height == null) {
			height = (float) pdImage.getHeight();
		}

		// The image's lower-left corner sits at pHeight - y, so y is the distance from the top of
		// the page to the image's bottom edge. Example: on an 842-high page, y 300 and height 200
		// span 542 to 742. A null width or height uses the image's pixel size.
		contents.drawImage(pdImage, x, pHeight - y, width, height);
		contents.close();
		doc.save(pathDest);
		doc.close();
	}

	public static PDDocument reqDocument(String pathScr) throws Exception {
		File file = new File(pathScr);
		return PDDocument.load(file);
	}

	/**
	 * Returns an open appending stream; the caller must close it before the document is saved.
	 */
	public static PDPageContentStream reqDocumentContent(PDDocument doc, Integer pageNumber) throws Exception {
		if (pageNumber == null) {
			pageNumber = 0;
		}
		PDPage page = doc.getPage(pageNumber);
		return new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);
	}

	/**
	 * Draws on an already loaded document that the caller saves later.
	 */
	public static void doAddImage(PDDocument doc, Integer pageNumber, String pathImg, float x, float y, Float width,
			Float height) throws Exception {
		if (pageNumber == null) {
			pageNumber = 0;
		}
		PDPage page = doc.getPage(pageNumber);
		float pHeight = page.getMediaBox().getHeight();
		// Creating image from file
		PDPageContentStream contents = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);

		PDImageXObject pdImage = PDImageXObject.createFromFile(pathImg, doc);

		if (width == null) {
			width = (float) pdImage.getWidth();
		}
		if (height == null) {
			height = (float) pdImage.getHeight();
		}

		contents.drawImage(pdImage, x, pHeight - y, width, height);
		contents.close();

	}

	/**
	 * Writes one line whose baseline starts at x and y below the top of the page. A null font
	 * becomes Times Roman and a null size becomes 12. Each call opens and closes its own appended
	 * stream.
	 */
	public static void doAddText(PDDocument doc, Integer pageNumber, String text, float x, float y, PDFont font,
			Float fontSize) throws Exception {
		if (pageNumber == null) {
			pageNumber = 0;
		}
		PDPage page = doc.getPage(pageNumber);
		float pHeight = page.getMediaBox().getHeight();
		PDPageContentStream contents = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);

		contents.beginText();
		contents.newLineAtOffset(x, pHeight - y);
		if (font == null) {
			font = PDType1Font.TIMES_ROMAN;
		}
		if (fontSize == null) {
			fontSize = 12f;
		}
		contents.setFont(font, fontSize);
		contents.showText(text);
		contents.endText();
		contents.close();
	}

	public static void doSaveAndClose(PDDocument doc, String pathSave) throws Exception {
		ToolFile.canNewDirParent(pathSave);
		doc.save(pathSave);
		doc.close();
	}

	public static PDRectangle reqMediaBox(PDPage page) {
		return page.getMediaBox();
	}

	/**
	 * The locator counts pages from one, hence the + 1 around the zero-based pageNum. Any failure
	 * is printed, and whatever matches the locator has gathered are still returned.
	 */
	public static List reqTextLocation(String path, Integer pageNum, String term, boolean caseSensitive) throws Exception {
		PdfTextLocator stripper = new PdfTextLocator(term, caseSensitive);
		try {
			PDDocument document = PDDocument.load(new File(path));
			stripper.setStartPage(pageNum + 1);
			stripper.setEndPage(pageNum + 1);

			// the text output is discarded; matches are collected by the locator
			Writer dummy = new OutputStreamWriter(new ByteArrayOutputStream());
			stripper.writeText(document, dummy);
			document.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stripper.reqResult();
	}

	/**
	 * Leaves the document open, so it can be searched on other pages and then edited, as main
	 * does.
	 */
	public static List reqTextLocation(PDDocument document, Integer pageNum,
			String term, boolean caseSensitive) throws Exception {
		PdfTextLocator stripper = new PdfTextLocator(term, caseSensitive);
		try {
			stripper.setStartPage(pageNum + 1);
			stripper.setEndPage(pageNum + 1);
			// the text output is discarded; matches are collected by the locator
			Writer dummy = new OutputStreamWriter(new ByteArrayOutputStream());
			stripper.writeText(document, dummy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stripper.reqResult();
	}
}
