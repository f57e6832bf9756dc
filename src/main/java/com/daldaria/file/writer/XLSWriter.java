/*
 * Builds an .xlsx workbook in streaming mode and writes it to a file on close. The constructor
 * makes the parent directories and opens the output stream at once, so the file exists before any
 * row is written. writeRow finds or creates the named sheet, the row and each cell, and stores
 * every value as text. close must be the last call, because it writes the whole workbook to the
 * stream and then closes it, dropping any exception.
 */
package com.daldaria.file.writer;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class XLSWriter {
	private FileOutputStream	outputStream;
	private Workbook workbook;
	
	public XLSWriter(String path) throws Exception {
		if (path != null && path.length() > 0) {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			outputStream = new FileOutputStream(file);
			// Only the most recent 1000 rows per sheet stay in memory; older rows are flushed out
			// and cannot be edited again.
			workbook = new SXSSFWorkbook(1000);
		} else {
			throw new Exception("Cannot create XLSWriter");
		}
	}

	public void close() {
		try {
			// The workbook has to be written before the stream is closed, or the file stays empty.
			this.workbook.write(this.outputStream);
			this.outputStream.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * A null name becomes "tmp"; reusing a name that already exists makes createSheet fail.
	 */
	public Sheet newSheet(String sheetName){
		if(sheetName == null){
			sheetName = "tmp";
		}
		//Create a blank sheet
		return workbook.createSheet(sheetName);
	} 

	/**
	 * Values fill consecutive columns starting at col: writeRow("s", 2, 1, "a", null, 5) sets B3
	 * to "a", leaves C3 as a blank cell and sets D3 to "5".
	 */
	public void writeRow(String sheetName, int row, int col, Object...objects){
		Sheet sheet = workbook.getSheet(sheetName);
		if(sheet == null){
			sheet = newSheet(sheetName);
		}
		if(sheet != null){
			Row rowhead = sheet.getRow(row);
			if(rowhead == null){
				rowhead =  sheet.createRow(row);
			}
			
			int count = 0;
			for (Object obj : objects) {
				Cell cell = rowhead.getCell(count+col);
				if(cell == null){
					cell =  rowhead.createCell(count+col);
				}
				count++;
				if(obj != null){
					// Numbers are stored through toString, so they land as text cells, not numeric
					// ones.
					cell.setCellValue(obj.toString());
				}
			}
		}
	}
	
	public static void main(String args[]) {
		try {
			String filename = "f:/jd/txt.xlsx";

			XLSWriter xls = new XLSWriter(filename);
			xls.writeRow("Page 1",0,0,"test","test","test");
	        for (int i = 0; i < 100000; i++) {
	        	System.out.println(i);
		        xls.writeRow("Page 1",i,0,1,null,"2016-01-01");
		        System.out.println(i);
			}
	        xls.close();
	        System.out.println("Your excel file has been generated!");

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
			
		}
    }
}
