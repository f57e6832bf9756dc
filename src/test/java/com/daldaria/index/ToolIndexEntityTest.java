/*
 * Checks that an EntityDAO with an indexer keeps a ToolIndexEntity in step with persist, merge and
 * remove, and checks the search modes over the indexed T_Name text. Index writes run on background
 * workers, so settle waits and reloads before each group of searches. The index lives in a
 * temporary folder and is closed in finally.
 */
package com.daldaria.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldaria.db.EntityDAO;
import com.daldaria.db.TaTestItem;
import com.daldaria.db.TestDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolIndexEntityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String CONT = ToolIndexEntity.FIELD_LI_CONT;

	private static List<Integer> sorted(List<Integer> l) {
		List<Integer> s = new ArrayList<>(l);
		Collections.sort(s);
		return s;
	}

	/** The writes reach the index on other threads; the index is then reloaded, as a caller would. */
	private static void settle(ToolIndexEntity index) throws InterruptedException {
		// A fixed three-second wait; the searches after it assume the workers have finished by
		// then.
		Thread.sleep(3000);
		index.doLoad();
	}

	private static EntityDAO<TaTestItem> reqIndexedDAO(ToolIndexEntity index) throws Exception {
		EntityDAO<TaTestItem> dao = new EntityDAO<TaTestItem>(TestDB.reqFactory(), TaTestItem.class,
				new boolean[] { true, true, true, true, false }, new boolean[3], "TA_TEST_ITEM", 1);
		// Entities are indexed with I_ID as the key and T_Name as the content.
		dao.doSetIndexer(index, "I_ID", "T_Name");
		return dao;
	}

	@Test
	public void indexesThroughTheDAOHook() throws Exception {
		TestDB.doClear();
		ToolIndexEntity index = new ToolIndexEntity(tmp.getRoot().getPath());
		try {
			EntityDAO<TaTestItem> dao = reqIndexedDAO(index);
			TaTestItem a = new TaTestItem("alpha red", 1, 1.0);
			TaTestItem b = new TaTestItem("beta green", 2, 1.0);
			TaTestItem c = new TaTestItem("gamma red blue", 3, 1.0);
			dao.doPersist(a);
			dao.doPersist(b);
			dao.doPersist(c);
			settle(index);

			assertEquals(Arrays.asList(b.reqId()), index.reqSearch(CONT, "green"));
			assertEquals(sorted(Arrays.asList(a.reqId(), c.reqId())), sorted(index.reqSearch(CONT, "red")));
			// The exact search matches the phrase as a whole, so only c qualifies, while the
			// any-word search below also finds a through "red".
			assertEquals(Arrays.asList(c.reqId()), index.reqSearchExact(CONT, "red blue"));
			assertEquals(sorted(Arrays.asList(a.reqId(), c.reqId())), sorted(index.reqSearchAny(CONT, "red blue")));
			// Only c holds both "gamma" and "blue".
			assertEquals(Arrays.asList(c.reqId()), index.reqSearchByType(ToolIndexEntity.SEARCH_OPT_OR_AND, CONT, "gamma blue"));

			TaTestItem bStored = dao.reqEntityByID(b.reqId(), true);
			bStored.reqSet("T_Name", "beta yellow");
			dao.doMerge(bStored);
			settle(index);
			assertEquals(Arrays.asList(b.reqId()), index.reqSearch(CONT, "yellow"));
			assertTrue(index.reqSearch(CONT, "green").isEmpty());
			// After the merge, b has exactly one index document, so the update replaced the old
			// one rather than adding a second.
			assertEquals(1, index.reqSearchIndex(ToolIndexEntity.FIELD_LI_ID, b.reqId()).size());

			dao.doRemove(dao.reqEntityByID(a.reqId(), true));
			settle(index);
			assertEquals(Arrays.asList(c.reqId()), index.reqSearch(CONT, "red"));

			// Rebuilding from the table must give the same results and no duplicate document for
			// b.
			index.doResetPartialByDAO(dao, "TA_TEST_ITEM", "I_ID", "T_Name");
			settle(index);
			assertEquals(Arrays.asList(c.reqId()), index.reqSearch(CONT, "red"));
			assertEquals(Arrays.asList(b.reqId()), index.reqSearch(CONT, "yellow"));
			assertEquals(1, index.reqSearchIndex(ToolIndexEntity.FIELD_LI_ID, b.reqId()).size());
		} finally {
			index.doClose();
		}
	}

	/** Both workers wait on one lock: an add queued while the delete worker also waits must wake the add worker. */
	@Test
	public void addAfterDeleteWakesTheAddWorker() throws Exception {
		TestDB.doClear();
		ToolIndexEntity index = new ToolIndexEntity(tmp.getRoot().getPath());
		try {
			EntityDAO<TaTestItem> dao = reqIndexedDAO(index);
			TaTestItem a = new TaTestItem("alpha", 1, 1.0);
			TaTestItem b = new TaTestItem("beta", 2, 1.0);
			dao.doPersist(a);
			dao.doPersist(b);
			settle(index);
			dao.doRemove(dao.reqEntityByID(b.reqId(), true));
			// The pause lets the delete worker finish and wait again before the add is queued.
			Thread.sleep(4000);
			TaTestItem c = new TaTestItem("gamma", 3, 1.0);
			dao.doPersist(c);
			settle(index);
			assertEquals(Arrays.asList(c.reqId()), index.reqSearch(CONT, "gamma"));
		} finally {
			index.doClose();
		}
	}

	@Test
	public void supportedFilesAndFilteredText() {
		// The extension check ignores case, and a name without an extension is not supported.
		assertTrue(ToolIndex.supportFile("report.PDF"));
		assertTrue(ToolIndex.supportFile(new File("dir/notes.txt")));
		assertFalse(ToolIndex.supportFile("image.png"));
		assertFalse(ToolIndex.supportFile("noextension"));
		// Punctuation is removed, and "a" and "c" are dropped while "x" and "d" are kept, so not
		// every single letter is removed.
		assertEquals("hello world x", ToolIndex.reqFilterUselessChar("hello, (world)! a x"));
		assertEquals("ab d ef", ToolIndex.reqFilterUselessChar("ab c d ef"));
	}
}
