package com.daldaria.db;

import com.daldaria.api.main.JSONNameMappingDefault;
import com.daldaria.common.tool.ToolDBAudit;
import com.daldaria.process.ThreadManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Data access for one entity class. rights[2] must be set for updates through mergeWithNewSession.
 * rights[4] turns on filtering by I_DB_Flag. auditSV[0..2] switch auditing on for modes 1, 2 and
 * 3.
 */
public class EntityDAO<T extends EntityAbstract> {

    private static boolean debug_mode;
    private static int time_wait_try_when_error;
    private static final Logger LOGGER;
    private FactoryEMSession emSessFactory;
    private Class clazz;
    private boolean[] rights;
    private boolean[] auditSV;
    private Integer auditTabID;

    /**
     * Opens its own session and always closes it, so the merged state is committed independently
     * of any current session. Auditing and indexing are queued only after a successful commit. On
     * failure the transaction is rolled back and the exception is rethrown so the retry helpers
     * see it.
     */
    private void mergeWithNewSession(int idUser, T entity, Object... optVal) throws Exception {

        if (!rights[2]) {
            throw new Exception(clazz.getName() + "-DAO: Can not update table");
        }
        Session sess = null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
            }
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(false);
            sess.merge(entity);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
            }
            // The cast passes optVal through as the varargs array itself instead of wrapping it as
            // a single element.
            doCacheAndDBLog(this, entity, 2, idUser, (Object[]) optVal);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            // sess stays null when opening the session fails, so there is nothing to roll back.
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
                }
            }
            throw re;
        } finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    /**
     * Makes up to three attempts, waiting time_wait_try_when_error milliseconds before the second
     * and the third. The first two exceptions are discarded, and only the last is logged and
     * rethrown. The third attempt runs on a freshly opened session instead of the current one.
     * With a wait of 500, a merge that fails every time returns its error after at least 1000 ms
     * of sleeping.
     */
    private void doMerge_tryWhenError(T entity) throws Exception {
        try {
            merge(entity);
            return;
        } catch (Exception e) {
        }
        try {
            // An interrupt during this sleep is caught by the handler below, so the wait and this
            // attempt are both skipped and the third attempt runs at once.
            Thread.sleep(time_wait_try_when_error);
            merge(entity);
            return;
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            mergeWithNewSession(entity);
            return;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not merge entity after 3 tries : " + entity.toString());
            throw e;
        }

    }

    private void doMerge_tryWhenError(T entity, Map<String, Object> newValues) throws Exception {
        try {
            merge(entity, newValues);
            return;
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            merge(entity, newValues);
            return;
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            mergeWithNewSession(entity, newValues);
            return;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not merge entity after 3 tries : " + entity.toString());
            throw e;
        }

    }

    private void doMerge_tryWhenError(int idUser, T entity, Map<String, Object> newValues, Object... optVal) throws Exception {
        try {
            merge(idUser, entity, newValues, optVal);
            return;
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            merge(idUser, entity, newValues, optVal);
            return;
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            mergeWithNewSession(idUser, entity, newValues, optVal);
            return;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not merge entity after 3 tries : " + entity.toString());
            throw e;
        }

    }

    /**
     * All three attempts call mergeAndGetDiff. Unlike the other retry helpers, none of them
     * switches to a new session.
     */
    private Map<String, Object[]> reqMerge_tryWhenError(T entity) throws Exception {
        try {
            return mergeAndGetDiff(entity);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            return mergeAndGetDiff(entity);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            return mergeAndGetDiff(entity);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not merge entity after 3 tries : " + entity.toString());
            throw e;
        }

    }

    private Map<String, Object[]> reqMerge_tryWhenError(int idUser, T entity, Map<String, Object> newValues, Object... optVal) throws Exception {
        try {
            return merge(idUser, entity, newValues, optVal);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            return merge(idUser, entity, newValues, optVal);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            return mergeWithNewSession(idUser, entity, newValues, optVal);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not merge entity after 3 tries : " + entity.toString());
            throw e;
        }

    }

    private void doMerge_tryWhenError(int idUser, T entity, Object... optVal) throws Exception {
        try {
            merge(idUser, entity, optVal);
            return;
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            merge(idUser, entity, optVal);
            return;
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            mergeWithNewSession(idUser, entity, optVal);
            return;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not merge entity after 3 tries : " + entity.toString());
            throw e;
        }
    }

    public void doMerge(T entity) throws Exception {
        doMerge_tryWhenError(entity);
    }

    public void doMerge(Session sess, T entity) throws Exception {
        merge(sess, entity);
    }

    public void doMerge(T entity, Map<String, Object> newValues) throws Exception {
        doMerge_tryWhenError(entity, newValues);
    }

    public void doMerge(Session sess, T entity, Map<String, Object> newValues) throws Exception {
        merge(sess, entity, newValues);
    }

    public void doMerge(Session sess, T entity, T entityNew, String... attrFilter) throws Exception {
        merge(sess, entity, entityNew, attrFilter);
    }

    /**
     * Passes a null array rather than an array holding one null, so optVal itself is null
     * downstream.
     */
    public void doMerge(int idUser, T entity) throws Exception {
        doMerge_tryWhenError(idUser, entity, (Object[]) null);
    }

    public void doMerge(int idUser, T entity, Object... optVal) throws Exception {
        doMerge_tryWhenError(idUser, entity, optVal);
    }

    public void doMerge(Session sess, int idUser, T entity) throws Exception {
        merge(sess, idUser, entity);
    }

    public void doMerge(int idUser, T entity, Map<String, Object> newValues) throws Exception {
        doMerge_tryWhenError(idUser, entity, newValues, (Object[]) null);
    }

    public void doMerge(Session sess, int idUser, T entity, Map<String, Object> newValues) throws Exception {
        merge(sess, idUser, entity, newValues);
    }

    public void doMerge(int idUser, T entity, Map<String, Object> newValues, Object... optVal) throws Exception {
        doMerge_tryWhenError(idUser, entity, newValues, optVal);
    }

    public void doMerge(Session sess, Integer idUser, T entity, Map<String, Object> newValues, Object... optVal) throws Exception {
        merge(sess, idUser, entity, newValues, optVal);
    }

    public Map<String, Object[]> reqMerge(T entity) throws Exception {
        return reqMerge_tryWhenError(entity);
    }

    public Map<String, Object[]> reqMerge(int idUser, T entity, Map<String, Object> newValues, Object... optVal) throws Exception {
        return reqMerge_tryWhenError(idUser, entity, newValues, optVal);
    }

    /**
     * Runs asynchronously on ThreadManager, and the caller never waits for it or sees its errors.
     * The audit entry is written before the indexer call. Mode 1 persists, 2 merges and 3 removes
     * in the indexer. Any other mode writes no audit entry and makes no indexer call. With
     * entityHome null, only the audit runs. The task holds the same entity reference, so later
     * changes by the caller may be seen by it.
     */
    private void doCacheAndDBLog(final EntityDAO entityHome, final T entity, final int mode, final Integer idUser, final Object... logValOpt) {
        Thread t = new Thread() {
            @Override
            public void run() {
                callDBLogTool(mode, idUser, (T) entity, logValOpt);
                if (entityHome != null) {
                    switch (mode) {
                        case 1:
                            entityHome.doPersistWithIndexer(entity);
                            break;
                        case 2:
                            entityHome.doMergeWithIndexer(entity);
                            break;
                        case 3:
                            entityHome.doRemoveWithIndexer(entity);
                            break;
                    }
                }
            }
        };
        ThreadManager.doExecute(t);
    }

    /**
     * The collection is iterated on another thread after this returns. The caller must not modify
     * it afterwards, because a concurrent change can break the iteration.
     */
    private void doCacheAndDBLog(final EntityDAO entityHome, final Collection<T> entities, final int mode, final Integer idUser, final Object... logValOpt) {
        Thread t = new Thread() {
            @Override
            public void run() {
                Iterator<T> it = entities.iterator();
                while (it.hasNext()) {
                    T entity = it.next();
                    callDBLogTool(mode, idUser, (T) entity, logValOpt);
                    if (entityHome != null) {
                        switch (mode) {
                            case 1:
                                entityHome.doPersistWithIndexer(entity);
                                break;
                            case 2:
                                entityHome.doMergeWithIndexer(entity);
                                break;
                            case 3:
                                entityHome.doRemoveWithIndexer(entity);
                                break;
                        }
                    }
                }

            }
        };
        ThreadManager.doExecute(t);
    }

    /**
     * Rewrites the keys in place from attribute names to JSON names for the audit log. A temporary
     * map is used because changing keys while iterating entrySet is not allowed. If two attributes
     * map to the same JSON name, the one iterated later overwrites the other. A null map is
     * ignored.
     */
    private void doMapAttrBeforePutLog(Map<String, Object[]> changed) {
        if (changed != null) {
            Map<String, Object[]> toPut = new HashMap<String, Object[]>();
            for (Map.Entry<String, Object[]> entry : changed.entrySet()) {
                String jsonName = JSONNameMappingDefault.reqJsonName(clazz.getSimpleName(), entry.getKey());
                toPut.put(jsonName, entry.getValue());
            }
            changed.clear();
            changed.putAll(toPut);
        }
    }

    /*
     * 1 -them 2 -sua 3 -xoa
     */
    private void callDBLogTool(int mode, Integer idUser, T entity, Object... logVal) {
        // Any mode outside 1 to 3 leaves right false, so nothing is logged.
        boolean right = false;
        switch (mode) {
            case 1:
                right = auditSV[0];
                break;
            case 2:
                right = auditSV[1];
                break;
            case 3:
                right = auditSV[2];
                break;
        }
        if (right) {
            try {

                Object line = entity.req("I_ID");
                // The line id is taken from I_ID, falling back to reqRef(). A value that is not an
                // Integer, including a null, is logged as -1.
                Integer idLine = -1;
                if (line == null) {
                    line = entity.reqRef();
                }
                if (line != null && line instanceof Integer) {
                    idLine = (Integer) line;
                }
                ToolDBAudit.doLog(idUser, this.auditTabID, idLine, mode, entity, logVal);
            } catch (Exception e) {
                System.err.println("--------Exception in callDBLogTool() : " + clazz.getSimpleName());
            }
        }
    }

    /**
     * A null entity is never valid. When rights[4] is off, every non-null entity passes. When it
     * is on, only a null or zero I_DB_Flag passes. A flag value that is not an Integer throws
     * ClassCastException.
     */
    private boolean hasDBFlagValide(T entity) {
        if (entity != null) {
            if (rights[4]) {
                Object o = entity.req("I_DB_Flag");
                if (o != null && (Integer) o != 0) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Removes rejected entities in place through the iterator, so the list must be modifiable.
     */
    private void checkDBFlag(List<T> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (rights[4]) {
            Iterator<T> it = list.iterator();
            while (it.hasNext()) {
                T entity = it.next();
                if (!hasDBFlagValide(entity)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Uses the factory's current session and does not close it. A row that fails the flag check is
     * returned as null, the same as a missing row.
     */
    private T findByRef(Serializable ref) throws Exception {

        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: getCurrentSession");
            }
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);
            T u = (T) sess.get(clazz, ref);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: commit");
            }
            if (!hasDBFlagValide(u)) {
                return null;
            }
            return u;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: rollback");
                }
            }
            throw re;
        }
    }

    /**
     * Runs inside the caller's session and transaction. The caller owns begin, commit, rollback
     * and close.
     */
    private T findByRef(Session sess, Serializable ref) throws Exception {

        try {
            T u = (T) sess.get(clazz, ref);
            if (!hasDBFlagValide(u)) {
                return null;
            }
            return u;
        } catch (Exception re) {
            throw re;
        }
    }

    /**
     * The session is closed in finally, so the returned entity is detached.
     */
    private T findByRefWithNewSession(Serializable ref) throws Exception {

        Session sess = null;

        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: getCurrentSession");
            }
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);
            T u = (T) sess.get(clazz, ref);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: commit");
            }
            if (!hasDBFlagValide(u)) {
                return null;
            }
            return u;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: rollback");
                }
            }
            throw re;
        } finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    /**
     * valAttr holds name/value pairs joined with AND. For example, ("A", 1, "B", "x") matches A =
     * 1 and B = "x". An empty array returns null, and an odd length throws. Only the first
     * remaining match is returned, and the order is not set here.
     */
    private T findByValues(Serializable... valAttr) throws Exception {
        if (valAttr.length == 0) {
            return null;
        }
        if (valAttr.length % 2 != 0) {
            throw new Exception("Invalid parameters");
        }
        Criterion[] listCri = new Criterion[valAttr.length / 2];
        for (int i = 0; i < valAttr.length / 2; i++) {
            int ind = i * 2;
            // A non-String at an even position throws ClassCastException.
            String colName = (String) valAttr[ind];
            Serializable val = valAttr[ind + 1];
            listCri[i] = Restrictions.eq(colName, val);
        }
        Criterion cri = Restrictions.and(listCri);
        List<T> list = list(cri);
        if (list != null && list.size() > 0) {
            checkDBFlag(list);
            // Checked again because the flag filter may have emptied the list.
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
        return null;
    }

    private T findByValues(Session sess, Serializable... valAttr) throws Exception {
        if (valAttr.length == 0) {
            return null;
        }
        if (valAttr.length % 2 != 0) {
            throw new Exception("Invalid parameters");
        }
        Criterion[] listCri = new Criterion[valAttr.length / 2];
        for (int i = 0; i < valAttr.length / 2; i++) {
            int ind = i * 2;
            String colName = (String) valAttr[ind];
            Serializable val = valAttr[ind + 1];
            listCri[i] = Restrictions.eq(colName, val);
        }
        Criterion cri = Restrictions.and(listCri);
        List<T> list = list(sess, cri);
        if (list != null && list.size() > 0) {
            checkDBFlag(list);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
        return null;
    }

    private T findByValuesWithNewSession(Serializable... valAttr) throws Exception {
        if (valAttr.length == 0) {
            return null;
        }
        if (valAttr.length % 2 != 0) {
            throw new Exception("Invalid parameters");
        }
        Criterion[] listCri = new Criterion[valAttr.length / 2];
        for (int i = 0; i < valAttr.length / 2; i++) {
            int ind = i * 2;
            String colName = (String) valAttr[ind];
            Serializable val = valAttr[ind + 1];
            listCri[i] = Restrictions.eq(colName, val);
        }
        Criterion cri = Restrictions.and(listCri);

        List<T> list = listWithNewSession(cri);
        if (list != null && list.size() > 0) {
            checkDBFlag(list);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
        return null;
    }

    private T findByRef(Session sess, Serializable ref, boolean forcedDB) throws Exception {
        if (!forcedDB) {
            return findByRef(sess, ref);
        }
        try {
            T u = (T) sess.get(clazz, ref);
            if (!hasDBFlagValide(u)) {
                return null;
            }
            return u;
        } catch (Exception re) {
            throw re;
        }
    }

    private T findByRef(Serializable ref, boolean forcedDB) throws Exception {
        if (!forcedDB) {
            return findByRef(ref);
        }
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: getCurrentSession");
            }
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);
            T u = (T) sess.get(clazz, ref);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: commit");
            }
            if (!hasDBFlagValide(u)) {
                return null;
            }
            return u;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: rollback");
                }
            }
            throw re;
        }
    }

    private T findByRefWithNewSession(Serializable ref, boolean forcedDB) throws Exception {
        if (!forcedDB) {
            return findByRefWithNewSession(ref);
        }
        Session sess = null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: getCurrentSession");
            }
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);
            T u = (T) sess.get(clazz, ref);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: commit");
            }
            if (!hasDBFlagValide(u)) {
                return null;
            }
            return u;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: findByRef: rollback");
                }
            }
            throw re;
        } finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    /**
     * Returns the first match after filtering and does not check that the match is unique.
     */
    private T findUnique(String colName, Serializable value) throws Exception {
        List<T> list = list(Restrictions.eq(colName, value));
        if (list != null && list.size() > 0) {
            checkDBFlag(list);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
        return null;
    }

    private T findUnique(String colName, Serializable value, boolean forcedDB) throws Exception {
        List<T> list = list(forcedDB, Restrictions.eq(colName, value));
        if (list != null && list.size() > 0) {
            checkDBFlag(list);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
        return null;
    }

    /**
     * Retries only on exceptions. A null result, meaning no row or a row rejected by the flag
     * check, is returned at once without retrying.
     */
    private T reqEntityByRef_tryWhenError(Serializable ref, boolean forcedDB) throws Exception {
        try {
            return findByRef(ref, forcedDB);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            return findByRef(ref, forcedDB);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            return findByRefWithNewSession(ref, forcedDB);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not reqEntityByRef entity after 3 tries : " + ref.toString());
            throw e;
        }
    }

    /**
     * Invalid arguments also throw on every attempt. An odd-length valAttr therefore still sleeps
     * twice before the exception reaches the caller.
     */
    private T reqEntityByValues_tryWhenError(Serializable... valAttr) throws Exception {
        try {
            return findByValues(valAttr);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            return findByValues(valAttr);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(time_wait_try_when_error);
            return findByValuesWithNewSession(valAttr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not reqEntityByValues entity after 3 tries ");
            throw e;
        }
    }
}
