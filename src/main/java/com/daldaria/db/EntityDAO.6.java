package com.daldaria.db;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.SimpleExpression;

/**
 * Data access for the one entity class held in clazz. The reqList methods without a Session retry
 * on failure, while the ones taking a Session run once inside the caller's session.
 */
public class EntityDAO <T extends EntityAbstract> {

    private static final Logger LOGGER = Logger.getLogger(EntityDAO.class.getName());
    /**
     * Static, so debug logging and the retry wait are shared by every DAO instance, whatever its
     * entity type.
     */
    private static boolean debug_mode;
    private static int time_wait_try_when_error;

    private FactoryEMSession emSessFactory;
    private Class clazz;

    private List<T> listWithNewSession(int rowBegin, int nbRow, Criterion... restrictions)
            throws Exception {
        Session sess = null;
        try {
            // A session of its own is opened for the last retry so the current session is not
            // reused. It is closed in finally whatever the outcome.
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb, "
                        + "restricts)" + ": getCurrentSession");
            }

            sess.getTransaction().begin();
            // Entities loaded in this session are read-only, so they are not checked for changes
            // at commit.
            sess.setDefaultReadOnly(true);

            Criteria cre = sess.createCriteria(clazz);
            // rowBegin is a zero-based offset and nbRow the page size, so 20 and 10 fetch rows 21
            // to 30. With no order, the database may split rows into pages differently between
            // calls.
            cre.setFirstResult(rowBegin);
            cre.setMaxResults(nbRow);

            // All restrictions are ANDed together, and a null array adds none.
            if (restrictions != null) {
                for (Criterion rest : restrictions) {
                    cre.add(rest);
                }
            }

            List<T> list = cre.list();
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO,
                        "--" + clazz.getName() + ":: list(begin, nb, " + "restricts): commit");
            }
            return list;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            // Rollback happens only when a session was obtained. If the rollback itself throws,
            // that exception replaces the original one.
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb, "
                            + "restricts): rollback");
                }
            }
            throw re;
        } finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    private List<T> list(int rowBegin, int nbRow, Order order, Criterion... restrictions)
            throws Exception {
        Session sess = null;
        try {
            // The current session is not closed here. Only the listWithNewSession variants close
            // theirs, in finally, even after a rollback.
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb"
                        + ", order, " + "restricts)" + ": getCurrentSession");
            }

            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);

            Criteria cre = sess.createCriteria(clazz);
            cre.setFirstResult(rowBegin);
            cre.setMaxResults(nbRow);

            if (restrictions != null) {
                for (Criterion rest : restrictions) {
                    cre.add(rest);
                }
            }

            if (order != null) {
                cre.addOrder(order);
            }

            List<T> list = cre.list();
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO,
                        "--" + clazz.getName() + ":: list(begin, nb, order, " + "restricts): commit");
            }
            return list;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb, order, "
                            + "restricts): rollback");
                }
            }
            throw re;
        }
    }

    private List<T> listWithNewSession(int rowBegin, int nbRow, Order order, Criterion... restrictions)
            throws Exception {
        Session sess = null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb"
                        + ", order, " + "restricts)" + ": getCurrentSession");
            }

            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);

            Criteria cre = sess.createCriteria(clazz);
            cre.setFirstResult(rowBegin);
            cre.setMaxResults(nbRow);

            if (restrictions != null) {
                for (Criterion rest : restrictions) {
                    cre.add(rest);
                }
            }

            if (order != null) {
                cre.addOrder(order);
            }

            List<T> list = cre.list();
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO,
                        "--" + clazz.getName() + ":: list(begin, nb, order, " + "restricts): commit");
            }
            return list;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb, order, "
                            + "restricts): rollback");
                }
            }
            throw re;
        } finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    private List<T> list(int rowBegin, int nbRow, List<Order> order, Criterion... restrictions)
            throws Exception {
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb"
                        + ", order, " + "restricts)" + ": getCurrentSession");
            }

            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);

            Criteria cre = sess.createCriteria(clazz);
            cre.setFirstResult(rowBegin);
            cre.setMaxResults(nbRow);

            if (restrictions != null) {
                for (Criterion rest : restrictions) {
                    cre.add(rest);
                }
            }

            // Orders apply in list order, the first being the primary sort key. A null list leaves
            // the rows unordered.
            if (order != null) {
                for (Order o : order) {
                    cre.addOrder(o);
                }
            }

            List<T> list = cre.list();
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO,
                        "--" + clazz.getName() + ":: list(begin, nb, order, " + "restricts): commit");
            }
            return list;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb, order, "
                            + "restricts): rollback");
                }
            }
            throw re;
        }
    }

    private List<T> listWithNewSession(int rowBegin, int nbRow, List<Order> order,
            Criterion... restrictions) throws Exception {

        Session sess = null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb"
                        + ", order, " + "restricts)" + ": getCurrentSession");
            }

            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);

            Criteria cre = sess.createCriteria(clazz);
            cre.setFirstResult(rowBegin);
            cre.setMaxResults(nbRow);

            if (restrictions != null) {
                for (Criterion rest : restrictions) {
                    cre.add(rest);
                }
            }

            if (order != null) {
                for (Order o : order) {
                    cre.addOrder(o);
                }
            }

            List<T> list = cre.list();
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO,
                        "--" + clazz.getName() + ":: list(begin, nb, order, " + "restricts): commit");
            }
            return list;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb, order, "
                            + "restricts): rollback");
                }
            }
            throw re;
        } finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    @Deprecated
    private List<T> list(Session sess, int rowBegin, int nbRow, Criterion... restrictions)
            throws Exception {
        // Forwards unchanged to list_, which holds the query.
        return list_(sess, rowBegin, nbRow, restrictions);
    }

    private List<T> list_(Session sess, int rowBegin, int nbRow, Criterion... restrictions)
            throws Exception {

        sess.setDefaultReadOnly(true);
        Criteria cre = sess.createCriteria(clazz);
        cre.setFirstResult(rowBegin);
        cre.setMaxResults(nbRow);

        if (restrictions != null) {
            for (Criterion rest : restrictions) {
                cre.add(rest);
            }
        }

        List<T> list = cre.list();
        return list;
    }

    @Deprecated
    private List<T> list(Session sess, int rowBegin, int nbRow, Order order,
            Criterion... restrictions) throws Exception {
        return list_(sess, rowBegin, nbRow, order, restrictions);
    }

    private List<T> list_(Session sess, int rowBegin, int nbRow, Order order,
            Criterion... restrictions) throws Exception {

        sess.setDefaultReadOnly(true);
        Criteria cre = sess.createCriteria(clazz);
        cre.setFirstResult(rowBegin);
        cre.setMaxResults(nbRow);

        if (restrictions != null) {
            for (Criterion rest : restrictions) {
                cre.add(rest);
            }
        }

        if (order != null) {
            cre.addOrder(order);
        }

        List<T> list = cre.list();
        return list;
    }

    // two tries on the current session, then a last one on a freshly opened session
    private List<T> reqList_tryWhenError(final int rowBegin, final int nbRow, final Criterion... restrictions) throws Exception {

        // Each attempt runs in its own transaction, which the failing list method rolls back, so a
        // retry starts from a fresh transaction.
        try {
            return list(rowBegin, nbRow, restrictions);
        } catch (Exception ex) {

            // Thread.sleep sits inside the try, so an interrupt during the wait is caught like a
            // query failure and moves straight on to the next attempt. time_wait_try_when_error is
            // in milliseconds, and a value of 0 retries at once.
            try {Thread.sleep(time_wait_try_when_error);return list(rowBegin, nbRow, restrictions);
            } catch (Exception ex1) {
                
                try {Thread.sleep(time_wait_try_when_error);return listWithNewSession(rowBegin, nbRow, restrictions);
                } catch (Exception ex2) {
                    LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO:  Can not reqList entity after 3 tries ");
                    // Only the third failure reaches the caller. The first two were logged by the
                    // list methods and are otherwise dropped.
                    throw ex2;
                }

            }
        }
    }

    private List<T> reqList_tryWhenError_Order(final int rowBegin, final int nbRow, final Order o, final Criterion... restrictions) throws Exception {

        try {
            return list(rowBegin, nbRow, o, restrictions);
        } catch (Exception ex) {

            try {Thread.sleep(time_wait_try_when_error);return list(rowBegin, nbRow, o, restrictions);
            } catch (Exception ex1) {
                try {Thread.sleep(time_wait_try_when_error);return listWithNewSession(rowBegin, nbRow, o, restrictions);
                } catch (Exception ex2) {
                    LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO:  Can not reqList entity after 3 tries ");
                    throw ex2;
                }

            }
        }
    }

    private List<T> reqList_tryWhenError_Order(final int rowBegin, final int nbRow, final List<Order> o,
            final Criterion... restrictions) throws Exception {

        try {
            return list(rowBegin, nbRow, o, restrictions);
        } catch (Exception ex) {

            try {Thread.sleep(time_wait_try_when_error);return list(rowBegin, nbRow, o, restrictions);
            } catch (Exception ex1) {
                try {Thread.sleep(time_wait_try_when_error);return listWithNewSession(rowBegin, nbRow, o, restrictions);
                } catch (Exception ex2) {
                    LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO:  Can not reqList entity after 3 tries ");
                    throw ex2;
                }

            }
        }
    }

    public List<T> reqList(int rowBegin, int nbRow, Criterion... restrictions) throws Exception {
        // Entry point for unordered pages; failures are retried as described on
        // reqList_tryWhenError.
        return reqList_tryWhenError(rowBegin, nbRow, restrictions);
    }

    public List<T> reqList(int rowBegin, int nbRow, Order order, Criterion... restrictions)
            throws Exception {
        return reqList_tryWhenError_Order(rowBegin, nbRow, order, restrictions);
    }

    public List<T> reqList(int rowBegin, int nbRow, List<Order> order, Criterion... restrictions)
            throws Exception {
        return reqList_tryWhenError_Order(rowBegin, nbRow, order, restrictions);
    }

    /**
     * No retry and no transaction: the query runs once in the caller's session, which the caller
     * must open, commit and close.
     */
    public List<T> reqList(Session sess, int rowBegin, int nbRow, Criterion... restrictions)
            throws Exception {
        // Same rules as the Session overload with an order: single attempt, caller's transaction.
        return list_(sess, rowBegin, nbRow, restrictions);
    }

    public List<T> reqList(Session sess, int rowBegin, int nbRow, Order order,
            Criterion... restrictions) throws Exception {
        return list_(sess, rowBegin, nbRow, order, restrictions);
    }

    public List<T> reqListByJoin(int rowBegin, int nbRow, String taAllias, List joinConf,
            Criterion... restrictions) throws Exception {
        return list_(rowBegin, nbRow, taAllias, joinConf, restrictions);
    }

    public List<T> reqListByJoin(String taAllias, List joinConf, Criterion... restrictions)
            throws Exception {
        return list_(taAllias, joinConf, restrictions);
    }

    @Deprecated
    private int getExecuteSQL(String sql, Object... params) throws Exception {
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: executeSQL(sql, params): "
                        + "getCurrentSession");
            }
            sess.getTransaction().begin();

            int result = reqExecuteSQL(sess, sql, params);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: executeSQL(sql, params): commit");
            }
            return result;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(sql, params): rollback");
                }
            }
            throw re;
        }
    }

    @Deprecated
    private int reqExecuteSQL_tryWhenError(final String sql, final Object... params) throws Exception {
        try {
            return getExecuteSQL(sql, params);
        } catch (Exception ex) {
            // All three tries go through the current session, with no final attempt on a new
            // session as the list retries have. Each failed try has its transaction rolled back
            // before the next one starts.
            try {Thread.sleep(time_wait_try_when_error);return getExecuteSQL(sql, params);
            } catch (Exception ex1) {
                try {Thread.sleep(time_wait_try_when_error);return getExecuteSQL(sql, params);
                } catch (Exception ex2) {
                    LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO:  Can not reqExecuteSQL after 3 tries ");
                    throw ex2;
                }
            }
        }
    }

    public int reqExecuteSQL(String sql, Object... params) throws Exception {
        return reqExecuteSQL_tryWhenError(sql, params);
    }

    /**
     * All statements run in one transaction on the current session, so one failure rolls back the
     * earlier ones too, and there is no retry. Empty input commits an empty transaction.
     */
    public void doExecuteSQLs(String... sql) throws Exception {
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: executeSQL(sql, params): "
                        + "getCurrentSession");
            }
            sess.getTransaction().begin();

            for (String s : sql) {
                reqExecuteSQL(sess, s);
            }

            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: executeSQL(sql, params): commit");
            }
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(sql, params): rollback");
                }
            }
            throw re;
        }
    }

    // params are name/value pairs bound as named parameters
    public static int reqExecuteSQL(Session sess, String sql, Object... params) throws Exception {
        // No transaction is begun here: the caller owns the session and its transaction. The
        // read-only default only affects entities the session loads, and the native statement
        // still writes through executeUpdate.
        sess.setDefaultReadOnly(true);
        SQLQuery query = sess.createSQLQuery(sql);

        // Params alternate name and value, so ("id", 7, "state", 1) binds :id to 7 and :state to
        // 1. An odd count throws before anything is bound, and a name that is not a String fails
        // with ClassCastException.
        if (params != null && params.length > 0) {
            if (params.length % 2 != 0) {
                throw new Exception("Ex in Params.length -- executeSQL");
            }

            for (int i = 0; i < params.length; i = i + 2) {
                String colName = (String) params[i];
                Object val = params[i + 1];
                query = (SQLQuery) query.setParameter(colName, val);
            }
        }

        return query.executeUpdate();
    }

    /**
     * Unlike reqExecuteSQL(Session, ...), this begins and commits its own transaction on the given
     * session, and the session is left open afterwards.
     */
    private static int getExecuteSQL(Session sess, String sql, Object... params) throws Exception {
        try {
            sess.getTransaction().begin();

            int result = reqExecuteSQL(sess, sql, params);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "-- static:: executeSQL(sql, params): commit");
            }
            return result;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--static:: executeSQL(sql, params): rollback");
                }
            }
            throw re;
        }
    }

    /**
     * Goes through the retrying path and discards the affected-row count.
     */
    public void doExecuteSQL(String sql, Object... params) throws Exception {
        reqExecuteSQL(sql, params);
    }

    /**
     * Runs once in the caller's session with no retry, through getExecuteSQL's own transaction.
     */
    public static void doExecuteSQL(Session sess, String sql, Object... params) throws Exception {
        getExecuteSQL(sess, sql, params);
    }

    @Deprecated
    private Number count() throws Exception {
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: count: getCurrentSession");
            }
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);

            Number c = count(sess);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: count: commit");
            }
            return c;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: count: rollback");
                }
            }
            throw re;
        }
    }

    @Deprecated
    private Number count(Session sess) throws Exception {
        // Counts every row of the entity, with no restrictions.
        Number nb = (Number) sess.createCriteria(clazz).setProjection(Projections.rowCount())
                .uniqueResult();
        return nb;
    }

    @Deprecated
    private Number count(SimpleExpression... restrictions) throws Exception {
        // SimpleExpression is a Criterion, so the array passes through as is.
        return count_(restrictions);
    }

    private Number count_(Criterion... restrictions) throws Exception {
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: count(Criterion..o): "
                        + "getCurrentSession");
            }
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);

            Number c = count_(sess, restrictions);
            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: count(Criterion..o): commit");
            }
            return c;
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: count(Criterion..o): "
                            + "rollback");
                }
            }
            throw re;
        }
    }

    @Deprecated
    private Number count(Session sess, SimpleExpression... restrictions) throws Exception {
        return count_(sess, restrictions);
    }

    private Number count_(Session sess, Criterion... restrictions) throws Exception {
        Criteria cre = sess.createCriteria(clazz);

        if (restrictions != null) {
            for (Criterion rest : restrictions) {
                cre.add(rest);
            }
        }
        // The rowCount projection makes uniqueResult a single Number: the count of rows matching
        // all restrictions.
        Number nb = (Number) cre.setProjection(Projections.rowCount()).uniqueResult();
        return nb;
    }

}
