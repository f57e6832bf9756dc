/*
 * Reads relational database structure and data over JDBC. reqDBStruct loads a driver class by
 * name, opens a connection and lists a schema's tables. It keeps the tables that pass a name
 * filter and builds one JSON object per table: its name, its columns with key, auto-increment and
 * not-null flags, and the column count. The data helpers pass an SQL query to DBTable.reqData and
 * differ in whether they open and close the connection themselves. Failures are printed, not
 * thrown, so callers get null or a partial array.
 */
package com.daldaria.common.tool;

import com.daldaria.common.util.DBTable;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class ToolRDB {
	public static final int DB_ORACLE = 100;
	public static final int DB_SQLSERVER = 200;
	public static final int DB_MYSQL = 300;
	public static final int DB_POSTGRESQL = 400;
	/**
	 * Driver class names and URL templates, keyed by database kind. Each template has two %s slots
	 * for String.format: the server address, then the database name.
	 */
	public static JSONObject DB_CONF = new JSONObject();
	static {
		JSONObject dri = new JSONObject();
		dri.put("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		dri.put("mysql", "com.mysql.jdbc.Driver");
		dri.put("oracle", "oracle.jdbc.driver.OracleDriver");
		dri.put("postgresql", "org.postgresql.Driver");
		DB_CONF.put("driver", dri);

		JSONObject url = new JSONObject();
		url.put("sqlserver", "jdbc:sqlserver://%s/%s");
		url.put("mysql", "jdbc:mysql://%s/%s");
		url.put("oracle", "jdbc:oracle:thin:@//%s/%s");
		url.put("postgresql", "jdbc:postgresql://%s/%s");
		DB_CONF.put("url", url);
	}

	public static void main(String[] args) {
		String dbUrl = "jdbc:postgresql://localhost:5432/rissi";
		String dbDriver = "org.postgresql.Driver";
		String dbUser = "root";
		String dbPwd = "";

		String dbSchema = null;
		String dbFilter = null;
		JSONArray test = reqDBStruct(dbUrl, dbDriver, dbUser, dbPwd, dbSchema, dbFilter);
		System.out.println(test.toJSONString());
	}

	public static JSONArray reqDBStruct(String dbUrl, String dbDriver, String dbUser, String dbPwd, String dbSchema,
			String dbFilter) {
		Connection conn = null;
		Statement stmt = null;
		JSONArray db = new JSONArray();
		List<String> filter = new ArrayList<String>();
		if (dbFilter == null) {
			dbFilter = "";
		}
		// The filter splits on commas, semicolons, colons, spaces and tabs, and each token is
		// lowercased. Example: "user; log" gives [user, log].
		StringTokenizer tok = new StringTokenizer(dbFilter, ",;: \t");
		while (tok.hasMoreTokens()) {
			filter.add(tok.nextToken().toLowerCase());
		}

		try {
			// STEP 2: Register JDBC driver
			Class.forName(dbDriver);

			// STEP 3: Open a connection
			System.out.println("Connecting to database...");
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPwd);
			DatabaseMetaData dbmd = conn.getMetaData();
			String[] types = { "TABLE" };
			// A null dbSchema matches any schema. Only entries of type TABLE are listed, so views
			// are left out.
			ResultSet rs = dbmd.getTables(null, dbSchema, "%", types);
			stmt = conn.createStatement();
			String tabName;
			while (rs.next()) {
				// Get the table name
				tabName = rs.getString("TABLE_NAME");
				if (isTableExcluded(filter, tabName)) {
					continue;
				}
				System.out.println("---------------------" + tabName + "---------------------");
				JSONObject tab = new JSONObject();
				tab.put("name", tabName);
				// The key set has to be built before the columns are read, because
				// fillTableColumns uses it to set the pk flag.
				HashSet<String> colIDs = collectPrimaryKeys(conn.getMetaData().getPrimaryKeys(null, dbSchema, tabName));

				ResultSet res = dbmd.getColumns(null, dbSchema, tabName, null);

				fillTableColumns(res, colIDs, tab);
				// the number of the table's columns
				tab.put("nbCol", ((JSONArray) tab.get("cols")).size());
				db.add(tab);
			} // end foreach
			rs.close();
			conn.close();
		} catch (Exception se) {
			se.printStackTrace();
		} finally {
			// finally block used to close resources
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException se2) {
			} // nothing we can do
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
				se.printStackTrace();
			} // end finally try
		} // end try
		System.out.println("Goodbye!");
		return db;
	}

	/**
	 * A table is kept when its lowercased name contains any token or wholly matches one as a
	 * regular expression. With no tokens, nothing is excluded. Example: with [user, log],
	 * USER_ROLE is kept and orders is excluded.
	 */
	private static boolean isTableExcluded(List<String> filter, String tableName) {
		if (filter != null && filter.size() > 0) {
			boolean ko = true;
			String tmp = tableName.toLowerCase();
			for (String f : filter) {
				if (tmp.contains(f)) {
					ko = false;
					break;
				} else if (tmp.matches(f)) {
					ko = false;
					break;
				}
			}
			return ko;
		} else {// no filter
			return false;
		}
	}

	/**
	 * Adds one object per column with lab and typ. pk, a_incr and n_null are set to 1 only when
	 * the flag holds and are absent otherwise. NULLABLE 0 is the JDBC no-nulls value, and
	 * IS_AUTOINCREMENT is compared with yes in any case.
	 */
	private static void fillTableColumns(ResultSet res, HashSet<String> colIDs, JSONObject tabObj) throws Exception {
		JSONArray cols = new JSONArray();

		while (res.next()) {
			JSONObject col = new JSONObject();
			// Get the column's properties
			String cName = res.getString("COLUMN_NAME");
			String cType = res.getString("TYPE_NAME");
			col.put("lab", cName);
			col.put("typ", cType);
			if (colIDs.contains(cName)) {
				col.put("pk", 1);
			}
			String autoGen = res.getString("IS_AUTOINCREMENT");
			if (autoGen.toLowerCase().equals("yes")) {
				col.put("a_incr", 1);
			}
			int nullable = res.getInt("NULLABLE");
			if (nullable == 0) {
				col.put("n_null", 1);
			}

			cols.add(col);
		}
		tabObj.put("cols", cols);
		res.close();
	}

	/**
	 * Gathers the key column names into a set, printing each key row, then closes the result set.
	 */
	private static HashSet<String> collectPrimaryKeys(ResultSet pkColumns) throws Exception {
		HashSet<String> colIDs = new HashSet<String>();
		while (pkColumns.next()) {
			colIDs.add(pkColumns.getString("COLUMN_NAME"));
			printResultRow(pkColumns);
		}
		pkColumns.close();
		return colIDs;
	}

	/**
	 * JDBC columns count from one. Prints each non-null value whose label lacks "table", with
	 * label and value each in a right-aligned 20-character field.
	 */
	private static void printResultRow(ResultSet cols) throws Exception {
		ResultSetMetaData rsmd = cols.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String colname = rsmd.getColumnName(i);
			String tmp = cols.getString(i);
			if (tmp != null && !colname.toLowerCase().contains("table")) {
				System.out.format("%20s", colname + " : ");
				System.out.format("%20s", cols.getString(i) + ",");
			}
		}
		System.out.println();
	}

	/**
	 * Opens its own connection and closes it in finally, after DBTable.reqData has built the
	 * result. Returns null on any failure.
	 */
	public static JSONObject reqData(String dbUrl, String dbDriver, String dbUser, String dbPwd, String sql,
			int maxRows) {
		Connection conn = null;
		try {
			// STEP 2: Register JDBC driver
			Class.forName(dbDriver);

			// STEP 3: Open a connection
			System.out.println("Connecting to database...");
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPwd);
			return DBTable.reqData(conn, sql, maxRows);
		} catch (Exception se) {
			se.printStackTrace();
		} finally {
			// finally block used to close resources
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
				se.printStackTrace();
			} // end finally try
		} // end try
		return null;
	}

	/**
	 * Uses the caller's connection and leaves it open for the caller to close.
	 */
	public static JSONObject reqData(Connection conn, String sql, int maxRows) {
		try {
			return DBTable.reqData(conn, sql, maxRows);
		} catch (Exception se) {
			se.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an open connection, or null on failure. The caller must close it, for instance with
	 * doCloseConnection.
	 */
	public static Connection reqConnection(String dbUrl, String dbDriver, String dbUser, String dbPwd) {
		Connection conn = null;
		try {
			// STEP 2: Register JDBC driver
			Class.forName(dbDriver);

			// STEP 3: Open a connection
			System.out.println("Connecting to database...");
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPwd);
			return conn;
		} catch (Exception se) {
			se.printStackTrace();
		}
		return null;
	}

	/**
	 * Accepts null, and prints a close failure instead of throwing it.
	 */
	public static void doCloseConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}
}
