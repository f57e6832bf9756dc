/*
 * Holds the fields of one record as an Object array, either split from a text line on a set of
 * separator characters or given directly. The typed getters convert a field on request and return
 * a sentinel instead of throwing when the field is missing, not a String, or does not parse;
 * getString alone lets those errors through. reqSplitRegex is also used by CSVReader, so both
 * split lines the same way.
 */
package com.daldaria.file.reader;

import com.daldaria.common.tool.ToolData;
import com.daldaria.common.tool.ToolDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class DataLine {
	private static String defaultSeparators = ";,\t";
	private Object[] values;

	public DataLine(Object... values) {
		// The varargs array itself is kept, not a copy, so if a caller passes an array, later
		// changes to it show here.
		this.values = values;
	}

	public DataLine(String s) {
		this(s, defaultSeparators);
	}

	/**
	 * Each character of separator splits on its own, so "a;;b" holds an empty middle field; empty
	 * fields at the end of the line are dropped.
	 */
	public DataLine(String s, String separator) {
		this.values = s.split(reqSplitRegex(separator));
	}

	// a character class of the separator characters, each taken literally
	static String reqSplitRegex(String separator) {
		// For example ";," becomes [\Q;,\E], which matches one ';' or one ','.
		return "[" + Pattern.quote(separator) + "]";
	}

	public List<Integer> reqDataType() {
		List<Integer> types = new ArrayList<Integer>();
		for (Object o : this.values) {
			// Every value must be non-null, as toString is called on each.
			int dataType = ToolData.reqDataType(o.toString());
			types.add(dataType);
		}
		return types;
	}

	public static void doCorrectData(DataLine line, Class... cols) {
		if ((line == null) || (line.values == null) || (cols == null))
			return;

		// Values past the end of cols are left as they are. Classes are compared by exact name, so
		// a subclass of the expected class is cleared too: with values from a split, all Strings,
		// and cols String and Integer, the second value becomes null.
		for (int i = 0; i < Math.min(line.values.length, cols.length); i++) {
			if (line.values[i] == null)
				continue;
			Class cl = line.values[i].getClass();
			if (!cl.getName().equals(cols[i].getName()))
				line.values[i] = null;
		}
	}

	private static List<List> sampleTypes(List<DataLine> lines, int sampleRatio) {
		int nbChk = Math.max(0, Math.min(lines.size(), lines.size() * sampleRatio / 100));
		int[] ind = randomIndexes(0, lines.size() - 1, nbChk);
		List<List> types = new ArrayList<List>();
		for (int i : ind) {
			DataLine line = lines.get(i);
			List<Integer> dataType = line.reqDataType();
			if (dataType != null)
				types.add(dataType);
		}
		return types;
	}

	private static List<Integer> flattenTypes(List<List<Integer>> types) {
		List<Integer> listFinal = new ArrayList<Integer>();
		for (List<Integer> l : types) {
			for (Integer integer : l) {
				int i = integer.intValue();
			}
		}
		return listFinal;
	}

	private static int[] randomIndexes(int begin, int end, int nb) {
		int interval = (end - begin) / nb;
		int current = begin;
		Random rand = new Random();
		int[] rands = new int[nb];
		for (int i = 0; i < nb; i++) {
			rands[i] = (rand.nextInt(interval + 1) + current);
			current += interval;
			if (current >= end)
				current = begin;
		}
		return rands;
	}

	public int getInt(int col) {
		try {
			return Integer.parseInt((String) this.values[col]);
		} catch (Exception e) {

		}
		// Integer.MIN_VALUE marks a failure, so a field that really holds that number cannot be
		// told apart from a bad one.
		return Integer.MIN_VALUE;
	}

	public long getLong(int col) {
		try {
			return Long.parseLong((String) this.values[col]);
		} catch (Exception e) {

		}
		return Long.MIN_VALUE;
	}

	public double getDouble(int col) {
		try {
			return Double.parseDouble((String) this.values[col]);
		} catch (Exception e) {

		}
		// Double.MIN_VALUE is the smallest positive double, not the most negative, so a failed
		// read returns a tiny positive number; Float.MIN_VALUE below works the same way.
		return Double.MIN_VALUE;
	}

	public float getFloat(int col) {
		try {
			return Float.parseFloat((String) this.values[col]);
		} catch (Exception e) {

		}
		return Float.MIN_VALUE;
	}

	public byte getByte(int col) {
		try {
			return Byte.parseByte((String) this.values[col]);
		} catch (Exception e) {

		}
		return Byte.MIN_VALUE;
	}

	/**
	 * Returns 1 for true, 0 for false and -1 for anything else, ignoring case: TRUE gives 1, yes
	 * gives -1.
	 */
	public byte getBoolean(int col) {
		try {
			String s = ((String) this.values[col]).toLowerCase();
			if ((s.equals("0")) || (s.equals("f")) || (s.equals("false"))) {
				return 0;
			}
			if ((s.equals("1")) || (s.equals("t")) || (s.equals("true"))) {
				return 1;
			}
		} catch (Exception e) {
		}
		return -1;
	}

	public long getDate(int col) {
		try {
			String s = ((String) this.values[col]).toLowerCase();

			Date d = ToolDate.reqDate(s);
			// A null date, a failed read and the epoch itself all give 0L.
			if (d == null)
				return 0L;
			return d.getTime();
		} catch (Exception e) {

		}
		return 0L;
	}

	public String getString(int col) {
		// Unlike the getters above, a missing column or a non-String value throws here.
		return (String) this.values[col];
	}
}
