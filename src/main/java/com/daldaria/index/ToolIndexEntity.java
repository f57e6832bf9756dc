/*
 * Maintains a search index over database entities through an EntityIndexer, which doLoad opens at
 * indexPath from the constructor or doSetIndexPath. Add, update and delete requests are validated
 * into TaIndexConfig objects and put on two queues that share one lock. Each queue is drained by
 * its own background worker, started on demand, which stops itself after a long idle period. For
 * additions, the worker builds the indexed text by walking a list of column names, where marker
 * names descend into a child entity or a list of child entities. Searches take field/query pairs,
 * run one indexer query per field and combine the per-field results by intersection or union.
 */
package com.daldaria.index;

import com.daldaria.common.tool.ToolDate;
import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.db.EntityAbstract;
import com.daldaria.db.EntityDAO;
import com.daldaria.process.HNVThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.criterion.Criterion;

/**
 * This class define a process to manage index and search
 */
public class ToolIndexEntity implements IIndex {
	/**
	 * Index meta file name
	 */
	protected static final String META_FILE = "IndexMeta.inf";
	/**
	 * Do not save field
	 */
	protected static final int SAV_NO = 0;
	/**
	 * Save field
	 */
	protected static final int SAV_YES = 1;

	/**
	 * Field save index of entity
	 */
	public static final String FIELD_IND_ID = DefIndex.FIELD_ID;
	/**
	 * In the add worker, the table name and the content go under FIELD_TA_NAME and FIELD_LI_CONT
	 * with SAV_NO. The entity ID and the processing time go under FIELD_LI_ID and FIELD_LI_DATE
	 * with SAV_YES.
	 */
	public static final String FIELD_TA_NAME = DefIndex.FIELD_NAME;
	public static final String FIELD_LI_ID = DefIndex.FIELD_PATH;
	public static final String FIELD_LI_CONT = DefIndex.FIELD_DATA;
	public static final String FIELD_LI_DATE = DefIndex.FIELD_DATE_CREA;

	/**
	 * Default search option : SEARCH_OPT_AND_OR
	 */
	public static final int SEARCH_OPT_DEFAULT = 3;
	/**
	 * Search and mode 1 content 1 and content 2 ...
	 */
	public static final int SEARCH_OPT_AND_ALL = 1;
	/**
	 * Search option mode 2 content 1 or content 1 or content 2...
	 */
	public static final int SEARCH_OPT_OR_ALL = 2;
	/**
	 * Search option mode 3 : (content 1 or content 1) and (content 2 or content
	 * 2)...
	 */
	public static final int SEARCH_OPT_AND_OR = 3;
	/**
	 * Each field is matched with SEARCH_OPT_AND_ALL, and the per-field results are concatenated.
	 */
	public static final int SEARCH_OPT_OR_AND = 4;


	/**
	 * PRIVATE AREA
	 */
	/**
	 * Index engine
	 */
	protected EntityIndexer indexModule;
	/**
	 * Index folder path
	 */
	protected String indexPath;

	/**
	 * Set index path
	 * 
	 * @param path
	 */
	@Override
	public void doSetIndexPath(String path) {
		// doLoad closes the current indexer and opens a new one at this path with default options.
		indexPath = path;
		doLoad();
	}

	/**
	 * Drops a * or ? that follows a space, + or -, so such terms cannot begin with a wildcard;
	 * "foo *bar +?x" becomes "foo bar +x". A wildcard at the very start of the query is left as
	 * is.
	 */
	protected String reqFilterQuery(String query) {
		query = query.replace(" *", " ");
		query = query.replace("+*", "+");
		query = query.replace("-*", "-");
		query = query.replace(" ?", " ");
		query = query.replace("+?", "+");
		query = query.replace("-?", "-");
		return query;
	}

	/**
	 * Thread add and delete index
	 */
	private HNVThread addThread = null;
	/**
	 * A null value means no worker is running; the worker sets its own reference back to null when
	 * it quits idle.
	 */
	private HNVThread delThread = null;
	/**
	 * Lock some action
	 */
	private Object lock = new Object();

	/**
	 * Both queues are only read or written inside synchronized(lock) by the enqueue methods and
	 * the workers; addQueue holds TYPE_ADD and TYPE_MOD entries and delQueue holds TYPE_DEL
	 * entries.
	 */
	private ArrayList<TaIndexConfig> addQueue = new ArrayList<TaIndexConfig>();
	private ArrayList<TaIndexConfig> delQueue = new ArrayList<TaIndexConfig>();

	/**
	 * Opens the indexer immediately with the standard analyzer and automatic counter IDs.
	 */
	public ToolIndexEntity(String pathIndex) {
		indexPath = pathIndex;
		doLoad();
	}

	/**
	 * Consumes colOthers, removing each name as it is read. The same iterator is passed on, so a
	 * BEGIN marker can take the names that follow it. For example, ["title",
	 * IND_ENTITY_SINGLE_BEGIN, "author", "name", IND_ENTITY_SINGLE_END, "date"] yields the title,
	 * then the author entity's name, then the date.
	 */
	private String buildContent(EntityAbstract ent, List<String> colOthers) {
		StringBuilder content = new StringBuilder();
		for (Iterator<String> it = colOthers.iterator(); it.hasNext();) {
			String colName = it.next();
			it.remove();
			appendColumn(ent, it, content, colName);
		}
		return content.toString();
	}

	/**
	 * Pulls names off the shared iterator until the matching IND_ENTITY_SINGLE_END and keeps a
	 * depth count, so nested single markers stay in the collected sub-list. It then replays those
	 * names against the child entity. The END marker itself is removed but not collected.
	 */
	private void appendSingleEntityColumns(EntityAbstract ent, Iterator<String> itCol, StringBuilder content) {
		List<String> colToInd = new ArrayList<>();
		String colName;
		int countBegin = 1;
		while (itCol.hasNext()) {
			colName = itCol.next();
			itCol.remove();
			if (colName.equals(IND_ENT_SING_BEGIN)) {
				countBegin++;
			}
			if (colName.equals(IND_ENT_SING_END)) {
				countBegin--;
			}
			if (countBegin == 0) {
				break;
			}
			colToInd.add(colName);
		}
		// The copy is consumed by the replay, because appendColumn may remove further names
		// through the same iterator.
		List<String> colClone = new ArrayList<>();
		colClone.addAll(colToInd);
		for (Iterator<String> itSecond = colClone.iterator(); itSecond.hasNext();) {
			colName = itSecond.next();
			itSecond.remove();
			appendColumn(ent, itSecond, content, colName);
		}
	}
	private void appendListEntityColumns(List ents, Iterator<String> itCol, StringBuilder content) {
		List<String> colToInd = new ArrayList<>();
		String colName;
		int countBegin = 1;
		while (itCol.hasNext()) {
			colName = itCol.next();
			itCol.remove();
			if (colName.equals(IND_ENT_LST_BEGIN)) {
				countBegin++;
			}
			if (colName.equals(IND_ENT_LST_END)) {
				countBegin--;
			}
			if (countBegin == 0) {
				break;
			}
			colToInd.add(colName);
		}
		// The names up to the END marker are consumed even for a null list, so the outer walk
		// resumes after the block.
		if (ents == null) {
			return;
		}
		// Each element needs a fresh copy of the names, because replaying them empties the copy.
		for (Object o : ents) {
			EntityAbstract ent=(EntityAbstract) o;
			List<String> colClone = new ArrayList<>();
			colClone.addAll(colToInd);
			for (Iterator<String> itSecond = colClone.iterator(); itSecond.hasNext();) {
				colName = itSecond.next();
				itSecond.remove();
				appendColumn(ent, itSecond, content, colName);
			}
		}
	}
	public static final String IND_ENT_SING_BEGIN = "IND_ENTITY_SINGLE_BEGIN";
	public static final String IND_ENT_SING_END = "IND_ENTITY_SINGLE_END";
	public static final String IND_ENT_LST_BEGIN = "IND_ENTITY_LIST_BEGIN";
	public static final String IND_ENT_LST_END = "IND_ENTITY_LIST_END";
	
	
	/**
	 * After a BEGIN marker, the next name is the property on ent that holds the child entity or
	 * list. Only String, Number and Date values are appended, each followed by a space, and Dates
	 * are written as yyyy-MM-dd HH:mm:ss. Null values and other types add nothing.
	 */
	private void appendColumn(EntityAbstract ent, Iterator<String> itCol, StringBuilder content, String colName) {
		if (colName.equals(IND_ENT_SING_BEGIN)) {
			colName = itCol.next();
			itCol.remove();
			Object o = ent.req(colName);
			appendSingleEntityColumns((EntityAbstract) o, itCol, content);
			return ;
		}
		if (colName.equals(IND_ENT_LST_BEGIN)) {
			colName = itCol.next();
			itCol.remove();
			Object o = ent.req(colName);
			appendListEntityColumns((List)o, itCol, content);
			return ;
		}
		// A null child entity, reached through an unset property, adds nothing for its plain
		// columns.
		if (ent == null) {
			return;
		}
		Object o = ent.req(colName);
		if (o != null) {
			if (o instanceof String || o instanceof Number) {
				content.append(o.toString()).append(" ");
			} else if (o instanceof Date) {
				String sD = ToolDate.reqString((Date) o, "yyyy-MM-dd HH:mm:ss");
				content.append(sD).append(" ");
			}
		}
	}

	/**
	 * Called only from enqueueAdd while lock is held, so at most one add worker is started per
	 * null check.
	 */
	private void startAddThread() {
		addThread = new HNVThread() {
			@Override
			public void run() {
				// Each pass processes one queued item while holding the lock. When idle, the
				// worker waits 5 s, dumps the index, then waits up to 5 min. If the queue is still
				// empty it ends and clears addThread, so the next enqueue starts a new worker. Each
				// enqueue wakes both workers, so the one whose queue got the item cuts its wait short.
				while (!isStopped) {
					synchronized (lock) {
						try {
							if (addQueue.size() > 0) {
								TaIndexConfig conf = addQueue.remove(0);
								String taName = conf.reqNameTable();
								String colIDName = conf.reqNameColId();
								List<String> colOthers = conf.reqNameColOthers();
								EntityAbstract ent = conf.reqEntity();

								// The stored date is when the worker processes the entry, not when
								// it was queued.
								long date = new Date().getTime();
								// The cast unboxes an Integer, so the ID column must hold one.
								// Otherwise the exception is caught below and the already removed
								// entry is dropped.
								int entID = (int) ent.req(colIDName);
								// Build content
								String content = "";
								// If building the content fails, the entry is still written, with
								// empty content.
								try {
									// Build content for index
									content = buildContent(ent, colOthers);
								} catch (Exception e) {
									e.printStackTrace();
								}

								int mode = conf.reqMode();
								// TYPE_MOD rewrites the document at the index ID found at enqueue
								// time; any other mode is dropped after removal.
								if (mode == TaIndexConfig.TYPE_ADD) {
									System.out.println("--Add to index : " + content);
									indexModule.doAddEntity(FIELD_TA_NAME, taName, SAV_NO, FIELD_LI_ID, entID, SAV_YES, FIELD_LI_DATE, date, SAV_YES,
											FIELD_LI_CONT, content, SAV_NO);
								} else if (mode == TaIndexConfig.TYPE_MOD) {
									long indID = conf.reqIndID();
									System.out.println("--Mod for index : " + content);
									indexModule.doModEntity(indID, FIELD_TA_NAME, taName, SAV_NO, FIELD_LI_ID, entID, SAV_YES, FIELD_LI_DATE, date, SAV_YES,
											FIELD_LI_CONT, content, SAV_NO);
								}
							} else {
								lock.wait(5000);
								if (addQueue.size() > 0) {
									continue;
								}
								doDisplayAllDoc();
								lock.wait(5 * 60 * 1000);
								if (addQueue.size() == 0) {
									isStopped = true;
									addThread = null;
								}
							}
						} catch (Exception e) {
							// The loop continues after an error, and the failed entry is not
							// retried.
							e.printStackTrace();
						}
					}
				}
			}
		};
		addThread.start();
	}

	/**
	 * Runs the same idle and stop cycle as the add worker, but it only deletes by the stored index
	 * ID and builds no content.
	 */
	private void startDelThread() {
		delThread = new HNVThread() {
			@Override
			public void run() {
				while (!isStopped) {
					synchronized (lock) {
						try {
							if (delQueue.size() > 0) {
								TaIndexConfig conf = delQueue.remove(0);
								int mode = conf.reqMode();
								long indID = conf.reqIndID();
								if (mode == TaIndexConfig.TYPE_DEL) {
									indexModule.doDelEntity(indID);
								}
							} else {
								lock.wait(5000);
								if (delQueue.size() > 0) {
									continue;
								}
								doDisplayAllDoc();
								lock.wait(5 * 60 * 1000);
								if (delQueue.size() == 0) {
									isStopped = true;
									delThread = null;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		delThread.start();
	}

	/**
	 * Search by AND-OR mode
	 * 
	 * @param params
	 * @return
	 */
	@Override
	public List<Long> reqSearchIndex(Object... params) {
		if (params == null) {
			return null;
		}
		// Params are field/query pairs, and an odd count returns null.
		if ((params != null && params.length % 2 == 0)) {
			return reqSearchIndexByType(SEARCH_OPT_AND_OR, params);
		}
		return null;
	}

	/**
	 * Search by OR mode
	 * 
	 * @param params
	 * @return
	 */
	@Override
	public List<Long> reqSearchIndexAny(Object... params) {
		// Unions the per-field matches; a document that matches any term of any field qualifies.
		if (params == null) {
			return null;
		}
		if ((params != null && params.length % 2 == 0)) {
			return reqSearchIndexByType(SEARCH_OPT_OR_ALL, params);
		}
		return null;
	}

	@Override
	public List<Long> reqSearchIndexExact(Object... params) {
		if (params == null) {
			return null;
		}
		if ((params != null && params.length % 2 == 0)) {
			return reqSearchIndexByType(SEARCH_OPT_AND_ALL, params);
		}
		return null;
	}

	@Override
	public List<Long> reqSearchIndexByType(int typeSearch, Object... params) {
		List<Long> listRS = new ArrayList<Long>();
		boolean firstT = true;
		String field;
		Object query;
		List<Long> tmp;
		for (int i = 0; i < params.length; i = i + 2) {
			field = (String) params[i];
			query = params[i + 1];
			if (query instanceof String) {
				query = reqFilterQuery((String) query);
			}
			tmp = null;
			switch (typeSearch) {
			// All data
			case SEARCH_OPT_AND_ALL:
				tmp = indexModule.reqListIndexID(SEARCH_OPT_AND_ALL, field, query);
				if (firstT && tmp != null) {
					firstT = false;
					listRS.addAll(tmp);
				} else if (tmp != null) {
					listRS.retainAll(tmp);
				}
				break;
			case SEARCH_OPT_OR_ALL:
				tmp = indexModule.reqListIndexID(SEARCH_OPT_OR_ALL, field, query);
				if (tmp != null) {
					listRS.addAll(tmp);
				}
				break;
			case SEARCH_OPT_AND_OR:
				tmp = indexModule.reqListIndexID(SEARCH_OPT_OR_ALL, field, query);
				if (firstT && tmp != null) {
					firstT = false;
					listRS.addAll(tmp);
				} else if (tmp != null) {
					listRS.retainAll(tmp);
				}
				break;
			case SEARCH_OPT_OR_AND:
				tmp = indexModule.reqListIndexID(SEARCH_OPT_AND_ALL, field, query);
				if (tmp != null) {
					listRS.addAll(tmp);
				}
				break;
			default:

				break;
			}
		}
		return listRS;
	}

	@Override
	public List<Integer> reqSearch(Object... params) {
		if (params == null) {
			return null;
		}
		if ((params != null && params.length % 2 == 0)) {
			return reqSearchByType(SEARCH_OPT_AND_OR, params);
		}
		return null;
	}

	@Override
	public List<Integer> reqSearchAny(Object... params) {
		if (params == null) {
			return null;
		}
		if ((params != null && params.length % 2 == 0)) {
			return reqSearchByType(SEARCH_OPT_OR_ALL, params);
		}
		return null;
	}

	@Override
	public List<Integer> reqSearchExact(Object... params) {
		if (params == null) {
			return null;
		}
		if ((params != null && params.length % 2 == 0)) {
			return reqSearchByType(SEARCH_OPT_AND_ALL, params);
		}
		return null;
	}

	@Override
	public List<Integer> reqSearchByType(int typeSearch, Object... params) {
		List<Integer> listRS = new ArrayList<Integer>();
		boolean firstT = true;
		String field;
		Object query;
		List<Integer> tmp;
		for (int i = 0; i < params.length; i = i + 2) {
			field = (String) params[i];
			query = params[i + 1];
			if (query instanceof String) {
				query = reqFilterQuery((String) query);
			}
			tmp = null;
			switch (typeSearch) {
			// All data
			case SEARCH_OPT_AND_ALL:
				tmp = indexModule.reqListEntityID(SEARCH_OPT_AND_ALL, field, query);
				if (firstT && tmp != null) {
					firstT = false;
					listRS.addAll(tmp);
				} else if (tmp != null) {
					listRS.retainAll(tmp);
				}
				break;
			case SEARCH_OPT_OR_ALL:
				tmp = indexModule.reqListEntityID(SEARCH_OPT_OR_ALL, field, query);
				if (tmp != null) {
					listRS.addAll(tmp);
				}
				break;
			case SEARCH_OPT_AND_OR:
				tmp = indexModule.reqListEntityID(SEARCH_OPT_OR_ALL, field, query);
				if (firstT && tmp != null) {
					firstT = false;
					listRS.addAll(tmp);
				} else if (tmp != null) {
					listRS.retainAll(tmp);
				}
				break;
			case SEARCH_OPT_OR_AND:
				tmp = indexModule.reqListEntityID(SEARCH_OPT_AND_ALL, field, query);
				if (tmp != null) {
					listRS.addAll(tmp);
				}
				break;
			default:

				break;
			}
		}
		return listRS;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doReset(Object... params) {
		indexModule.doResetIndex();
		if (params != null) {
			List<List<EntityAbstract>> list = (List<List<EntityAbstract>>) params[0];
			List<String> taName = (List<String>) params[1];
			List<String> colId = (List<String>) params[2];
			List<String[]> colOthers = (List<String[]>) params[3];
			for (int i = 0; i < list.size(); i++) {
				doResetPartial(list.get(i), taName.get(i), colId.get(i), colOthers.get(i));
			}
		}
	}

	@Override
	public void doClose(Object... params) {
		try {
			indexModule.doClose();
			if (addThread != null) {
				addThread.doStopNow();
			}
			if (delThread != null) {
				delThread.doStopNow();
			}
			doSave();
			synchronized (addQueue) {
				addQueue.clear();
			}
			synchronized (delQueue) {
				delQueue.clear();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void doLoad(Object... params) {
		// Any previous indexer is closed before a new one is opened at indexPath.
		if (indexModule != null) {
			indexModule.doClose();
			indexModule = null;
		}
		if (params == null || params.length == 0) {
			// With no params, the standard analyzer is used with auto counter ids. Otherwise params[0]
			// is an int option, and params[1], when present, is a boolean.
			indexModule = new EntityIndexer(indexPath, DefIndex.IND_OPT_STANDARD, true);
		} else {
			int opt = (int) params[0];
			boolean autoCounterId = params.length > 1 ? (boolean) params[1] : true;
			indexModule = new EntityIndexer(indexPath, opt, autoCounterId);
		}
	}

	@Override
	public void doSave(Object... params) {
		// do nothing

	}

	/**
	 * Also called by idle workers before their long wait.
	 */
	public void doDisplayAllDoc() {
		indexModule.doDisplayAllDoc();
	}

	/**
	 * 
	 * @param params
	 *            params(list,taName,colID,colName...)
	 */
	@Override
	public void doResetPartial(Object... params) {
		// Deletes every document of the table, then queues the list for adding. The adds happen
		// later on the worker thread.
		String taName = (String) params[1];
		indexModule.doDelDoc(taName);
		doAddEntities(params);
	}

	@Override
	public void doResetPartialByDAO(Object... params) throws Exception {
		String taName = (String) params[1];
		indexModule.doDelDoc(taName);
		EntityDAO DAO = (EntityDAO) params[0];
		int nbTotal = DAO.reqCount().intValue();
		int nb = 100;
		List<EntityAbstract> list;
		for (int count = 0; count < nbTotal; count = count + nb) {
			list = DAO.reqList(count, nb, new Criterion[0]);
			params[0] = list;
			doAddEntities(params);
		}
	}

	
	/**
	 * Accepts either one String[] at index 3 or loose Strings from index 3 onward. (list, "t",
	 * "id", "a", "b") gives ["a", "b"]. With only three params the array is empty, TaIndexConfig
	 * rejects it, and the enqueue methods queue nothing.
	 */
	private static String[] reqColOthers(Object... params) {
		if (params.length != 4 || !(params[3] instanceof String[])) {
			String[] colOthers = new String[params.length - 3];
			for (int i = 0; i < colOthers.length; i++) {
				colOthers[i] = (String) params[i + 3];
			}
			return colOthers;
		}
		return (String[]) params[3];
	}

	/**
	 * 
	 * @param params  params(list,taName,colID,colName...)
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public void doAddEntities(Object... params) {
		// The counter is used only in the debug log.
		List<EntityAbstract> list = (List<EntityAbstract>) params[0];
		int count = 0;
		String taName = (String) params[1];
		String colId = (String) params[2];
		String[] colOthers = reqColOthers(params);
		for (EntityAbstract ent : list) {
			ToolLogServer.doLogDebug(count++ + "----Index for ent:" + "" + ent.toString());
			enqueueAdd(ent, taName, colId, colOthers);
		}
	}

	/**
	 * 
	 * @param params
	 *            params(entity,taName,colID,colName...)
	 */
	@Override
	public void doAddEntity(Object... params) {
		EntityAbstract entity = (EntityAbstract) params[0];
		String taName = (String) params[1];
		String colId = (String) params[2];
		String[] colOthers = reqColOthers(params);
		// Add to index
		ToolLogServer.doLogDebug("----Index for ent:" + entity.toString());
		enqueueAdd(entity, taName, colId, colOthers);
	}

	/**
	 * 
	 * @param params
	 *            params(entity,taName,colID,colName...)
	 */
	@Override
	public void doDelEntity(Object... params) {
		// The column names are required only because TaIndexConfig rejects an empty list; deletion
		// never reads them.
		EntityAbstract entity = (EntityAbstract) params[0];
		String taName = (String) params[1];
		String colId = (String) params[2];
		String[] colOthers = reqColOthers(params);
		// Remove from index
		ToolLogServer.doLogDebug("----DelIndex for ent:" + entity.toString());
		enqueueDel(entity, taName, colId, colOthers);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doDelEntities(Object... params) {
		List<EntityAbstract> entities = (List<EntityAbstract>) params[0];
		String taName = (String) params[1];
		String colId = (String) params[2];
		String[] colOthers = reqColOthers(params);
		// Remove from index
		int count = 0;
		for (EntityAbstract entity : entities) {
			ToolLogServer.doLogDebug((count++) + "----DelIndex for ent:" + entity.toString());
			enqueueDel(entity, taName, colId, colOthers);
		}
	}

	@Override
	public void doModEntity(Object... params) {
		// Update shares the add path, because enqueueAdd picks add or modify from the index
		// lookup.
		doAddEntity(params);
	}

	@Override
	public void doModEntities(Object... params) {
		doAddEntities(params);
	}

	/**
	 * Looks up the entity in the index before taking the lock. A resp[0] above zero skips the
	 * entity; zero queues TYPE_MOD with resp[1] as the index ID; a negative value queues TYPE_ADD.
	 */
	private void enqueueAdd(EntityAbstract entity, String taName, String colId, String... colOthers) {
		int entID = (int) entity.req(colId);
		long now = new Date().getTime();

		// Query index info of entity
		long[] resp = indexModule.reqEntity_IndexInfo(taName, entID, now);
		if (resp[0] > 0) {
			return;
		}
		synchronized (lock) {
			TaIndexConfig conf;
			try {
				int mode = TaIndexConfig.TYPE_ADD;
				if (resp[0] == 0) {
					mode = TaIndexConfig.TYPE_MOD;
				}
				// TaIndexConfig copies the names into a new list, so buildContent's consumption
				// never touches the shared colOthers array.
				conf = new TaIndexConfig(entity, mode, resp[1], taName, colId, colOthers);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			addQueue.add(conf);
			// A running worker may be waiting on lock; notifyAll ends its wait early.
			if (addThread == null) {
				startAddThread();
			} else {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Only entities that already have an index ID, meaning a non-negative one, are queued for
	 * deletion.
	 */
	private void enqueueDel(EntityAbstract entity, String taName, String colId, String... colOthers) {
		int entID = (int) entity.req(colId);

		// Check
		long indID = indexModule.reqEntity_IndexID(taName, entID);
		if (indID < 0) {
			return;
		}
		synchronized (lock) {
			TaIndexConfig conf;
			try {
				conf = new TaIndexConfig(entity, TaIndexConfig.TYPE_DEL, indID, taName, colId, colOthers);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			delQueue.add(conf);
			if (delThread == null) {
				startDelThread();
			} else {
				lock.notifyAll();
			}
		}
	}

}
