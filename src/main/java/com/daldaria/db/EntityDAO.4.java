package com.daldaria.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

/**
 *
 * @param <T> la classe métier correspondante à la table
 */
public class EntityDAO<T extends EntityAbstract> {

    /**
     * When true, trace lines are written to the logger and to standard output.
     */
    private static boolean debug_mode;
    /**
     * This is the pause, in milliseconds, before each retry in the reqList_tryWhenError methods.
     */
    private static int time_wait_try_when_error;
    private static final Logger LOGGER;

    /**
     * La factory des session.
     */
    private FactoryEMSession emSessFactory;
    /**
     * La classe métier
     */
    private Class clazz;

    /**
     * 
     * @param ref int, la référence du modèle
     * @return le modèle
     * @throws Exception 
     */
    public T reqEntityByID(Integer ref) throws Exception {
        // Overloads without a Session go through the retry path with forcedDB false. The ones
        // taking a Session call findByRef with it directly.
        T entity = reqEntityByRef_tryWhenError(ref, false);
        return entity;
    }

                                                                    /**
     * Effectue la requête
     * @param ref la valeur de la référence
     * @param forcedDB forcer la requette vers base de donnée.
     *
     * @return T entity
     */
    public T reqEntityByID(Integer ref, boolean forcedDB) throws Exception {

        T entity = (T) reqEntityByRef_tryWhenError(ref, forcedDB);
        return entity;

    }

                                                                    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @param ref la valeur de la référence
     * @return T entity
     */
    public T reqEntityByID(final Session sess, Integer ref) throws Exception {

        T entity = findByRef(sess, ref, false);
        return entity;

    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @param ref la valeur de la référence
     * @param forcedDB forcer la requette vers base de donnée.
     *
     * @return T entity
     */
    public T reqEntityByID(final Session sess, Integer ref, boolean forcedDB) throws Exception {

        T entity = findByRef(sess, ref, forcedDB);
        return entity;
    }


    /**
     * This is the same as reqEntityByID but accepts any Serializable reference, not only an
     * Integer.
     */
    public T reqEntityByRef(Serializable ref) throws Exception {
        T entity = reqEntityByRef_tryWhenError(ref, false);
        return entity;
    }

    /**
     * Effectue la requête
     * @param ref la valeur de la référence
     * @param forcedDB forcer la requette vers base de donnée.
     *
     * @return T entity
     */
    public T reqEntityByRef(Serializable ref, boolean forcedDB) throws Exception {

        T entity = (T) reqEntityByRef_tryWhenError(ref, forcedDB);
        return entity;

    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @param ref la valeur de la référence
     * @return T entity
     */
    public T reqEntityByRef(final Session sess, Serializable ref) throws Exception {

        T entity = findByRef(sess, ref, false);
        return entity;

    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @param ref la valeur de la référence
     * @param forcedDB forcer la requette vers base de donnée.
     *
     * @return T entity
     */
    public T reqEntityByRef(final Session sess, Serializable ref, boolean forcedDB) throws Exception {

        T entity = findByRef(sess, ref, forcedDB);
        return entity;
    }

    /**
     *
     * @param colAndVal value colomn value
     * @return entity
     */
    public T reqEntityByValues(Serializable... colAndVal) throws Exception {
        // colAndVal is passed through unchanged as column and value arguments.
        T entity = reqEntityByValues_tryWhenError(colAndVal);
        return entity;
    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @return entity
     */
    public T reqEntityByValues(final Session sess, Serializable... colAndVal) throws Exception {

        T entity = findByValues(sess, colAndVal);
        return entity;

    }

    /**
     *
     * @param colName nom de la colonne
     * @param value valeur de la colonne
     * @return entity
     */
    public T reqEntityByValue(String colName, Serializable value) throws Exception {

        T entity = reqEntityByValues_tryWhenError(colName, value);
        return entity;
    }

    /**
     * Effectue la requête
     * @param colName nom de la colonne
     * @param value valeur de la colonne
     * @return entity
     */
    public T reqEntityByValue(String colName, Serializable value, boolean forcedDB) throws Exception {

        T entity = reqEntityByValues_tryWhenError(colName, value);
        return entity;

    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @return entity
     */
    public T reqEntityByValue(final Session sess, String colName, Serializable value) throws Exception {

        T entity = findByValues(sess, colName, value);
        return entity;

    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @return entity
     */
    public T reqEntityByValue(final Session sess, String colName, Serializable value, boolean forcedDB) throws Exception {

        T entity = findByValues(sess, colName, value);
        return entity;
    }

    /**
     * 
     * @param forcedDB Si true on effectue la requette dans la base de donnée
     */
    private List<T> list(boolean forcedDB, SimpleExpression... restrictions) throws Exception {
        return list_(forcedDB, 0, restrictions);
    }

    /**
     * 
     * @param forcedDB Si true on effectue la requette dans la base de donnée
     * @param nbRecordPerTime Si > 0: On limiter le nombre d'objets par fois pour les requetes qui retourne trop d'objets
     */
    private List<T> list_(boolean forcedDB, int nbRecordPerTime, Criterion... restrictions) throws Exception {
        // When forcedDB is false, the query is handed to list(restrictions) on the current
        // session.
        if (forcedDB == false) {
            return this.list(restrictions);
        } else {
            Session sess = null;
            try {
                if (debug_mode) {
                    System.out.println("-----***" + clazz + "::list() from DB ****-----");
                }
                sess = this.emSessFactory.reqCurrentSession();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): reqCurrentSession");
                }
                // The transaction is begun and the session set read-only before any query.
                // Entities loaded afterwards are then neither dirty-checked nor flushed at commit,
                // so this order must stay.
                sess.getTransaction().begin();
                sess.setDefaultReadOnly(true);
                List<T> list = null;

                // The count is read once, before paging starts, and the offset then grows by
                // nbRecordPerTime. For example, a count of 2500 with nbRecordPerTime 1000 gives
                // offsets 0, 1000 and 2000, so three queries in the same transaction. Rows added
                // after the count are not fetched.
                if (nbRecordPerTime > 0) {
                    int count = reqCount(restrictions).intValue();
                    list = new ArrayList<T>();
                    for (int begin = 0; begin < count; begin = begin + nbRecordPerTime) {
                        list.addAll(this.list_(sess, begin, nbRecordPerTime, restrictions));
                    }

                } else {
                    Criteria cre = sess.createCriteria(this.clazz);
                    if (restrictions != null) {
                        for (Criterion rest : restrictions) {
                            cre.add(rest);
                        }
                    }
                    list = cre.list();
                }

                sess.getTransaction().commit();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): commit");
                }
                return list;

            } catch (Exception re) {
                re.printStackTrace();
                LOGGER.log(Level.SEVERE, re.getMessage());
                if ((sess != null) && (sess.getTransaction() != null)) {
                    sess.getTransaction().rollback();
                    if (debug_mode) {
                        LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): rollback");
                    }
                }
                throw re;
            }
        }
    }

    /**
     * 
     * @param forcedDB Si true on effectue la requette dans la base de donnée
     * @param nbRecordPerTime Si > 0: On limiter le nombre d'objets par fois pour les requetes qui retourne trop d'objets
     */
    private List<T> list_(boolean forcedDB, int nbRecordPerTime, List<Order> orders, Criterion... restrictions) throws Exception {
        if (forcedDB == false) {
            return this.list(restrictions);
        } else {
            Session sess = null;
            try {
                if (debug_mode) {
                    System.out.println("-----***" + clazz + "::list() from DB ****-----");
                }
                sess = this.emSessFactory.reqCurrentSession();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): reqCurrentSession");
                }
                sess.getTransaction().begin();
                sess.setDefaultReadOnly(true);
                List<T> list = null;

                if (nbRecordPerTime > 0) {
                    int count = reqCount(restrictions).intValue();
                    list = new ArrayList<T>();
                    for (int begin = 0; begin < count; begin = begin + nbRecordPerTime) {
                        list.addAll(this.list_(sess, begin, nbRecordPerTime, restrictions));
                    }

                } else {
                    Criteria cre = sess.createCriteria(this.clazz);
                    if (restrictions != null) {
                        for (Criterion rest : restrictions) {
                            cre.add(rest);
                        }
                    }
                    if (orders != null) {
                        for (Order o : orders) {
                            cre.addOrder(o);
                        }
                    }
                    
                    list = cre.list();
                }

                sess.getTransaction().commit();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): commit");
                }
                return list;

            } catch (Exception re) {
                re.printStackTrace();
                LOGGER.log(Level.SEVERE, re.getMessage());
                if ((sess != null) && (sess.getTransaction() != null)) {
                    sess.getTransaction().rollback();
                    if (debug_mode) {
                        LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): rollback");
                    }
                }
                throw re;
            }
        }
    }

    /**
     * 
     * @param forcedDB Si true on effectue la requette dans la base de donnée
     */
    private List<T> listWithNewSession(boolean forcedDB, Criterion... restrictions) throws Exception {
        // When forcedDB is false, the query still uses a newly opened session, through
        // listWithNewSession(restrictions).
        if (forcedDB == false) {
            return this.listWithNewSession(restrictions);
        } else {
            Session sess = null;
            try {
                if (debug_mode) {
                    System.out.println("-----***" + clazz + "::list() from DB ****-----");
                }
                sess = this.emSessFactory.reqSessionByOpen();

                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): reqCurrentSession");
                }
                sess.getTransaction().begin();
                sess.setDefaultReadOnly(true);

                Criteria cre = sess.createCriteria(this.clazz);
                if (restrictions != null) {
                    for (Criterion rest : restrictions) {
                        cre.add(rest);
                    }
                }

                List<T> list = cre.list();

                sess.getTransaction().commit();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): commit");
                }
                return list;

            } catch (Exception re) {
                re.printStackTrace();
                LOGGER.log(Level.SEVERE, re.getMessage());
                if ((sess != null) && (sess.getTransaction() != null)) {
                    sess.getTransaction().rollback();
                    if (debug_mode) {
                        LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): rollback");
                    }
                }
                throw re;
            } finally {
                if (sess != null) {
                    sess.close();
                }
            }
        }
    }

    /**
     * 
     * @param forcedDB Si true on effectue la requette dans la base de donnée
     */
    private List<T> listWithNewSession(boolean forcedDB, List<Order> orders, Criterion... restrictions) throws Exception {
        if (forcedDB == false) {
            return this.listWithNewSession(restrictions);
        } else {
            Session sess = null;
            try {
                if (debug_mode) {
                    System.out.println("-----***" + clazz + "::list() from DB ****-----");
                }
                sess = this.emSessFactory.reqSessionByOpen();

                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): reqCurrentSession");
                }
                sess.getTransaction().begin();
                sess.setDefaultReadOnly(true);

                Criteria cre = sess.createCriteria(this.clazz);
                if (restrictions != null) {
                    for (Criterion rest : restrictions) {
                        cre.add(rest);
                    }
                }
                
                if (orders != null) {
                    for (Order o : orders) {
                        cre.addOrder(o);
                    }
                }
                
                List<T> list = cre.list();

                sess.getTransaction().commit();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): commit");
                }
                return list;

            } catch (Exception re) {
                re.printStackTrace();
                LOGGER.log(Level.SEVERE, re.getMessage());
                if ((sess != null) && (sess.getTransaction() != null)) {
                    sess.getTransaction().rollback();
                    if (debug_mode) {
                        LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): rollback");
                    }
                }
                throw re;
            } finally {
                if (sess != null) {
                    sess.close();
                }
            }
        }
    }

    
    private List<T> list(Criterion... restrictions) throws Exception {
        Session sess = null;
        try {

            // The session from reqCurrentSession is not closed here. Only sessions from
            // reqSessionByOpen are closed, in a finally block.
            sess = this.emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): getCurrentSession");
            }
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);

            Criteria cre = sess.createCriteria(this.clazz);
            // restrictions is null only when a null array is passed explicitly; then every row of
            // clazz is read.
            if (restrictions != null) {
                for (Criterion rest : restrictions) {
                    cre.add(rest);
                }
            }

            List<T> list = cre.list();

            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): commit");
            }
            if (debug_mode) {
                System.out.println("-----***" + clazz + "::list() from Cache ****-----");
            }
            return list;

        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if ((sess != null) && (sess.getTransaction() != null)) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): rollback");
                }
            }
            throw re;
        }
    }

    private List<T> listWithNewSession(Criterion... restrictions) throws Exception {
        Session sess = null;
        try {

            sess = this.emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): getCurrentSession");
            }
            // This follows the same steps as list(Criterion...), but the session comes from
            // reqSessionByOpen and is closed at the end.
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(true);

            Criteria cre = sess.createCriteria(this.clazz);
            if (restrictions != null) {
                for (Criterion rest : restrictions) {
                    cre.add(rest);
                }
            }

            List<T> list = cre.list();

            sess.getTransaction().commit();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): commit");
            }
            if (debug_mode) {
                System.out.println("-----***" + clazz + "::list() from Cache ****-----");
            }
            return list;

        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if ((sess != null) && (sess.getTransaction() != null)) {
                sess.getTransaction().rollback();
                if (debug_mode) {
                    LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): rollback");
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
     * This runs in the caller's session with no transaction begin or commit and no retry. The
     * caller owns both the session and its transaction.
     */
    private List<T> list(Session sess, Criterion... restrictions) throws Exception {
        Criteria cre = sess.createCriteria(this.clazz);
        if (restrictions != null) {
            for (Criterion rest : restrictions) {
                cre.add(rest);
            }
        }

        List<T> list = cre.list();

        if (debug_mode) {
            System.out.println("-----***" + clazz + "::list() from Cache ****-----");
        }
        return list;
    }

    private List<T> list(Session sess, List<Order> orders, Criterion... restrictions) throws Exception {
        Criteria cre = sess.createCriteria(this.clazz);
        if (restrictions != null) {
            for (Criterion rest : restrictions) {
                cre.add(rest);
            }
        }
        
        // Orders are added after the restrictions, in list order, so the first one is the primary
        // sort key. Null orders add no sort.
        if (orders != null) {
            for (Order o : orders) {
                cre.addOrder(o);
            }
        }

        List<T> list = cre.list();

        if (debug_mode) {
            System.out.println("-----***" + clazz + "::list() from Cache ****-----");
        }
        return list;
    }


    /**
     * Avec plusieurs tactiques pour refequetter en cas d'échec
     *
     * @return list des entités
     */
    private List<T> reqList_tryWhenError(boolean forcedDB, int nbRecordPertime, Criterion... restrictions) throws Exception {
        List<T> liste = null;

        // There are three attempts: two through list_ and a last one through listWithNewSession,
        // which opens its own session and closes it afterwards. Each retry first sleeps
        // time_wait_try_when_error milliseconds. Only the third exception reaches the caller; the
        // first two are dropped here, after list_ has already logged them.
        try {

            liste = this.list_(forcedDB, nbRecordPertime, restrictions);

        } catch (Exception e1) {
            try {
                Thread.sleep(time_wait_try_when_error);
                liste = this.list_(forcedDB, nbRecordPertime, restrictions);

            } catch (Exception e2) {
                try {
                    Thread.sleep(time_wait_try_when_error);
                    // The third attempt takes no nbRecordPertime, so it reads every matching row
                    // in a single query.
                    liste = this.listWithNewSession(forcedDB, restrictions);
                } catch (Exception e3) {
                    LOGGER.log(Level.SEVERE, this.clazz.getName() + "-DAO:  Can not reqList entity after 3 tries ");
                    throw e3;
                }
            }
        }
     
        return liste;
    }

    /**
     * Avec plusieurs tactiques pour refequetter en cas d'échec
     *
     * @return list des entités
     */
    private List<T> reqList_tryWhenError(boolean forcedDB, int nbRecordPertime, List<Order> orders, Criterion... restrictions) throws Exception {
        List<T> liste = null;

        try {

            liste = this.list_(forcedDB, nbRecordPertime, orders, restrictions);

        } catch (Exception e1) {
            try {
                Thread.sleep(time_wait_try_when_error);
                liste = this.list_(forcedDB, nbRecordPertime, orders, restrictions);

            } catch (Exception e2) {
                try {
                    Thread.sleep(time_wait_try_when_error);
                    // As in the other retry, the last attempt opens a separate session and does
                    // not page.
                    liste = this.listWithNewSession(forcedDB, orders, restrictions);
                } catch (Exception e3) {
                    LOGGER.log(Level.SEVERE, this.clazz.getName() + "-DAO:  Can not reqList entity after 3 tries ");
                    throw e3;
                }
            }
        }
     
        return liste;
    }
        
    
    /**
     *
     * @param forcedDB Si true on force la requette vers la base de donnée
     * 
     * @return List
     */
    public List<T> reqList(boolean forcedDB, Criterion... restrictions) throws Exception {
        // nbRecordPertime 0 means one query without paging.
        List<T> liste = reqList_tryWhenError(forcedDB, 0, restrictions);
        return liste;
    }

    
    /**
     *
     * @param forcedDB Si true on force la requette vers la base de donnée
     * 
     * @return List
     */
    public List<T> reqList(boolean forcedDB, List<Order> orders, Criterion... restrictions) throws Exception {
        List<T> liste = reqList_tryWhenError(forcedDB, 0, orders, restrictions);
        return liste;
    }

    
    /**
     *
     * @return List
     */
    public List<T> reqList(Criterion... restrictions) throws Exception {
        // This defaults to forcedDB false.
        return reqList(false, restrictions);
    }

    /**
     *
     * @return List
     */
    public List<T> reqList(List<Order> orders, Criterion... restrictions) throws Exception {
        return reqList(false, orders, restrictions);
    }
    
    /**
     * 
     * @param nbRecordPerReq nombre d'objets par requette
     * 
     * @return List
     * @throws Exception 
     */
    public List<T> reqList(int nbRecordPerReq, Criterion... restrictions) throws Exception {
        return reqList_tryWhenError(false, nbRecordPerReq, restrictions);
    }
    
    /**
     * 
     * @param nbRecordPerReq nombre d'objets par requette
     * 
     * @return List
     * @throws Exception 
     */
    public List<T> reqList(int nbRecordPerReq, List<Order> orders, Criterion... restrictions) throws Exception {
        return reqList_tryWhenError(false, nbRecordPerReq, orders, restrictions);
    }

    
    /**
     *
     * @return List
     */
    public List<T> reqList(Session sess, Criterion... restrictions) throws Exception {
        // This runs in the caller's session without the retry used by the other reqList overloads.
        return list(sess, restrictions);
    }

    /**
     *
     * @return List
     */
    public List<T> reqList(Session sess, List<Order> orders, Criterion... restrictions) throws Exception {
        return list(sess, orders, restrictions);
    }

    
    /**
     *
     * @param restrictions tableau des rectrictions, ex: Criterion.eq("Mois",mois), Criterion.eq("Annee",année) .. etc.
     *
     * @return Map des entités par référence
     */
    public Map<Integer, T> reqMap(Criterion... restrictions) throws Exception {
        List<T> list = this.reqList_tryWhenError(false, 0, restrictions);
        // Keys come from reqRef cast to Integer, so a reference of another type throws
        // ClassCastException. Hashtable rejects a null key, and when two entities share a
        // reference only the last one is kept.
        Map<Integer, T> tab = new Hashtable<Integer, T>();
        for (T o : list) {
            tab.put(((Integer) o.reqRef()), o);
        }
        return tab;
    }

    /**
     *
     * @param restrictions tableau des rectrictions, ex: Criterion.eq("Mois",mois), Criterion.eq("Annee",année) .. etc.
     *
     * @return Map des entités par référence
     */
    public Map<Integer, T> reqMap(int begin, int nbRow, Criterion... restrictions) throws Exception {
        List<T> list = this.reqList_tryWhenError(begin, nbRow, restrictions);
        Map<Integer, T> tab = new Hashtable<Integer, T>();
        for (T o : list) {
            tab.put(((Integer) o.reqRef()), o);
        }
        return tab;
    }

    /**
     *
     * @return Map des entités par référence
     */
    public Map<Integer, T> reqMap(String sql, Object... params) throws Exception {
        List<T> list = this.list(sql, params);
        Map<Integer, T> tab = new Hashtable<Integer, T>();
        for (T o : list) {
            tab.put(((Integer) o.reqRef()), o);
        }
        return tab;
    }

    /**
     *
     * @return Map des entités par référence
     */
    public Map<Integer, T> reqMap(int begin, int nbRow, String sql, Object... params) throws Exception {
        List<T> list = this.list(begin, nbRow, sql, params);
        Map<Integer, T> tab = new Hashtable<Integer, T>();
        for (T o : list) {
            tab.put(((Integer) o.reqRef()), o);
        }
        return tab;
    }

    /**
     * Les valeurs sont découpées en lots de 900 pour la clause IN.
     *
     * @return List
     */
    @SuppressWarnings("unchecked")
    public List<T> reqList_In(String attrName, Collection values, Criterion... restrictions) throws Exception {
        List<T> details = new ArrayList<T>();
        // Values are sent in batches of at most limite (900) values per IN clause, one query per
        // batch, and the results are appended in batch order. For example, 2000 values give
        // batches of 900, 900 and 200, so three queries. An empty collection runs no query and
        // returns an empty list. A null collection fails at values.size().
        int total = values.size();
        int limite = 900;
        int begin = 0, nb;
        List sqlIn = new ArrayList();
        Object[] listV = values.toArray();
        List<T> l;

        while (begin < total) {
            nb = Math.min(total - begin, limite);
            // sqlIn is reused for every batch. It is cleared here only after the previous batch's
            // query has already run inside reqList.
            sqlIn.clear();

            for (int i = begin; i < (begin + nb); i++) {
                sqlIn.add(listV[i]);
            }

            // The IN restriction goes first and the caller's restrictions follow it; Criteria ANDs
            // them all. A value repeated in two different batches can return the same entity
            // twice, because each batch is queried on its own.
            Criterion crit0 = Restrictions.in(attrName, sqlIn);
            Criterion[] newCri = new Criterion[1 + (restrictions != null ? restrictions.length : 0)];
            newCri[0] = crit0;
            if (restrictions != null && restrictions.length > 0) {
                System.arraycopy(restrictions, 0, newCri, 1, restrictions.length);
            }
            // Each batch goes through reqList, so it gets its own transaction and the three-try
            // retry. A batch that still fails aborts the whole call, and the rows already read by
            // earlier batches are lost with the local list.
            l = this.reqList(newCri);
            if (l != null) {
                details.addAll(l);
            }

            begin += nb;
        }

        return details;
    }

    /**
     * Les valeurs sont découpées en lots de 900 pour la clause IN.
     *
     * @return List
     */
    @SuppressWarnings("unchecked")
    public List<T> reqList_In(String attrName, Collection values, List<Order> orders, Criterion... restrictions) throws Exception {
        List<T> details = new ArrayList<T>();
        int total = values.size();
        int limite = 900;
        int begin = 0, nb;
        List sqlIn = new ArrayList();
        Object[] listV = values.toArray();
        List<T> l;

        while (begin < total) {
            nb = Math.min(total - begin, limite);
            sqlIn.clear();

            for (int i = begin; i < (begin + nb); i++) {
                sqlIn.add(listV[i]);
            }

            Criterion crit0 = Restrictions.in(attrName, sqlIn);
            Criterion[] newCri = new Criterion[1 + (restrictions != null ? restrictions.length : 0)];
            newCri[0] = crit0;
            if (restrictions != null && restrictions.length > 0) {
                System.arraycopy(restrictions, 0, newCri, 1, restrictions.length);
            }
            // Every batch uses the same orders, so the sort holds inside each batch but not across
            // the concatenated result.
            l = this.reqList(orders, newCri);
            if (l != null) {
                details.addAll(l);
            }

            begin += nb;
        }

        return details;
    }

    /**
     * Les valeurs sont découpées en lots de 900 pour la clause IN.
     *
     * @return List
     */
    @SuppressWarnings("unchecked")
    public List<T> reqList_In(Session sess, String attrName, Collection values, Criterion... restrictions) throws Exception {
        List<T> details = new ArrayList<T>();
        int total = values.size();
        int limite = 900;
        int begin = 0, nb;
        List sqlIn = new ArrayList();
        Object[] listV = values.toArray();

        List<T> l;

        while (begin < total) {
            nb = Math.min(total - begin, limite);

            sqlIn.clear();

            for (int i = begin; i < (begin + nb); i++) {
                sqlIn.add(listV[i]);
            }

            Criterion crit0 = Restrictions.in(attrName, sqlIn);
            Criterion[] newCri = new Criterion[1 + (restrictions != null ? restrictions.length : 0)];
            newCri[0] = crit0;
            if (restrictions != null && restrictions.length > 0) {
                System.arraycopy(restrictions, 0, newCri, 1, restrictions.length);
            }
            // All batches share the caller's session. No transaction is opened and no retry is
            // made.
            l = this.reqList(sess, newCri);
            if (l != null) {
                details.addAll(l);
            }

            begin += nb;
        }

        return details;
    }

}
