/*
 * Writes delimited text rows to a UTF-8 file. The constructor creates any missing parent
 * directories and opens the file, writeHeader and writeRecord each emit one line, and close
 * flushes and releases the writer. Every field, including the last one, is followed by the
 * separator, and a null value leaves an empty field. Exceptions inside the write methods and close
 * are caught and dropped.
 */
package com.daldaria.file.writer;

import java.io.File;
import java.io.PrintWriter;

public class CSVWriter {
	private String	separator = ";";
	private PrintWriter writer = null;

	public CSVWriter(String path, String separator) throws Exception {
		// A null or empty separator keeps the default ";".
		if(separator != null && separator.length() > 0) {
			this.separator = separator;
		}
		if(path != null && path.length() > 0) {
			File file = new File(path);
			File parent = file.getParentFile();
			if(parent != null){
				parent.mkdirs();
			}
			// Any existing content of the file is replaced, and a failure to open it propagates
			// out of the constructor.
			writer = new PrintWriter(file, "UTF-8");
		}else{
			throw new Exception("Cannot create CSVWriter");
		}
	}

	public void writeHeader(String... headers){
		try{
			if(headers != null && headers.length > 0) {
			    for (String s : headers) {
			        if(s != null){
						writer.write(reqField(s));
					}
					// The separator is written even after the last header, so headers "a","b" give
					// the line "a;b;".
					writer.write(this.separator);
			    }
			    writer.write("\n");
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * Returns true also for null or empty input, where no line is written, and false only when an
	 * exception was caught; writeRecord(10, null) writes "10;;".
	 */
	public boolean writeRecord(Object... values){
		try{
			if(values != null && values.length > 0) {
			    for (Object s : values) {
			        if(s != null){
						writer.write(reqField(s.toString()));
					}
					writer.write(this.separator);
			    }
			    writer.write("\n");
			    return true;
			}else{
				return true;
			}
		}catch(Exception e){
		}
		return false;
	}
	
	/**
	 * A value holding the separator, a quote or a line break is put in quotes, its quotes doubled,
	 * so that it stays one field: a;b is written "a;b".
	 */
	private String reqField(String value){
		// The separator is matched as a substring, so a separator of several characters also
		// triggers quoting.
		if(value.contains(this.separator) || value.contains("\"") || value.contains("\n") || value.contains("\r")){
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	public void close(){
		try{
			this.writer.flush();
			this.writer.close();
		}catch(Exception e){			
		}
	}


	public static void main(String args[]) throws Exception {
		String path = "f:\\jd\\txt.csv";

		System.out.println(path);
		CSVWriter csv = new CSVWriter(path, ";");
		csv.writeHeader("test","tklk","kkk","loll");
		csv.writeRecord(10, 11, "jkk", -1.2, "2016-12-12");
		csv.writeRecord(10, 11, null, -1.2, null);
		csv.close();
    }
}
