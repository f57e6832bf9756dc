/*
 * Writes a semicolon-separated file with CSVWriter and reads it back with CSVReader and DataLine.
 * The reads cover the header, lines by number, ranges, the record count, JSON rows and typed
 * getters. Null values are written as empty fields, and a value that contains the separator is
 * quoted.
 */
package com.daldaria.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daldaria.data.json.JSONObject;
import com.daldaria.file.reader.CSVReader;
import com.daldaria.file.reader.DataLine;
import com.daldaria.file.writer.CSVWriter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAndReadsBack() throws Exception {
		// The sub folder does not exist yet, so the writer must create it.
		String path = new File(tmp.getRoot(), "sub/data.csv").getPath();
		CSVWriter w = new CSVWriter(path, ";");
		w.writeHeader("name", "qty", "price", "note");
		w.writeRecord("apple", 3, 1.5, "red");
		w.writeRecord("pear", 12, 0.25, "green");
		w.writeRecord("plum", 7, 2.0, null);
		w.writeRecord("fig", null, 0.5, "dark; red");
		w.close();

		CSVReader r = new CSVReader(path, ";");
		// Data lines are numbered from 1 after the header, and each written line ends with a
		// trailing separator.
		assertEquals("apple;3;1.5;red;", r.reqLine(1));
		assertEquals(Arrays.asList("name", "qty", "price", "note"), r.reqHeader());
		assertEquals("pear;12;0.25;green;", r.reqLine(2));
		// Both ends of the range are included.
		assertEquals(Arrays.asList("pear;12;0.25;green;", "plum;7;2.0;;"), r.reqLines(2, 3));
		assertEquals(4, r.reqNbRecord(true));
		assertEquals("fig;;0.5;\"dark; red\";", r.reqLine(4));

		// Rows are keyed by column index and keep their values as text, so qty comes back as "12".
		List<JSONObject> data = new CSVReader(path, ";").reqData(1, 2);
		assertEquals(2, data.size());
		assertEquals("apple", data.get(0).get(0));
		assertEquals("12", data.get(1).get(1));

		r.reqLine(0);
		// After reqLine(0), all four data records are returned, and the header is not among them.
		List<DataLine> records = r.reqRecords();
		assertEquals(4, records.size());
		// an empty field keeps the later values in their columns
		assertEquals(0.5, records.get(3).getDouble(2), 0);
		DataLine plum = records.get(2);
		assertEquals("plum", plum.getString(0));
		assertEquals(7, plum.getInt(1));
		assertEquals(7L, plum.getLong(1));
		assertEquals(2.0, plum.getDouble(2), 0);
		// The note column of plum is empty, and getInt gives Integer.MIN_VALUE for it.
		assertEquals(Integer.MIN_VALUE, plum.getInt(3));
		DataLine pear = new CSVReader(path, ";").reqRecord(2);
		assertEquals(0.25f, pear.getFloat(2), 0);
		// getBoolean returns an int, and "green", which is neither true nor false, gives -1.
		assertEquals(-1, pear.getBoolean(3));
		r.doClose();

		// default separators: a space stays in its value
		DataLine city = new DataLine("New York,,3");
		assertEquals("New York", city.getString(0));
		assertEquals(3, city.getInt(2));
		// a value of another class is nulled, and a second correction passes over it
		DataLine.doCorrectData(city, String.class, String.class, Integer.class);
		DataLine.doCorrectData(city, String.class, String.class, Integer.class);
		assertNull(city.getString(2));
	}
}
