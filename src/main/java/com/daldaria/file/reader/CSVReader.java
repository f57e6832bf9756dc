/*
 * Reads a delimited text file with a single forward-only BufferedReader, returning raw lines,
 * DataLine records or JSONObject rows. The field lineNo holds the zero-based index of the last
 * line read, -1 before any; methods that ask for a given line reset to the start of the file when
 * that line is at or before lineNo, and read forward otherwise. reqLines and reqRecords read on
 * from the current position, so calling reqHeader first leaves them only the data lines. Splitting
 * uses DataLine's character-class regex.
 */
package com.daldaria.file.reader;

import com.daldaria.data.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CSVReader {
	/**
	 * Each character is a separator on its own, and two in a row hold an empty field: "a;;b" gives
	 * "a", "" and "b". Empty fields at the end of a line, as after the separator that CSVWriter
	 * writes after each value, are dropped. A space is no separator, so values keep their spaces.
	 */
	private static String defaultSeparators = ";,\t";
	private int lineNo = -1;
	private BufferedReader reader;
	private String filePath;
	private String separator;

	public CSVReader(String path, String separator) throws Exception {
		if ((separator != null) && (separator.length() > 0))
			this.separator = separator;
		else
			this.separator = defaultSeparators;

		if ((path == null) || (path.length() <= 0))
			throw new Exception("Cannot create CSVWriter");

		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			throw new Exception("Error when read file");
		}
		this.filePath = path;
		// The bytes are decoded with the platform default charset, as no charset is given to
		// InputStreamReader.
		InputStream ips = new FileInputStream(path);
		InputStreamReader ipsr = new InputStreamReader(ips);
		this.reader = new BufferedReader(ipsr);
	}

	public void doReset() throws Exception {
		if (reader != null) {
			reader.close();
		}
		InputStream ips = new FileInputStream(this.filePath);
		InputStreamReader ipsr = new InputStreamReader(ips);
		this.reader = new BufferedReader(ipsr);
		lineNo = -1;
	}

	public void doClose() {
		try {
			lineNo = -1;
			reader.close();
		} catch (Exception e) {

		}
	}

	public List<String> reqHeader() throws Exception {
		String line = reqLine(0);
		ArrayList<String> st = new ArrayList<>();
		Collections.addAll(st, line.split(DataLine.reqSplitRegex(separator)));
		return st;
	}

	public String reqLine(int index) throws Exception {
		if (lineNo >= index) {
			doReset();
		}
		String line = null;
		while (lineNo != index) {
			line = this.reader.readLine();
			lineNo++;
			// A file with fewer than index + 1 lines gives null.
			if (line == null) {
				return null;
			}
		}
		return line;
	}

	public List<String> reqLines() throws Exception {
		List<String> lines = new ArrayList<>();
		String line;
		while ((line = this.reader.readLine()) != null) {
			lines.add(line);
			lineNo++;
		}
		return lines;
	}
	
	public List<String> reqLines(int indBegin, int indEnd) throws Exception {
		if (lineNo >= indBegin) {
			doReset();
		}
		String line = null;
		while (lineNo != indBegin) {
			line = this.reader.readLine();
			lineNo++;
			if (line == null) {
				return null;
			}
		}
		List<String> lines = new ArrayList<>();
		lines.add(line);
		while (lineNo != indEnd) {
			line = this.reader.readLine();
			lineNo++;
			if (line == null) {
				break;
			}
			lines.add(line);
		}
		return lines;
	}

	public List<JSONObject> reqData(Integer lineBegin, Integer lineEnd) throws Exception {
		if (lineNo >= lineBegin) {
			doReset();
		}
		String line = null;
		while (lineNo != lineBegin) {
			line = this.reader.readLine();
			lineNo++;
			if (line == null) {
				return null;
			}
		}
		List<String> lines = new ArrayList<>();
		lines.add(line);
		while (lineNo != lineEnd) {
			line = this.reader.readLine();
			lineNo++;
			if (line == null) {
				break;
			}
			lines.add(line);
		}
		List<JSONObject> values = new ArrayList<>();
		for (String s : lines) {
			JSONObject obj = new JSONObject();
			int count = 0;
			for (String field : s.split(DataLine.reqSplitRegex(separator))) {
				// Keys are the field positions 0, 1, 2 and so on.
				obj.put(count, field);
				count++;
			}
			values.add(obj);
		}
		return values;
	}

	public int reqNbRecord(boolean hasHeader) throws Exception {
		if (lineNo >= 0) {
			doReset();
		}
		// Starting at -1 leaves the header line out of the count, so a file holding only a header
		// gives 0.
		int count = hasHeader ? -1 : 0;
		String line;
		while ((line = this.reader.readLine()) != null) {
			count++;
		}
		doReset();
		return count;
	}

	public List<DataLine> reqRecord(int indBegin, int indEnd) throws Exception {
		List<String> lines = reqLines(indBegin, indEnd);
		return toDataLines(lines, separator);
	}

	public List<DataLine> reqRecords() throws Exception {
		List<String> lines = reqLines();
		return toDataLines(lines, separator);
	}

	public DataLine reqRecord(int index) throws Exception {
		String line = reqLine(index);
		if (line != null) {
			return new DataLine(line, separator);
		}
		return null;
	}

	private static List<DataLine> toDataLines(List<String> lines, String separator) {
		if (lines == null) {
			return null;
		}
		List<DataLine> dLines = new ArrayList<>();
		for (String line : lines) {
			try {
				DataLine dLine = new DataLine(line, separator);
				dLines.add(dLine);
			} catch (Exception e) {
				// A line that fails to parse is reported on standard error and skipped, so the
				// list can be shorter than the input.
				System.err.println(new StringBuilder("Error with line ").append(line).toString());
			}
		}
		return dLines;
	}

	public static void main(String[] args) throws Exception {
		String path = "d:\\tmp\\txt.csv";
		System.out.println(path);
		CSVReader csv = new CSVReader(path, ";");
		List<String> header = csv.reqHeader();
		List<DataLine> lines = csv.reqRecords();
		csv.doClose();
	}
}
