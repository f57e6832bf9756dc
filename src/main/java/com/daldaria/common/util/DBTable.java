/*
 * Reads rows through a JDBC connection and returns them as a column-oriented JSON object. One
 * reqData overload builds a row-limited SELECT for a whole table in the right dialect; the other
 * runs caller-supplied SQL after a keyword check. Both hand the ResultSet to buildResult.
 * buildResult turns the column metadata into ColumnInfo objects, converts each cell according to
 * its mapped type code, and emits nbCol, nbRow and cols. The class keeps no shared state. main is
 * a sample run, and the two Hibernate helpers run native SQL with paging on a fresh session.
 */
package com.daldaria.common.util;

import com.daldaria.common.tool.ToolRDB;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Reads database table content as JSON.
 */

public class DBTable {
	/**
	 * Type codes kept in ColumnInfo and written out as "type" in the JSON; buildResult uses only
	 * INTEGER, DOUBLE and BOOLEAN to pick a typed getter, and cells of every other code stay
	 * strings.
	 */
	public static final int TYP_DATA_OTHER = 0;
	public static final int TYP_DATA_STRING = 1;
	public static final int TYP_DATA_INTEGER = 2;
	public static final int TYP_DATA_DOUBLE = 3;
	public static final int TYP_DATA_DATETIME = 4;
	public static final int TYP_DATA_BOOLEAN = 5;

	/**
	 * Sample run that prints the JSON for a few rows of one table through the dialect overload,
	 * then for a free SQL query capped at 100 rows.
	 */
	public static void main(String[] args) throws Exception {
		String dbUrl = "jdbc:postgresql://localhost:5432/rissi";
		String dbDriver = "org.postgresql.Driver";
		String dbUser = "root";
		String dbPwd = "";
		String sql = "SELECT * FROM ta_mat_material";

		Class.forName(dbDriver);

		Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPwd);

		int maxRows = 3;

		JSONObject obj = reqData(conn, "ta_mat_material", maxRows, 400);
		System.out.println(obj.toJSONString());
		System.out.println("=======================================================================");

		obj = reqData(conn, sql, 100);
		System.out.println(obj.toJSONString());
	}

	// maps a java.sql.Types value to one of the TYP_DATA_* codes
	private static int mapSqlType(int type) {
		int result = TYP_DATA_OTHER;

		// Types not listed here, such as NUMERIC, FLOAT or BIT, fall to OTHER, so buildResult
		// returns their cells as strings.
		switch(type) {
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.BIGINT:
			case java.sql.Types.INTEGER:
				result = TYP_DATA_INTEGER;
				break;
			case java.sql.Types.DECIMAL:
			case java.sql.Types.REAL:
			case java.sql.Types.DOUBLE:
				result = TYP_DATA_DOUBLE;
				break;

			case java.sql.Types.BOOLEAN:
				result = TYP_DATA_BOOLEAN;
				break;

			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.NCHAR:
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.LONGNVARCHAR:
				result = TYP_DATA_STRING;
				break;

			case java.sql.Types.DATE:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.TIME:
			case java.sql.Types.TIME_WITH_TIMEZONE:
			case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
				result = TYP_DATA_DATETIME;
				break;

			default:
				result = TYP_DATA_OTHER;
		}
		return result;
	}

	/**
	 * Holds one result column: its label, its mapped type code, the database type name, and the
	 * cells appended row by row, so values.get(i) is the cell of row i.
	 */
	static class ColumnInfo {
		private String label;
		private int type;
		private String typeName;
		private List values;

		public ColumnInfo(String label, int type, String typeName) {
			this.label = label;
			this.type = type;
			this.typeName = typeName;
			this.values = new ArrayList();
		}

		public String getLabel() { return label; }
		public int getType() { return type; }
		public String getTypeName() { return typeName; }

		public void addValue(Object value) { this.values.add(value); }

		public Object getValue(int i) { return this.values.get(i); }

		/**
		 * The values list goes into the JSON as it is, which makes the output column-major: each
		 * column carries its own array of cells.
		 */
		public JSONObject reqJson() {
			JSONObject o = new JSONObject();
			o.put("label", label);
			o.put("type", type);
			o.put("typeName", typeName);
			o.put("values", values);
			return o;
		}
	}

	/**
	 * 
	 * @param conn 	: Connection
	 * @param tableName : The tablename to fetch
	 * @param maxRows 	: Max Rows to fetch
	 * @param dbType 	: The type of database
	 */
	public static JSONObject reqData(Connection conn, String tableName, int maxRows, int dbType) throws Exception {
		// Every invalid argument, and a closed connection, is reported on stderr and returns null
		// instead of throwing.
		if (conn == null) {
			System.err.println("DBTablePrinter Error: No connection to database (Connection is null)!");
			return null;
		}
		if (tableName == null) {
			System.err.println("DBTablePrinter Error: No table name (tableName is null)!");
			return null;
		}
		if (tableName.length() == 0) {
			System.err.println("DBTablePrinter Error: Empty table name!");
			return null;
		}

		Statement stmt = null;
		ResultSet rs = null;

		try {
			if (conn.isClosed()) {
				System.err.println("DBTablePrinter Error: Connection is closed!");
				return null;
			}
			// Get a ResultSet containing everything from the given database table
			String sqlSelectAll = null;
			// The row limit is written into the SQL in the syntax of each dialect. For example,
			// table t with maxRows 3 on MySQL gives SELECT * FROM t LIMIT 3. Any unknown dbType
			// gets the FETCH FIRST form, and tableName is appended unchanged.
			switch (dbType) {
			case ToolRDB.DB_ORACLE:
			case ToolRDB.DB_POSTGRESQL:
				sqlSelectAll = new StringBuilder("SELECT * FROM ").append(tableName).append(" FETCH FIRST ").append(maxRows).append(" ROWS ONLY ").toString();
				break;
			case ToolRDB.DB_SQLSERVER:
				sqlSelectAll = new StringBuilder("SELECT TOP ").append(maxRows).append(" * FROM ").append(tableName).toString();
				break;
			case ToolRDB.DB_MYSQL:
				sqlSelectAll = new StringBuilder("SELECT * FROM ").append(tableName).append(" LIMIT ").append(maxRows).toString();
				break;
			default:
				sqlSelectAll = new StringBuilder("SELECT * FROM ").append(tableName).append(" FETCH FIRST ").append(maxRows).append(" ROWS ONLY ").toString();
				break;
			}

			stmt = conn.createStatement();
			stmt.setFetchSize(maxRows);
			// setMaxRows makes the driver cap the rows as well, in addition to the limit in the
			// SQL text.
			stmt.setMaxRows(maxRows);
			rs = stmt.executeQuery(sqlSelectAll);

			// buildResult reads and closes the ResultSet; the finally block then closes the
			// statement and calls close on the result set again.
			return buildResult(rs, maxRows);
		} catch (SQLException e) {
			System.err.println("SQL exception in DBTablePrinter. Message:");
			System.err.println(e.getMessage());
			return null;
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
				if(rs != null) {
					rs.close();
				}
			} catch (SQLException ex){}
		}
	}

	/**
	 * 
	 * @param conn : Connection
	 * @param sql : the sql command to query to fetch
	 * @param maxRows 	: Max Rows to fetch
	 */
	public static JSONObject reqData(Connection conn, String sql, int maxRows) throws Exception {
		// Zero or a negative value becomes 10000, so this path never asks buildResult for an
		// unlimited read.
		if (maxRows <= 0) maxRows = 10000;

		// insert, delete and update are matched as plain substrings anywhere in the lowercased
		// text, while the DDL and permission keywords must stand as whole words; any match throws
		// before a statement is created.
		String test = sql.toLowerCase();
		if (test.indexOf("insert") >= 0 || test.indexOf("delete") >= 0 || test.indexOf("update") >= 0
				|| test.matches("(?s).*\\b(drop|truncate|alter|create|merge|rename|grant|revoke)\\b.*")) {
			throw new Exception("SQL command is not authorized!");
		}

		// Unlike the table overload, SQL errors here reach the caller; finally only closes the
		// statement.
		Statement stmt = conn.createStatement();
		try {
			stmt.setFetchSize(maxRows);
			stmt.setMaxRows(maxRows);

			ResultSet rs = stmt.executeQuery(sql);
			return buildResult(rs, maxRows);
		} finally {
			stmt.close();
		}
	}

	private static JSONObject buildResult(ResultSet rs, int rowMax) {
		try {
			// A rowMax of zero or less means no row limit.
			if (rowMax <= 0) rowMax = Integer.MAX_VALUE;
			if (rs == null) {
				System.err.println("DBTablePrinter Error: Result set is null!");
				return null;
			}
			if (rs.isClosed()) {
				System.err.println("DBTablePrinter Error: Result Set is closed!");
				return null;
			}

			JSONObject result = new JSONObject();

			ResultSetMetaData rsmd = rs.getMetaData();

			int colCount = rsmd.getColumnCount();
			List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
			List<String> tabNames = new ArrayList<String>();
			// JDBC columns are 1-based while the columns list is 0-based, so result-set column i+1
			// below matches columns.get(i).
			for (int i = 1; i <= colCount; i++ ) {
				String colLab = rsmd.getColumnLabel(i);
				String colTypName = rsmd.getColumnTypeName(i);
				int colTyp = rsmd.getColumnType(i);

				colTyp = mapSqlType(colTyp);

				ColumnInfo c = new ColumnInfo(colLab, colTyp, colTypName);
				columns.add(c);

				if (!tabNames.contains(rsmd.getTableName(i))) {
					tabNames.add(rsmd.getTableName(i));
				}
			}

			int rowCount = 0;
			while(rs.next()){
				for(int i = 0; i < colCount; i++) {
					ColumnInfo col = columns.get(i);
					int typ = col.getType();
					// Each cell is read first as a string to detect SQL NULL, which stays null.
					// Non-null cells of integer, double or boolean columns are then read again
					// with the typed getter, and all others keep the string. For example, an
					// INTEGER cell 7 becomes Long 7, and a VARCHAR 'a' stays "a".
					Object val = rs.getString(i+1);
					if(val != null) {
						switch(typ) {
							case TYP_DATA_INTEGER:
								// BIGINT is an integer type too: read as long so that it is not cut
								val = rs.getLong(i+1);
								break;
							case TYP_DATA_DOUBLE:
								val = rs.getDouble(i+1);
								break;
							case TYP_DATA_BOOLEAN:
								val = rs.getBoolean(i+1);
								break;
						}
					}
					col.addValue(val);
				}
				rowCount++;
				// Stops after rowMax rows even if more are available, so rowMax 3 gives an nbRow
				// of at most 3.
				if(rowCount >= rowMax) break;
			}
			rs.close();

			// The result has nbCol, nbRow and cols, which is an array of per-column objects built
			// by reqJson.
			result.put("nbCol", colCount);
			result.put("nbRow", rowCount);
			JSONArray cols = new JSONArray();
			for (ColumnInfo c : columns) {
				cols.add(c.reqJson());
			}
			result.put("cols", cols);
			return result;
		} catch (SQLException e) {
			// SQL errors while reading are printed and return null; finally closes the result set
			// in every case.
			System.err.println(e.getMessage());
			return null;
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
			} catch (SQLException ex){}
		}
	}

	/**
	 * Sample of direct hibernate using to query database table
	 * @param dbUrl : db path
	 * @param dbDriver : the driver class
	 * @param dbUser : db user
	 * @param dbPwd : db pwd
	 * @param sql : the sql command
	 * @param rowBegin : the fist row (based 0)
	 * @param nbRow : the nb of rows to fetch
	 */
	private static List queryHibernate(String dbUrl, String dbDriver, String dbUser, String dbPwd, String sql, int rowBegin, int nbRow) throws Exception {
		// Builds a new SessionFactory on each call from the four connection settings alone, then
		// opens a session, runs the paged query through queryWithParams and closes the session.
		Configuration conf = new Configuration();
		
		conf.setProperty("hibernate.connection.driver_class", dbDriver);
		conf.setProperty("hibernate.connection.url", dbUrl);
		conf.setProperty("hibernate.connection.username", dbUser);
		conf.setProperty("hibernate.connection.password", dbPwd);
		
		SessionFactory sessFactory = conf.buildSessionFactory();
		Session sess = sessFactory.openSession();
		List rs = queryWithParams(sess, rowBegin, nbRow, sql);

		sess.close();

		return rs;
	}

	private static List queryWithParams(Session sess, int rowBegin, int nbRow, String sql, Object... params) throws Exception {
		// A read-only default lets Hibernate skip snapshot and dirty checking for anything the
		// query loads.
		sess.setDefaultReadOnly(true);
		SQLQuery query = sess.createSQLQuery(sql);
		
		// params are flattened name/value pairs; for example, ("id", 5, "name", "x") binds :id to
		// 5 and :name to "x". An odd count throws before anything is bound.
		if (params!=null && params.length>0) {
			if (params.length%2!=0) throw new Exception("Ex in Params.length");
			for (int i=0; i<params.length; i+=2) {
				String colName = (String)params[i];
				Object val = params[i+1];
				query = (SQLQuery)query.setParameter(colName, val);
			}
		}

		query.setFirstResult(rowBegin);
		query.setMaxResults(nbRow);

		return query.list();
	}
}
