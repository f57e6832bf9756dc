/*
 * Exercises EntityDAO on the test database through TaTestItem: writes, refusal of writes by
 * rights, soft delete, criteria and SQL reads, caller-owned sessions, audit logging, system
 * entities and attribute helpers. setUp empties the table and installs a full-rights DAO before
 * each test, so every test starts with no rows. The tests show that a DAO with only the first
 * rights flag set can read but refuses to persist, merge or remove, and that setting the fifth
 * flag turns removal into setting I_DB_Flag.
 */
package com.daldaria.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldaria.common.tool.LogCapture;
import com.daldaria.common.tool.ToolJSON;
import com.daldaria.db.sys.TaSysException;
import com.daldaria.db.sys.TaSysLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.junit.Before;
import org.junit.Test;

public class EntityDAOTest {

	/**
	 * The first four rights are set and the fifth is clear, so doRemove deletes the row instead of
	 * flagging it.
	 */
	private static final boolean[] ALL = { true, true, true, true, false };
	private EntityDAO<TaTestItem> dao;

	@Before
	public void setUp() throws Exception {
		TestDB.doClear();
		dao = new EntityDAO<TaTestItem>(TestDB.reqFactory(), TaTestItem.class, ALL);
		// TaTestItem.DAO is a static field shared by all tests in the JVM, so it is replaced
		// before each one.
		TaTestItem.doSetDAO(dao);
	}

	/**
	 * The identity id is filled into e by the persist, which later reqId calls rely on.
	 */
	private TaTestItem add(String name, int val, double price) throws Exception {
		TaTestItem e = new TaTestItem(name, val, price);
		dao.doPersist(e);
		return e;
	}

	private static List<String> names(List<TaTestItem> l) {
		// The stream keeps the list's order, so ordering assertions can compare lists of T_Name
		// values.
		return l.stream().map(e -> e.reqStr("T_Name")).collect(Collectors.toList());
	}

	@Test
	public void writesPersistMergeAndRemove() throws Exception {
		TaTestItem a = add("a", 1, 1.0);
		assertEquals("a", dao.reqEntityByID(a.reqId(), true).reqStr("T_Name"));

		Map<String, Object> values = new HashMap<>();
		values.put("I_Val", 2);
		// A map merge writes only the attributes listed in it.
		dao.doMerge(a, values);
		assertEquals(Integer.valueOf(2), dao.reqEntityByID(a.reqId(), true).reqInt("I_Val"));

		values.put("I_Val", 3);
		// With a leading number and a trailing extra argument the merge is still expected to write
		// I_Val.
		dao.doMerge(9, a, values, "extra");
		assertEquals(Integer.valueOf(3), dao.reqEntityByID(a.reqId(), true).reqInt("I_Val"));

		TaTestItem changed = dao.reqEntityByID(a.reqId(), true);
		changed.reqSet("T_Name", "b");
		// reqMerge returns each changed attribute with its old and new value, here T_Name from "a"
		// to "b".
		Map<String, Object[]> diff = dao.reqMerge(changed);
		assertArrayEquals(new Object[] { "a", "b" }, diff.get("T_Name"));
		assertEquals("b", dao.reqEntityByID(a.reqId(), true).reqStr("T_Name"));

		dao.doRemove(dao.reqEntityByID(a.reqId(), true));
		// After a hard removal, the id lookup gives null rather than throwing.
		assertNull(dao.reqEntityByID(a.reqId(), true));
	}

	@Test
	public void rightsRefuseWrites() throws Exception {
		TaTestItem a = add("a", 1, 1.0);
		// Each write below must throw; the final count of one row and I_Val still 1 prove that
		// nothing was written.
		EntityDAO<TaTestItem> readOnly = new EntityDAO<TaTestItem>(TestDB.reqFactory(), TaTestItem.class, new boolean[] { true, false, false, false });
		try {
			readOnly.doPersist(new TaTestItem("x", 1, 1.0));
			fail("add refused");
		} catch (Exception e) {
		}
		TaTestItem stored = dao.reqEntityByID(a.reqId(), true);
		stored.reqSet("I_Val", 5);
		try {
			readOnly.doMerge(stored);
			fail("modify refused");
		} catch (Exception e) {
		}
		try {
			readOnly.doRemove(stored);
			fail("delete refused");
		} catch (Exception e) {
		}
		assertEquals(1, dao.reqCount().intValue());
		assertEquals(Integer.valueOf(1), dao.reqEntityByID(a.reqId(), true).reqInt("I_Val"));
	}

	@Test
	public void softDeleteSetsTheFlag() throws Exception {
		// All five flags are set, so removal marks the row instead of deleting it.
		EntityDAO<TaTestItem> flagDao = new EntityDAO<TaTestItem>(TestDB.reqFactory(), TaTestItem.class, new boolean[] { true, true, true, true, true });
		TaTestItem a = add("a", 1, 1.0);
		flagDao.doRemove(flagDao.reqEntityByID(a.reqId(), true));
		// The flagged row is hidden from this DAO's lookups, yet the plain dao, whose fifth flag
		// is clear, still reads it and sees I_DB_Flag 1.
		assertNull(flagDao.reqEntityByID(a.reqId(), true));
		assertNull(flagDao.reqEntityByValue("T_Name", "a", true));
		assertEquals(Integer.valueOf(1), dao.reqEntityByID(a.reqId(), true).reqInt("I_DB_Flag"));
	}

	@Test
	public void readsByCriteriaOrdersPagesAndSql() throws Exception {
		// The rows are inserted out of order so the ordering assertions mean something.
		add("c", 3, 30.0);
		add("a", 1, 10.0);
		add("b", 2, 20.0);
		assertEquals("b", dao.reqEntityByValue("I_Val", 2).reqStr("T_Name"));
		assertEquals("c", dao.reqEntityByValues("T_Name", "c", "I_Val", 3).reqStr("T_Name"));
		// gt("I_Val", 1) keeps b and c, and ascending T_Name puts b first.
		assertEquals(Arrays.asList("b", "c"), names(dao.reqList(Arrays.asList(Order.asc("T_Name")), Restrictions.gt("I_Val", 1))));
		List<Order> desc = Arrays.asList(Order.desc("I_Val"));
		assertEquals(Arrays.asList("c", "b", "a"), names(dao.reqList(desc)));
		assertEquals(Arrays.asList("c", "b", "a"), names(dao.reqList(true, desc)));
		assertEquals(Arrays.asList("c", "b", "a"), names(dao.reqList(10, desc)));
		// Both numbers are 1 and the order is I_Val descending, over c, b, a; the result is the
		// second row, b.
		assertEquals(Arrays.asList("b"), names(dao.reqList(1, 1, Order.desc("I_Val"))));

		List<Integer> in = new ArrayList<>();
		// 950 values give an IN list far longer than the three rows stored; each matching row must
		// still come back once.
		for (int i = 0; i < 950; i++) {
			in.add(i);
		}
		assertEquals(Arrays.asList("c", "b"), names(dao.reqList_In("I_Val", in, desc, Restrictions.ge("I_Val", 2))));
		assertEquals(3, dao.reqList_In("I_Val", in).size());
		// %s is replaced by the IN list, and the named parameter n follows as a name and value
		// pair.
		assertEquals(Arrays.asList("b"), names(dao.reqList_In_SQL("select * from TA_TEST_ITEM where I_Val in (%s) and T_Name = :n", in, "n", "b")));
		try {
			// An unknown column must surface as an exception, not as an empty or partial result.
			dao.reqList_In_SQL("select * from TA_TEST_ITEM where NO_COLUMN in (%s)", in);
			fail("a failed batch is thrown, not a partial list");
		} catch (Exception e) {
		}

		assertEquals(Arrays.asList("b"), names(dao.reqList("select * from TA_TEST_ITEM where I_Val = :v", "v", 2)));
		Map<Integer, TaTestItem> map = dao.reqMap(Restrictions.le("I_Val", 2));
		assertEquals(2, map.size());
		assertEquals(2, dao.reqCount(Restrictions.le("I_Val", 2)).intValue());
		// Arguments come in threes: function, column, name. The single row holds the average price
		// of 10, 20 and 30, which is 20.0, then the maximum I_Val, 3.
		Object[] avg = (Object[]) dao.reqAVG("avg", "F_Price", "p", "max", "I_Val", "m").get(0);
		assertEquals(20.0, (Double) avg[0], 1e-9);
		assertEquals(3, avg[1]);

		// Rows a and b have I_Val below 3, so two rows are set to 9; the delete then removes both,
		// leaving c.
		assertEquals(2, dao.reqExecuteSQL("update TA_TEST_ITEM set I_Val = :n where I_Val < :v", "n", 9, "v", 3));
		dao.doExecuteSQL("delete from TA_TEST_ITEM where I_Val = :n", "n", 9);
		assertEquals(Arrays.asList("c"), names(dao.reqList()));
	}

	@Test
	public void failedStatementThrowsItsOwnErrorAndRollsBack() throws Exception {
		dao.doPersist(new TaTestItem("a", 1, 1.0));
		try {
			// The first statement runs and the second fails. The later check still reads I_Val 1,
			// so the first update must be rolled back. The cause chain is searched because the
			// table name may appear only in a nested exception.
			dao.doExecuteSQLs("update TA_TEST_ITEM set I_Val = 0", "update NO_SUCH_TABLE set X = 1");
			fail("the failed statement is thrown");
		} catch (Exception e) {
			String chain = "";
			// Messages are joined down the cause chain so one assertion can search them all.
			for (Throwable t = e; t != null; t = t.getCause()) {
				chain += t.getMessage() + "\n";
			}
			assertTrue(chain, chain.contains("NO_SUCH_TABLE"));
		}
		assertEquals(1, dao.reqEntityByValue("T_Name", "a", true).reqInt("I_Val").intValue());
	}

	@Test
	public void callerOwnedTransaction() throws Exception {
		// Writes in a session opened by the caller are not committed by the DAO: rollback leaves
		// no rows, while commit stores both.
		Session sess = dao.reqSessionNew();
		dao.doPersist(sess, new TaTestItem("a", 1, 1.0));
		dao.doPersist(sess, new TaTestItem("b", 2, 1.0));
		dao.doSessionRollback(sess);
		dao.doSessionClose(sess);
		assertEquals(0, dao.reqCount().intValue());

		sess = dao.reqSessionNew();
		dao.doPersist(sess, new TaTestItem("a", 1, 1.0));
		dao.doPersist(sess, new TaTestItem("b", 2, 1.0));
		dao.doSessionCommit(sess);
		dao.doSessionClose(sess);
		assertEquals(2, dao.reqCount().intValue());

		// after a native update in the caller's session, entities it loads are still written
		sess = dao.reqSessionNew();
		// The static variant runs on the caller's session. The entity loaded and changed
		// afterwards must still be flushed at commit.
		EntityDAO.reqExecuteSQL(sess, "update TA_TEST_ITEM set I_Val = :n", "n", 5);
		dao.reqEntityByValue(sess, "T_Name", "a").reqSet("F_Price", 9.0);
		dao.doSessionCommit(sess);
		dao.doSessionClose(sess);
		assertEquals(9.0, dao.reqEntityByValue("T_Name", "a", true).reqDouble("F_Price"), 0);

		// a merge that fails in the caller's session is thrown to the caller
		Map<String, Object> tooLong = new HashMap<>();
		// 300 characters exceed the 255-character JPA default length of a String column declared
		// without a length, so the merge is expected to fail.
		tooLong.put("T_Name", "x".repeat(300));
		// Pass 0 merges a value map and pass 1 merges from another entity; each pass opens its own
		// session, so the rollback of the first cannot affect the second.
		for (int i = 0; i < 2; i++) {
			sess = dao.reqSessionNew();
			TaTestItem b = dao.reqEntityByValue(sess, "T_Name", "b");
			try {
				if (i == 0) {
					dao.doMerge(sess, b, tooLong);
				} else {
					dao.doMerge(sess, b, new TaTestItem("x".repeat(300), 2, 1.0));
				}
				fail("the failed merge is thrown");
			} catch (Exception e) {
				dao.doSessionRollback(sess);
			}
			dao.doSessionClose(sess);
		}
	}

	@Test
	public void auditWritesOneEntryPerAdd() throws Exception {
		try (LogCapture log = new LogCapture()) {
			// Only the first audit flag is set, which audits adds alone, so the merge below must
			// log nothing and exactly one entry is expected.
			EntityDAO<TaTestItem> audited = new EntityDAO<TaTestItem>(TestDB.reqFactory(), TaTestItem.class, ALL,
					new boolean[] { true, false, false }, "TA_TEST_ITEM", 7);
			TaTestItem a = new TaTestItem("a", 1, 1.0);
			audited.doPersist(5, a);
			TaTestItem stored = audited.reqEntityByID(a.reqId(), true);
			stored.reqSet("I_Val", 2);
			audited.doMerge(5, stored);
			List<String> logged = audits(log, 1);
			assertEquals(1, logged.size());
			// user comes from the leading 5 of the calls, tab from the constructor's 7, line is
			// the new id, and mode=1 marks the add.
			assertTrue(logged.get(0), logged.get(0).startsWith("DBAudit|user=5|tab=7|line=" + a.reqId() + "|mode=1|entity="));

			// a batch merge: one entry an entity
			log.messages.clear();
			EntityDAO<TaTestItem> modAudited = new EntityDAO<TaTestItem>(TestDB.reqFactory(), TaTestItem.class, ALL,
					new boolean[] { false, true, false }, "TA_TEST_ITEM", 7);
			List<TaTestItem> two = Arrays.asList(audited.reqEntityByID(a.reqId(), true), add("b", 1, 1.0));
			Map<String, Object> v = new HashMap<>();
			v.put("I_Val", 8);
			modAudited.doMerge(two, Arrays.asList(v, v));
			assertEquals(2, audits(log, 2).size());
		}
	}

	/** The audit entries logged, once n have come or the wait is over, and a little after. */
	private static List<String> audits(LogCapture log, int n) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds. The extra 300 ms afterwards lets
		// surplus entries appear, so a count above n fails the test.
		for (int i = 0; i < 50 && log.messages.stream().filter(m -> m.startsWith("DBAudit")).count() < n; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		return log.messages.stream().filter(m -> m.startsWith("DBAudit")).collect(Collectors.toList());
	}

	@Test
	public void systemEntitiesAreStoredAndRead() throws Exception {
		// TaSysLock brings its own rights array instead of ALL.
		EntityDAO<TaSysLock> lockDao = new EntityDAO<TaSysLock>(TestDB.reqFactory(), TaSysLock.class, TaSysLock.RIGHTS);
		TaSysLock.doSetDAO(lockDao);
		// Only the last two text values and the status are read back; they must land in T_Val_01
		// and T_Val_02.
		TaSysLock lock = new TaSysLock(null, 3, new Date(), null, TaSysLock.STAT_ACTIVE, 10, 20, "first", "second");
		// not saved yet, and it hashes
		assertTrue(new HashSet<>(Arrays.asList(lock)).contains(lock));
		TaSysLock.DAO.doPersist(lock);
		TaSysLock back = TaSysLock.DAO.reqEntityByID(lock.reqId(), true);
		assertEquals("first", back.reqStr("T_Val_01"));
		assertEquals("second", back.reqStr("T_Val_02"));
		assertEquals(Integer.valueOf(TaSysLock.STAT_ACTIVE), back.reqStatus());

		EntityDAO<TaSysException> exDao = new EntityDAO<TaSysException>(TestDB.reqFactory(), TaSysException.class, ALL);
		TaSysException.doSetDAO(exDao);
		Map<String, Object> attrs = new HashMap<>();
		attrs.put("I_Aut_User", 3);
		attrs.put("T_Info_01", "boom");
		attrs.put("T_Info_04", "trace");
		// The exception entity is built from an attribute map, and its id stays unset until
		// persist.
		TaSysException ex = new TaSysException(attrs);
		assertTrue(new HashSet<>(Arrays.asList(ex)).contains(ex));
		TaSysException.DAO.doPersist(ex);
		TaSysException exBack = TaSysException.DAO.reqEntityByID(ex.reqId(), true);
		assertEquals("boom", exBack.reqStr("T_Info_01"));
		assertEquals("trace", exBack.reqStr("T_Info_04"));
	}

	@Test
	public void entityAttributesByName() throws Exception {
		TaTestItem a = new TaTestItem("a", 1, 1.0);
		Map<String, Object> m = new HashMap<>();
		m.put("T_Name", "b");
		m.put("I_Val", "not an int");
		// The map setter skips the I_Val value of the wrong type and reports only the applied
		// change, while reqSet below throws on it.
		Map<String, Object[]> diff = a.reqSetAttrFromMap(m);
		assertEquals(1, diff.size());
		assertArrayEquals(new Object[] { "a", "b" }, diff.get("T_Name"));
		assertEquals(Integer.valueOf(1), a.reqInt("I_Val"));
		try {
			a.reqSet("I_Val", "x");
			fail("a value of the wrong type is refused");
		} catch (Exception e) {
		}

		diff = a.reqSetAttrFromJson(ToolJSON.reqJSonObjectFromString("{\"T_Name\":\"c\",\"F_Price\":2.5}"));
		assertArrayEquals(new Object[] { "b", "c" }, diff.get("T_Name"));
		assertArrayEquals(new Object[] { 1.0, 2.5 }, diff.get("F_Price"));

		TaTestItem other = new TaTestItem("d", 1, 2.5);
		// F_Price is named to be left out; I_Val and F_Price already match other's values, so only
		// T_Name changes.
		diff = a.reqSetAttrFromEntity(other, "F_Price");
		assertEquals("[T_Name]", diff.keySet().toString());
		assertEquals("d", a.reqStr("T_Name"));

		TaTestItem root = new TaTestItem("root", 0, 0.0);
		// reqSetAttr sets the id directly, with no database involved.
		root.reqSetAttr("I_ID", 1);
		TaTestItem child = new TaTestItem("child", 0, 0.0);
		child.reqSetAttr("I_ID", 2, "I_Parent", 1);
		TaTestItem grandChild = new TaTestItem("grand", 0, 0.0);
		grandChild.reqSetAttr("I_ID", 3, "I_Parent", 2);
		List<EntityAbstract> all = new ArrayList<>(Arrays.asList(grandChild, child));
		List<EntityAbstract> children = new ArrayList<>();
		// Items whose I_Parent is the root's I_ID 1 go into children. grandChild is attached under
		// child's O_Children even though it comes first in the list, and every matched item is
		// removed from the list, leaving it empty.
		EntityAbstract.doBuildTreeStructure(root, all, children);
		assertEquals(Arrays.asList(child), children);
		assertEquals(Arrays.asList(grandChild), child.reqList("O_Children"));
		assertTrue(all.isEmpty());
	}
}
