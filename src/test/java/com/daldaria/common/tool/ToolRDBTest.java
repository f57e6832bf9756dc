/*
 * Uses an in-memory H2 database to check ToolRDB.reqDBStruct's description of tables and
 * DBTable.reqData's column-by-column dump of a table or select, including its refusal of writing
 * statements.
 */
package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldaria.common.util.DBTable;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.Test;

public class ToolRDBTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so reqDBStruct's
	 * own connection sees the tables created here.
	 */
	private static final String URL = "jdbc:h2:mem:rdb;DB_CLOSE_DELAY=-1";

	@Test
	public void dumpsStructureAndData() throws Exception {
		Connection conn = DriverManager.getConnection(URL, "sa", "");
		conn.createStatement().execute("create table PRODUCT(ID bigint primary key, NAME varchar(20) not null, PRICE double)");
		conn.createStatement().execute("create table OTHER(X int)");
		// 5000000000 is beyond int range, so the ID must come back as a Long.
		conn.createStatement().execute("insert into PRODUCT values (5000000000, 'nut', 1.5), (2, 'bolt', null)");

		// OTHER also exists but only PRODUCT is returned, so the last argument filters table
		// names, with "prod" matching PRODUCT despite case.
		JSONArray db = ToolRDB.reqDBStruct(URL, "org.h2.Driver", "sa", "", "PUBLIC", "prod");
		assertEquals(1, db.size());
		JSONObject tab = (JSONObject) db.get(0);
		assertEquals("PRODUCT", tab.get("name"));
		assertEquals(3, tab.get("nbCol"));
		JSONObject id = (JSONObject) ((JSONArray) tab.get("cols")).get(0);
		assertEquals("ID", id.get("lab"));
		assertEquals(1, id.get("pk"));
		assertEquals(1, id.get("n_null"));

		// Re-parsing through ToolJSON turns counts into Long, hence 2L; bySql below is read
		// unparsed and gives Integer 1.
		JSONObject data = ToolJSON.reqJSonObjectFromString(DBTable.reqData(conn, "PRODUCT", 10, 400).toJSONString());
		assertEquals(2L, data.get("nbRow"));
		JSONArray cols = (JSONArray) data.get("cols");
		assertEquals(3, cols.size());
		JSONObject idCol = (JSONObject) cols.get(0);
		assertEquals("ID", idCol.get("label"));
		assertTrue(((JSONArray) idCol.get("values")).contains(5000000000L));
		assertTrue(((JSONArray) ((JSONObject) cols.get(1)).get("values")).containsAll(Arrays.asList("nut", "bolt")));
		// The SQL null in PRICE appears as a null entry in values.
		assertTrue(((JSONArray) ((JSONObject) cols.get(2)).get("values")).containsAll(Arrays.asList(1.5, null)));

		JSONObject bySql = DBTable.reqData(conn, "select NAME from PRODUCT where PRICE is null", 0);
		assertEquals(1, bySql.get("nbRow"));
		// Both a delete and a drop must fail with the same message.
		for (String write : new String[] { "delete from PRODUCT", "drop table OTHER" }) {
			try {
				DBTable.reqData(conn, write, 0);
				fail("a write statement is refused");
			} catch (Exception e) {
				assertEquals("SQL command is not authorized!", e.getMessage());
			}
		}
		conn.close();
	}
}
