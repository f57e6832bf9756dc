package com.daldaria.db;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.hibernate.Session;

/**
 * DAO for entities of clazz. Every write checks the rights flags first: index 2 allows update, 3
 * allows delete, and 4 turns delete into flagging. rights starts null, so it must be set before
 * any call, or the check itself throws.
 */
public class EntityDAO<T extends EntityAbstract> {
  private static boolean debug_mode;
  private static int time_wait_try_when_error;
  private static final Logger LOGGER = Logger.getLogger(EntityDAO.class.getName());
  private FactoryEMSession emSessFactory;
  private Class clazz;

  /**
   * Indexes 2, 3 and 4 are read, so the array needs at least five entries.
   */
  private boolean rights[] = null;

  private void remove(Session sess, int idUser, T entity, Object... optVal) throws Exception {
    if (!rights[3]) {
      throw new Exception(clazz.getName() + "-DAO:  Can not del table");
    }
    // Flagging goes through merge(sess, idUser, entity), so it also needs update right rights[2],
    // not only rights[3].
    if (rights[4]) {// only flag the entity instead of deleting it
      // When setDBFlag returns false, nothing is merged or logged and no exception is thrown.
      if (setDBFlag(entity, 1)) {
        merge(sess, idUser, entity);
        doCacheAndDBLog(this, entity, 3, idUser, optVal);
      }
    } else {
      // Entities loaded later in this session must be writable for the delete to go through.
      sess.setDefaultReadOnly(false);
      sess.delete(entity);
      // Flushing runs the DELETE now, so a database error is thrown before the cache and log step,
      // which then never sees a failed delete.
      sess.flush();// force to save at that moment
      // Operation code 3 marks a removal. Every merge path below uses 2.
      doCacheAndDBLog(this, entity, 3, idUser, optVal);
    }
  }

  /**
   * Makes up to three attempts and sleeps time_wait_try_when_error before the second and third.
   * With a wait of 500 ms, a final failure comes after about 1000 ms of sleep plus three attempts.
   * Only the third exception reaches the caller. The first two are dropped unlogged.
   */
  private void doRemove_tryWhenError(T entity) throws Exception {
    try {
      remove(entity);
    } catch (Exception e1) {
      try {// wait, then try again
        Thread.sleep(time_wait_try_when_error);
        remove(entity);
      } catch (Exception e2) {
        try {// last try in a new session
          Thread.sleep(time_wait_try_when_error);
          // A fresh session is used last, in case the current one is left unusable by the earlier
          // failures.
          removeWithNewSession(entity);
        } catch (Exception e3) {
          LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO:  Can not del entity after 3 tries : " + entity.toString());
          throw e3;
        }
      }
    }
  }

  /**
   * Same three-step retry as above, with the user id and extra values passed to every attempt.
   */
  private void doRemove_tryWhenError(int idUser, T entity, Object... optVal) throws Exception {
    try {
      remove(idUser, entity, optVal);
    } catch (Exception e1) {
      try {// wait, then try again
        Thread.sleep(time_wait_try_when_error);
        remove(idUser, entity, optVal);
      } catch (Exception e2) {
        try {// last try in a new session
          Thread.sleep(time_wait_try_when_error);
          removeWithNewSession(idUser, entity, optVal);
        } catch (Exception e3) {
          LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO: Can not del entity after 3 tries : " + entity.toString());
          throw e3;
        }
      }
    }
  }

  public void doRemove(T entity) throws Exception {
    doRemove_tryWhenError(entity);
  }

  /**
   * No retry and no transaction here. The caller owns the session and its commit.
   */
  public void doRemove(Session sess, T entity) throws Exception {
    remove(sess, entity);
  }

  public void doRemove(int idUser, T entity) throws Exception {
    // The cast makes optVal itself null, not a one-element array holding null.
    doRemove_tryWhenError(idUser, entity, (Object[]) null);
  }

  public void doRemove(int idUser, T entity, Object... optVal) throws Exception {
    doRemove_tryWhenError(idUser, entity, optVal);
  }

  public void doRemove(Session sess, int idUser, T entity) throws Exception {
    remove(sess, idUser, entity);
  }

  public void doRemove(Session sess, int idUser, T entity, Object... optVal) throws Exception {
    remove(sess, idUser, entity, optVal);
  }

  /**
   * Runs in the current session inside its own transaction, and does not close the session. The
   * cache and log step runs only after commit succeeds. Any failure rolls back and is rethrown.
   */
  private void merge(T entity) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    try {
      sess = emSessFactory.reqCurrentSession();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      // No user is known on this path, so null is logged as the user.
      doCacheAndDBLog(this, entity, 2, null, (Object[]) null);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    }
  }

  private Map<String, Object[]> mergeAndGetDiff(T entity) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    // The lookup runs before the try, so a failure here is thrown without rollback or logging from
    // this method.
    T tmp = reqEntityByRef(entity.reqRef(), true);
    Map<String, Object[]> rs = entity.reqSetAttrFromEntity(tmp);
    // When reqSetAttrFromEntity reports no changes, no session is touched and null is returned.
    if (rs == null || rs.size() == 0)
      return null;
    try {
      sess = emSessFactory.reqCurrentSession();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, null, (Object[]) null);
      return rs;
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    }
  }

  /**
   * Uses a session opened just for this call, and always closes it in finally, on success and on
   * failure.
   */
  private void mergeWithNewSession(T entity) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    try {
      sess = emSessFactory.reqSessionByOpen();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, null, (Object[]) null);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    } finally {
      if (sess != null)
        sess.close();
    }
  }

  /**
   * Flush sends the UPDATE but does not commit. The caller's transaction decides whether it
   * persists.
   */
  private void merge(Session sess, T entity) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    sess.setDefaultReadOnly(false);
    sess.merge(entity);
    sess.flush();
    doCacheAndDBLog(this, entity, 2, null, (Object[]) null);
  }

  private void merge(T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    // The entity is changed in memory before the transaction starts. Those changes stay on the
    // object even if the commit later fails.
    Map<String, Object[]> rs = entity.reqSetAttr(newValues);// update with new values
    // An empty or null change set means nothing is written and nothing is logged.
    if (rs == null || rs.size() == 0)
      return;
    try {
      sess = emSessFactory.reqCurrentSession();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, null, (Object[]) null);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    }
  }

  private void mergeWithNewSession(T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    // Closing the new session in finally also runs on the early return below, but only when a
    // session was opened, which happens after that return.
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return;
    try {
      sess = emSessFactory.reqSessionByOpen();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, null, (Object[]) null);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    } finally {
      if (sess != null)
        sess.close();
    }
  }

  private void merge(Session sess, T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    // Errors inside this try, including flush failures, are printed and not rethrown. The caller
    // sees a normal return.
    try {
      Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
      if (rs == null || rs.size() == 0)
        return;
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.flush();
      doCacheAndDBLog(this, entity, 2, null, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies values from newEntity except the columns in colExcept, then writes only if anything
   * changed. Like the map variant above, it prints errors instead of throwing them.
   */
  private void merge(Session sess, T entity, T newEntity, String... colExcept) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    try {
      Map<String, Object[]> rs = entity.reqSetAttrFromEntity(newEntity, colExcept);// update with new values
      if (rs == null || rs.size() == 0)
        return;
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.flush();
      doCacheAndDBLog(this, entity, 2, null, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void merge(int idUser, T entity) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    try {
      sess = emSessFactory.reqCurrentSession();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, idUser, (Object[]) null);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    }
  }

  /**
   * Same as merge(sess, entity), but records idUser with the change. remove() uses it for
   * flagging.
   */
  private void merge(Session sess, int idUser, T entity) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    sess.setDefaultReadOnly(false);
    sess.merge(entity);
    sess.flush();
    doCacheAndDBLog(this, entity, 2, idUser, (Object[]) null);
  }

  private void merge(int idUser, T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return;
    try {
      sess = emSessFactory.reqCurrentSession();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, idUser, (Object[]) null);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    }
  }

  /**
   * Unlike the similar method at 264, failures here are logged and rethrown. There is no rollback,
   * because the transaction belongs to the caller.
   */
  private void merge(Session sess, int idUser, T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return;
    try {
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.flush();
      doCacheAndDBLog(this, entity, 2, idUser, (Object[]) null);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      throw re;
    }
  }

  // returns the changed attributes, or null when nothing changed
  private Map<String, Object[]> merge(int idUser, T entity, Map<String, Object> newValues, Object... optVal)
      throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    // rs is what gets returned. Callers can tell "nothing changed" (null) from a written change
    // set.
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return null;
    try {
      sess = emSessFactory.reqCurrentSession();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, idUser, optVal);
      return rs;
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    }
  }

  // returns the changed attributes, or null when nothing changed
  private Map<String, Object[]> mergeWithNewSession(int idUser, T entity, Map<String, Object> newValues,
      Object... optVal) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return null;
    try {
      // The session opened here is closed in finally, so rs is returned only after the commit.
      sess = emSessFactory.reqSessionByOpen();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, idUser, optVal);
      return rs;
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    } finally {
      if (sess != null)
        sess.close();
    }
  }

  /**
   * idUser is an Integer so that callers can pass null when no user applies.
   */
  private void merge(Session sess, Integer idUser, T entity, Map<String, Object> newValues, Object... optVal)
      throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return;
    try {
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.flush();
      doCacheAndDBLog(this, entity, 2, idUser, optVal);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      throw re;
    }
  }

  /**
   * Transaction and rollback follow merge(T). The difference is that idUser and optVal are passed
   * on to the cache and log step.
   */
  private void merge(int idUser, T entity, Object... optVal) throws Exception {
    if (!rights[2]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    try {
      sess = emSessFactory.reqCurrentSession();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: getCurrentSession");
      sess.getTransaction().begin();
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.getTransaction().commit();
      if (debug_mode)
        LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: commit");
      doCacheAndDBLog(this, entity, 2, idUser, optVal);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      if (sess != null && sess.getTransaction() != null) {
        sess.getTransaction().rollback();
        if (debug_mode)
          LOGGER.log(Level.INFO, "--" + entity.getClass().getName() + "-- merge: rollback");
      }
      throw re;
    }
  }
}
