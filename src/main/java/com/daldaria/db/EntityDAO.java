/*
 * Gives one entity class a Hibernate data-access layer: inserts, updates and deletes, lookups by
 * identifier or column values, Criteria and native SQL lists with paging and IN batching, and
 * counts and aggregates. Public calls without a Session usually go through a *_tryWhenError helper
 * that repeats a worker up to three times, 500 ms apart, the last try often on a newly opened
 * session. After entity writes, doCacheAndDBLog hands ThreadManager a task that audits through
 * ToolDBAudit and then updates the IIndex set by doSetIndexer. Rights, audit switches and indexer
 * settings are per instance, while the debug flag and retry delay are static and shared.
 */
package com.daldaria.db;

import com.daldaria.api.main.JSONNameMappingDefault;
import com.daldaria.common.tool.ToolDBAudit;
import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.index.IIndex;
import com.daldaria.process.ThreadManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.sql.JoinType;

/**
 * Data access for one entity class, held in clazz.
 * Methods that take a Session run inside the caller's session and never begin, commit or close
 * anything, so the caller owns that transaction. The others open the current session and own
 * its transaction: begin, commit, and rollback on error, then rethrow.
 * The reqList methods without a Session retry on failure, while the ones taking a Session run
 * once inside the caller's session.
 * Every write checks the rights flags first: index 1 allows persist, 2 allows merge, 3 allows
 * delete, and 4 turns delete into setting I_DB_Flag to 1 and turns on filtering by I_DB_Flag.
 * auditSV[0..2] switch auditing on for modes 1, 2 and 3.
 *
 * @param <T> la classe métier correspondante à la table
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class EntityDAO <T extends EntityAbstract> {
    static {
        // Runs once when the class is first loaded, before any instance exists, so this banner
        // appears in the server log at most once per class loader.
        ToolLogServer.doLogInf("-----------------------EntityDAO -------------- 20230520-------------------");

    }
	// Static, so doSetDebugMode on any instance switches the INFO tracing and console lines on or
	// off for every DAO, including the static SQL helpers.
	private static boolean debug_mode=false;
	// time_wait_try_when_error is the Thread.sleep argument in every retry helper, so it means 500
	// milliseconds; a call that fails all three tries blocks its thread for about one second of
	// sleep on top of the three attempts.
	private static int time_wait_try_when_error=500, time_wait_before_merge_cache=500, time_wait_refresh_cache=900000;
    public static void doSetDebugMode(boolean yes){
        debug_mode=yes;
    }
    
    // One logger shared by all instances; failures are logged at SEVERE with only the exception
    // message, and many paths also print the full stack trace to standard error.
    private static final Logger LOGGER = Logger.getLogger(EntityDAO.class.getName());
    /**
     * Indexes into rights. CAN_DB_FLAG makes delete set I_DB_Flag through
     * setDBFlag(entity, DB_FLAG_VAL_DEL) and merge, instead of deleting the row.
     */
    public static final int CAN_READ = 0, CAN_ADD = 1, CAN_MOD = 2, CAN_DEL = 3, CAN_DB_FLAG = 4; //CAN_DB_FLAG: use I_DB_Flag to delete entity
    // Raw Class of the entity. It feeds createCriteria, session.get, addEntity for native SQL, the
    // reflection check in checkRight and the class name in error messages, so query results are
    // instances of this class cast to T.
    private Class clazz;
    // Stays null after the two constructors without a factory; any method that fetches or opens
    // its own session dereferences it, while methods given a Session never touch it.
    private FactoryEMSession emSessFactory;
    // Default rights: read only, with I_DB_Flag handling on. A constructor given null rights keeps
    // this array, and checkRight then turns the flag off when the class declares no I_DB_Flag
    // field.
    private boolean rights[] = {true, false, false, false, true};

    // Null means no indexing: the indexer helpers check it and do nothing, so writes still succeed
    // without an index.
    private IIndex index_Module = null;
    // Column names handed to the indexer with every entity; the identifier column is I_ID until
    // doSetIndexer replaces it, and the indexed columns stay null until then.
    private String index_ColName_ID = "I_ID",index_ColName_IND[]= null;

    // All false unless a constructor copies values in; an audit array longer than three throws
    // ArrayIndexOutOfBoundsException in the constructor, while a shorter one leaves the remaining
    // modes off.
    private boolean auditSV[]=new boolean[3];
    // Passed to the indexer with each entity; null unless an audit constructor received a non-null
    // audit array.
    private String auditTabName;
    // Boxed so it can stay null; callDBLogTool passes it to ToolDBAudit.doLog as the audited table
    // id, and it is only ever set together with the audit switches.
    private Integer auditTabID;



    // Grants read, add, modify and delete but leaves CAN_DB_FLAG off, so deletes through this
    // instance remove rows even when the entity has an I_DB_Flag field, and the single-entity
    // finders do not filter on it.
    public <T> EntityDAO (FactoryEMSession factory, Class clazz) {
        this.clazz = clazz;
        checkRight(new boolean[]{true, true, true, true, false});
        this.emSessFactory = factory;
    }

    // Rights are copied index by index over the defaults, so a short array only overrides its
    // first entries and null keeps the read-only default.
    public <T> EntityDAO (FactoryEMSession factory, Class clazz, boolean[] rights) {
        this.clazz = clazz;
        checkRight(rights);
        this.emSessFactory = factory;
    }

    // The audit table name and id are stored only when auditSV is non-null; with null, auditing
    // stays off and both fields stay null even though auditTabID was given.
    public <T> EntityDAO (FactoryEMSession factory, Class clazz, boolean[] rights, boolean[] auditSV, String auditTabName, int auditTabID) {
        this.clazz = clazz;
        checkRight(rights);
        if(auditSV != null){
            for(int i=0; i< auditSV.length;i++)  this.auditSV[i] = auditSV[i];
            this.auditTabID = auditTabID;
            this.auditTabName = auditTabName;
        }
        this.emSessFactory = factory;
    }

    // Leaves the factory null, so doSetEMSessionFactory has to run before any call that does not
    // take a Session; until then such calls fail with NullPointerException inside their try, and
    // the retry helpers repeat that three times before rethrowing.
    public <T> EntityDAO (Class clazz, boolean[] rights) {
        this.clazz = clazz;
        checkRight(rights);
        this.emSessFactory = null;
    }
    // Same as the constructor above plus audit settings, copied under the same rule: values are
    // taken only when auditSV is non-null.
    public <T> EntityDAO (Class clazz, boolean[] rights, boolean[] auditSV, String auditTabName, int auditTabID) {
        this.clazz = clazz;
        checkRight(rights);
        if(auditSV != null) {
        	for(int i=0;i<auditSV.length;i++) this.auditSV[i]=auditSV[i];
            this.auditTabID = auditTabID;
            this.auditTabName = auditTabName;
        }
        this.emSessFactory = null;
    }

    // Only calls started after this point use the new factory; calls already running keep the
    // session they obtained.
    public void doSetEMSessionFactory(FactoryEMSession factory){
        this.emSessFactory = factory;
    }
    

    // Worked example: rights {true, true} on an entity that declares I_DB_Flag gives [true, true,
    // false, false, true], the last three from the defaults; more than five entries throw
    // ArrayIndexOutOfBoundsException.
    private void checkRight (boolean[] rights) {
        if(rights != null) {
        	for(int i=0;i<rights.length;i++) this.rights[i]=rights[i];
        }
        try {
            // getDeclaredField only sees fields declared on clazz itself and throws
            // NoSuchFieldException instead of returning null, so it is the catch that clears
            // CAN_DB_FLAG, also when I_DB_Flag is declared only in a superclass.
            Field fldField = clazz.getDeclaredField("I_DB_Flag");
            if(fldField == null){
                this.rights[CAN_DB_FLAG] = false;
            }
        } catch (Exception e) {
            // no I_DB_Flag column: entities are really deleted
            this.rights[CAN_DB_FLAG] = false;
        }
    }


    /**
     * colName may be empty, which leaves an empty array. The indexer receives the entity together
     * with auditTabName, which is null when no audit settings were given.
     */
    public void doSetIndexer(IIndex indexer, String colID, String... colName){
        // Replaces any earlier indexer settings; a null indexer switches indexing off. The
        // background task reads these fields when it runs, so a change here also reaches tasks
        // already queued but not yet run.
        index_Module = indexer;
        index_ColName_ID = colID;
        index_ColName_IND = colName;
    }
    // The three indexer helpers run only inside the task built by doCacheAndDBLog, one per write
    // mode; each passes the entity with auditTabName and the column names set by doSetIndexer.
    private void doPersistWithIndexer(T entity){
        if(index_Module != null) index_Module.doAddEntity(entity,auditTabName, index_ColName_ID,index_ColName_IND);
    }
    private void doMergeWithIndexer(T entity){
        if(index_Module != null) index_Module.doModEntity(entity,auditTabName,index_ColName_ID,index_ColName_IND);
    }
    private void doRemoveWithIndexer(T entity){
        if(index_Module != null) index_Module.doDelEntity(entity,auditTabName,index_ColName_ID,index_ColName_IND);
    }

    // Self-managed insert on the factory's current session: begin, insert, commit, then queue the
    // audit and index task. Any failure, including a missing CAN_ADD right thrown before the try,
    // goes to doPersist_tryWhenError, which decides whether to try again.
    private void persist (T entity) throws Exception {
        if (!rights[CAN_ADD])
            throw new Exception (clazz.getName()+"-DAO:  ACME-API: Can not add table, verify right, verify right");
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: getCurrentSession");
            sess.getTransaction().begin();
            // Read methods set the default to read-only on this same session; resetting it keeps
            // entities loaded during this transaction writable. Most write methods here do the
            // same before writing.
            sess.setDefaultReadOnly(false);
            sess.persist(entity);
            sess.save(entity);
            // The audit and index task is queued only after this commit returns, so a rolled-back
            // insert never reaches ToolDBAudit or the indexer.
            sess.getTransaction().commit();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: commit");
            // Add cache and log
            doCacheAndDBLog(this, entity,CAN_ADD,null,null);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, clazz.getName()+"-DAO:"+re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: rollback");
            }
            // Rethrowing the caught exception lets the retry wrapper try again; the transaction
            // has been rolled back first, so the next attempt begins a new one.
            throw re;
        }
    }
    // Same steps as persist(T) on a session opened just for this call, used as the third attempt
    // when the current session has failed twice.
    private void persistWithNewSession (T entity) throws Exception {
        if (!rights[CAN_ADD])
            throw new Exception (clazz.getName()+"-DAO:  Can not add to table, verify right");
        Session sess= null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: getCurrentSession");
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(false);
            sess.persist(entity);
            sess.save(entity);
            sess.getTransaction().commit();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: commit");
            // Add cache and log
            doCacheAndDBLog(this, entity,CAN_ADD,null,null);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, clazz.getName()+"-DAO:"+re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: rollback");
            }
            throw re;
        } finally {
            // Closing also happens after a successful commit, so the entity the caller holds is
            // detached from this session when the method returns.
            if (sess != null)
            	sess.close();
        }
    }
    // Runs inside the caller's transaction: nothing is flushed or committed here, yet the audit
    // and index task is queued at once, before the caller knows whether its transaction will
    // commit.
    private void persist (Session sess, T entity) throws Exception {
        if (!rights[CAN_ADD]) throw new Exception (clazz.getName()+"-DAO:  Can not add to table, verify right");
        sess.setDefaultReadOnly(false);
        sess.persist(entity);
        // Add cache and log
        doCacheAndDBLog(this, entity,CAN_ADD,null,null);
    }
    // Like persist(T), but idUser and optValue travel to the audit record so it names the acting
    // user and any extra values.
    private void persist (int idUser,T entity,Object... optValue) throws Exception {
        if (!rights[CAN_ADD]) throw new Exception (clazz.getName()+"-DAO:  Can not add table, verify right");
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: getCurrentSession");
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(false);
            sess.persist(entity);
            sess.save(entity);
            sess.getTransaction().commit();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: commit");
            // Add cache and log
            doCacheAndDBLog(this,entity,CAN_ADD,idUser,optValue);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, clazz.getName()+"-DAO:"+re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: rollback");
            }
            throw re;
        }
    }
    // New-session form used as the third attempt for the idUser variant; the session is closed in
    // finally whether the commit succeeded or not.
    private void persistWithNewSession (int idUser,T entity,Object... optValue) throws Exception {
        if (!rights[CAN_ADD])
            throw new Exception (clazz.getName()+"-DAO:  Can not add table, verify right");
        Session sess=null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: getCurrentSession");
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(false);
            sess.persist(entity);
            sess.save(entity);
            sess.getTransaction().commit();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: commit");

            // Add cache and log
            doCacheAndDBLog(this,entity,CAN_ADD,idUser,optValue);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, clazz.getName()+"-DAO:"+re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: rollback");
            }
            throw re;
        } finally {
            if (sess != null)
            	sess.close();
        }
    }
    // Caller-session insert with a user id and no optional audit values; like persist(Session, T)
    // it queues the task before the caller commits.
    private void persist (Session sess,int idUser,T entity) throws Exception {
        if (!rights[CAN_ADD]) throw new Exception (clazz.getName()+"-DAO:  Can not add table, verify right");
        sess.setDefaultReadOnly(false);
        sess.persist(entity);
        // Add cache and log
        doCacheAndDBLog(this, entity,CAN_ADD,idUser,null);
    }
    // Same as above but forwards optValue to the audit record.
    private void persist (Session sess,int idUser,T entity,Object... optValue) throws Exception {
        if (!rights[CAN_ADD]) throw new Exception (clazz.getName()+"-DAO:  Can not add table, verify right");
        sess.setDefaultReadOnly(false);
        sess.persist(entity);
        // Add cache and log
        doCacheAndDBLog(this, entity,CAN_ADD,idUser,optValue);
    }

    // Worked timing: the first try fails near 0 ms, the second runs after a 500 ms sleep, the
    // third after another 500 ms on a new session; only the third exception reaches the caller,
    // and a missing right fails all three the same way.
    private void doPersist_tryWhenError(T entity) throws Exception {
        try{
        	this.persist(entity);
        } catch(Exception e1){
            try{
                Thread.sleep(time_wait_try_when_error); this.persist(entity);
            } catch(Exception e2){
                try{
                    Thread.sleep(time_wait_try_when_error); this.persistWithNewSession(entity);
                } catch(Exception e3){
                    LOGGER.log(Level.SEVERE, clazz.getName()+"-DAO:  Can not persist entity after 3 tries : "+entity.toString());
                    throw e3;
                }
            }
        }
    }
    // Same three-step retry with idUser and optValue passed unchanged to every attempt.
    private void doPersist_tryWhenError(int idUser, T entity,Object... optValue) throws Exception {
        try{
            this.persist(idUser,entity,optValue);
        } catch(Exception e1){
            try{
                Thread.sleep(time_wait_try_when_error); this.persist(idUser,entity,optValue);
            } catch(Exception e2){
                try{
                    Thread.sleep(time_wait_try_when_error); this.persistWithNewSession(idUser,entity,optValue);
                } catch(Exception e3){
                    LOGGER.log(Level.SEVERE, clazz.getName()+"-DAO:  Can not persist entity after 3 tries : "+entity.toString());
                    throw e3;
                }
            }
        }
    }
    // Public insert with retries; the audit record carries no user id.
    public void doPersist (T entity) throws Exception
    { doPersist_tryWhenError(entity); }

    // No retry and no transaction handling: the caller's session decides when the insert is
    // flushed and committed.
    public void doPersist (Session sess, T entity) throws Exception
    { this.persist(sess,entity); }

    // The bare null is taken as the varargs array itself, so optValue arrives as null rather than
    // as an empty array.
    public void doPersist (int idUser, T entity) throws Exception
    { doPersist_tryWhenError(idUser, entity,null); }

    // Retried insert whose audit record carries idUser and the optional values.
    public void doPersist (int idUser, T entity,Object... optValue) throws Exception
    { doPersist_tryWhenError(idUser, entity,optValue); }

    // Caller-session inserts with a user id; they call persist directly, so a failure goes
    // straight to the caller without retry or rollback.
    public void doPersist (Session sess,int idUser, T entity) throws Exception
    { this.persist(sess,idUser, entity); }

    public void doPersist (Session sess,int idUser, T entity,Object... optValue) throws Exception
    { this.persist(sess,idUser,entity,optValue); }
    
    // With CAN_DB_FLAG on, the row is kept: setDBFlag writes the deleted value into I_DB_Flag and
    // merge(entity) saves it in its own committed transaction and queues a CAN_MOD task, after
    // which this method queues a CAN_DEL task, so one flagged delete produces two audit and index
    // tasks. If setDBFlag returns false nothing is written and the call returns normally.
    private void remove (T entity) throws Exception {
        if (!rights[CAN_DEL])
            throw new Exception (clazz.getName()+"-DAO:  ACME-API: Can not del from table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL);
            if(ok){
                merge(entity);
                doCacheAndDBLog(this, entity,CAN_DEL,null,null);
            }
            return;
        }
        Session sess= null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: getCurrentSession");
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(false);
            // Flushing sends the DELETE before commit, so a constraint violation is raised here
            // inside the try and leads to rollback and rethrow.
            sess.delete(entity);
            sess.flush();
            sess.getTransaction().commit();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: commit");
            
            doCacheAndDBLog(this, entity,CAN_DEL,null,null);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: rollback");
            }
            throw re;
        }
    }
    // Only the real delete uses the newly opened session; the flag path still calls merge(entity),
    // which works on the factory's current session.
    private void removeWithNewSession (T entity) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  ACME-API: Can not del from table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL);
            if(ok){
                merge(entity);
                // Add cache and log
                doCacheAndDBLog(this, entity,CAN_DEL,null,null);
            }
            return;
        }
        Session sess= null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: getCurrentSession");
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(false);
            sess.delete(entity);
            sess.flush();
            sess.getTransaction().commit();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: commit");

            doCacheAndDBLog(this, entity,CAN_DEL,null,null);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: rollback");
            }
            throw re;
        } finally {
            if (sess != null)
            	sess.close();
        }
    }
    // Runs in the caller's transaction: the flag path merges and flushes through merge(sess,
    // entity), the delete path flushes the DELETE here, and neither commits; both queue their
    // tasks before the caller commits.
    private void remove (Session sess, T entity) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  ACME-API: Can not del table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL);
            if(ok){
                merge(sess,entity);
                // Add cache and log
                doCacheAndDBLog(this, entity,CAN_DEL,null,null);
            }
            return;
        }
        sess.setDefaultReadOnly(false);
        sess.delete(entity);
        sess.flush();

        doCacheAndDBLog(this, entity,CAN_DEL,null,null);
    }
    // The flag path calls merge(idUser, entity), the two-argument overload, so optVal reaches only
    // the CAN_DEL audit record and not the CAN_MOD one from the merge.
    private void remove (int idUser,T entity,Object... optVal) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  Can not del table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL);
            if(ok){
                merge(idUser,entity);
                // Add cache and log
                doCacheAndDBLog(this, entity,CAN_DEL,idUser,optVal);
            }
            return;
        }
        Session sess= null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: getCurrentSession");
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(false);
            sess.delete(entity);
            sess.flush();
            sess.getTransaction().commit();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: commit");

            doCacheAndDBLog(this, entity,CAN_DEL,idUser,optVal);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: rollback");
            }
            throw re;
        }
    }
    // Public, so callers can reach it directly without the retry wrapper; its real delete runs in
    // a session opened and closed here.
    public void removeWithNewSession (int idUser,T entity,Object... optVal) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  Can not del table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL);
            if(ok){
                merge(idUser,entity);
                doCacheAndDBLog(this, entity,CAN_DEL,idUser,optVal);
            }
            return;
        }
        Session sess= null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: getCurrentSession");
            sess.getTransaction().begin();
            sess.setDefaultReadOnly(false);
            sess.delete(entity);
            sess.flush();
            sess.getTransaction().commit();
            if (debug_mode)
                LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: commit");

            // Add cache and log
            doCacheAndDBLog(this, entity,CAN_DEL,idUser,optVal);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- remove: rollback");
            }
            throw re;
        } finally {
            if (sess != null)
            	sess.close();
        }
    }
    // Caller-session delete with a user id and no optional audit values; the flag path saves
    // through merge(sess, idUser, entity).
    private void remove (Session sess,int idUser, T entity) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  Can not del table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL);
            if(ok){
                merge(sess,idUser,entity);
                doCacheAndDBLog(this, entity,CAN_DEL,idUser,null);
            }
            return;
        }
        sess.setDefaultReadOnly(false);
        sess.delete(entity);
        sess.flush();
        doCacheAndDBLog(this, entity,CAN_DEL,idUser,null);
    }


  private void remove(Session sess, int idUser, T entity, Object... optVal) throws Exception {
    if (!rights[CAN_DEL]) {
      throw new Exception(clazz.getName() + "-DAO:  Can not del table");
    }
    // Flagging goes through merge(sess, idUser, entity), so it also needs update right CAN_MOD,
    // not only CAN_DEL.
    if (rights[CAN_DB_FLAG]) {// only flag the entity instead of deleting it
      // When setDBFlag cannot set the flag, nothing is merged or logged and the method returns
      // normally.
      if (setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL)) {
        merge(sess, idUser, entity);
        doCacheAndDBLog(this, entity, CAN_DEL, idUser, optVal);
      }
    } else {
      sess.setDefaultReadOnly(false);
      sess.delete(entity);
      sess.flush();// force to save at that moment
      // CAN_DEL marks a removal. Every merge path below uses CAN_MOD.
      doCacheAndDBLog(this, entity, CAN_DEL, idUser, optVal);
    }
  }

  // Every attempt re-checks rights and, on the flag path, sets the same flag value again, so a
  // retry after a failed merge repeats the same update.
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
          removeWithNewSession(entity);
        } catch (Exception e3) {
          LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO:  Can not del entity after 3 tries : " + entity.toString());
          throw e3;
        }
      }
    }
  }

  // Same retry order for the user-aware delete; idUser and optVal are passed unchanged to all
  // three attempts.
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

  // Retried delete, or flagging when CAN_DB_FLAG is on; the audit record carries no user id.
  public void doRemove(T entity) throws Exception {
    doRemove_tryWhenError(entity);
  }

  // No retry: runs once inside the caller's session.
  public void doRemove(Session sess, T entity) throws Exception {
    remove(sess, entity);
  }

  // The cast makes optVal an explicit null array for the varargs parameter.
  public void doRemove(int idUser, T entity) throws Exception {
    doRemove_tryWhenError(idUser, entity, (Object[]) null);
  }

  // Retried user-aware delete with optional audit values.
  public void doRemove(int idUser, T entity, Object... optVal) throws Exception {
    doRemove_tryWhenError(idUser, entity, optVal);
  }

  // Resolves to remove(Session, int, T), not the varargs overload, because fixed-arity methods are
  // chosen before varargs ones.
  public void doRemove(Session sess, int idUser, T entity) throws Exception {
    remove(sess, idUser, entity);
  }

  // Among the Session delete variants, only this one forwards optVal to the audit record.
  public void doRemove(Session sess, int idUser, T entity, Object... optVal) throws Exception {
    remove(sess, idUser, entity, optVal);
  }

  // session.merge copies the entity's state onto the persistent instance and returns that
  // instance, which is dropped here; a detached entity stays detached, so later changes to it are
  // not saved without another merge.
  private void merge(T entity) throws Exception {
    if (!rights[CAN_MOD]) {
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
      doCacheAndDBLog(this, entity, CAN_MOD, null, (Object[]) null);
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

  // Reads the stored row again through reqEntityByRef(ref, true), which has its own transaction
  // and retries, before opening the write transaction; the diff is computed on that fresh copy,
  // while the caller's entity is what gets merged.
  private Map<String, Object[]> mergeAndGetDiff(T entity) throws Exception {
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    // reqEntityByRef returns null for a missing row or one flagged deleted, and the next line then
    // dereferences tmp, so such an entity makes the call throw NullPointerException.
    T tmp = reqEntityByRef(entity.reqRef(), true);
    // The caller's values go over the stored row, so the diff reads [old, new].
    Map<String, Object[]> rs = tmp.reqSetAttrFromEntity(entity);
    // No difference means no write, no audit and no index task, and the caller receives null
    // rather than an empty map.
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
      doCacheAndDBLog(this, entity, CAN_MOD, null, (Object[]) null);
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

  // Third-attempt form of merge(T): same steps on a session opened for this call and closed in
  // finally.
  private void mergeWithNewSession(T entity) throws Exception {
    if (!rights[CAN_MOD]) {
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
      doCacheAndDBLog(this, entity, CAN_MOD, null, (Object[]) null);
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

  // Flushes so the UPDATE is sent inside the caller's transaction and errors surface here; commit
  // is left to the caller, yet the CAN_MOD task is queued now.
  private void merge(Session sess, T entity) throws Exception {
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    sess.setDefaultReadOnly(false);
    sess.merge(entity);
    sess.flush();
    doCacheAndDBLog(this, entity, CAN_MOD, null, (Object[]) null);
  }

  // The new values are applied to the entity before any session work, so the caller's object keeps
  // them even when the write fails; a null or empty diff skips the write and the task.
  private void merge(T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[CAN_MOD]) {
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
      doCacheAndDBLog(this, entity, CAN_MOD, null, (Object[]) null);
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

  // New-session form of the map update, used as the third attempt; the map is applied to the
  // entity before the session opens.
  private void mergeWithNewSession(T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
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
      doCacheAndDBLog(this, entity, CAN_MOD, null, (Object[]) null);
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
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    // Errors inside this try, including flush failures, are printed and thrown on, so the caller
    // can roll back.
    try {
      Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
      if (rs == null || rs.size() == 0)
        return;
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.flush();
      doCacheAndDBLog(this, entity, CAN_MOD, null, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Copies values from newEntity except the columns in colExcept, then writes only if anything
   * changed. Like the map variant above, it prints errors and throws them on.
   */
  private void merge(Session sess, T entity, T newEntity, String... colExcept) throws Exception {
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    try {
      Map<String, Object[]> rs = entity.reqSetAttrFromEntity(newEntity, colExcept);// update with new values
      if (rs == null || rs.size() == 0)
        return;
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.flush();
      doCacheAndDBLog(this, entity, CAN_MOD, null, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  // Full-state merge with the acting user in the audit record; remove(int, T, ...) uses this
  // overload to save a flagged entity.
  private void merge(int idUser, T entity) throws Exception {
    if (!rights[CAN_MOD]) {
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
      doCacheAndDBLog(this, entity, CAN_MOD, idUser, (Object[]) null);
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

  // Caller-session merge with a user id; the Session-based flagged deletes call this overload.
  private void merge(Session sess, int idUser, T entity) throws Exception {
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    sess.setDefaultReadOnly(false);
    sess.merge(entity);
    sess.flush();
    doCacheAndDBLog(this, entity, CAN_MOD, idUser, (Object[]) null);
  }

  // Map update with a user id but no optional values; the retry wrappers with a map call the
  // four-argument overload below instead.
  private void merge(int idUser, T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[CAN_MOD]) {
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
      doCacheAndDBLog(this, entity, CAN_MOD, idUser, (Object[]) null);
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

  // Caller-session map update with a user id: errors are logged and rethrown without rollback,
  // leaving the transaction to the caller.
  private void merge(Session sess, int idUser, T entity, Map<String, Object> newValues) throws Exception {
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return;
    try {
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.flush();
      doCacheAndDBLog(this, entity, CAN_MOD, idUser, (Object[]) null);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      throw re;
    }
  }

  // returns the changed attributes, or null when nothing changed
  private Map<String, Object[]> merge(int idUser, T entity, Map<String, Object> newValues, Object... optVal)
      throws Exception {
    // Called by both the map retry wrapper and reqMerge; optVal reaches the audit record only when
    // the write commits.
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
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
      doCacheAndDBLog(this, entity, CAN_MOD, idUser, optVal);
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
    // Third-attempt form of the method above, on a session opened and closed here; it returns the
    // same kind of diff map.
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Session sess = null;
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return null;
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
      doCacheAndDBLog(this, entity, CAN_MOD, idUser, optVal);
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

  // Declared with Integer idUser, so a null idUser reaches ToolDBAudit as null; a call with an int
  // and no optional values binds to the int overload above, since varargs methods are considered
  // last.
  private void merge(Session sess, Integer idUser, T entity, Map<String, Object> newValues, Object... optVal)
      throws Exception {
    if (!rights[CAN_MOD]) {
      throw new Exception(clazz.getName() + "-DAO: Can not update table");
    }
    Map<String, Object[]> rs = entity.reqSetAttrFromMap(newValues);// update with new values
    if (rs == null || rs.size() == 0)
      return;
    try {
      sess.setDefaultReadOnly(false);
      sess.merge(entity);
      sess.flush();
      doCacheAndDBLog(this, entity, CAN_MOD, idUser, optVal);
    } catch (Exception re) {
      re.printStackTrace();
      LOGGER.log(Level.SEVERE, re.getMessage());
      throw re;
    }
  }

  // Full-state merge with user id and optional values; doMerge(int, T) and doMerge(int, T,
  // Object...) both land here through doMerge_tryWhenError.
  private void merge(int idUser, T entity, Object... optVal) throws Exception {
    if (!rights[CAN_MOD]) {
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
      doCacheAndDBLog(this, entity, CAN_MOD, idUser, optVal);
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



    // Third attempt for the method above, on a newly opened session that is closed in finally.
    private void mergeWithNewSession(int idUser, T entity, Object... optVal) throws Exception {

        if (!rights[CAN_MOD]) {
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
            doCacheAndDBLog(this, entity, CAN_MOD, idUser, optVal);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, re.getMessage());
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

    // Same three-try pattern written as sequential blocks: each block returns on success, the
    // first two swallow their exception, and only the third is logged and thrown.
    private void doMerge_tryWhenError(T entity) throws Exception {
        try {
            merge(entity);
            return;
        } catch (Exception e) {
        }
        try {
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

    // Map update retried the same way; its third try uses mergeWithNewSession(entity, newValues).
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

    // Used by doMerge(int, T, Map) and its varargs form; the diff map the worker returns is
    // discarded here.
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

    // All three tries call mergeAndGetDiff, so each re-reads the stored row and writes on the
    // factory's current session; a null result from any try is returned at once as nothing
    // changed.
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

    // Like doMerge_tryWhenError with a map, but returns the diff of the first successful try, or
    // null when nothing changed.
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

    // Retries the full-state merge that carries idUser and optVal; the third try uses a newly
    // opened session.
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

    // Retried full-state merge without a user id.
    public void doMerge(T entity) throws Exception {
        doMerge_tryWhenError(entity);
    }

    // Caller-session merge; no retry, and the caller commits.
    public void doMerge(Session sess, T entity) throws Exception {
        merge(sess, entity);
    }

    // Retried map update; a map that changes nothing returns without writing.
    public void doMerge(T entity, Map<String, Object> newValues) throws Exception {
        doMerge_tryWhenError(entity, newValues);
    }

    // Caller-session map update through merge(sess, entity, newValues).
    public void doMerge(Session sess, T entity, Map<String, Object> newValues) throws Exception {
        merge(sess, entity, newValues);
    }

    // attrFilter lists the attributes that are not copied from entityNew.
    public void doMerge(Session sess, T entity, T entityNew, String... attrFilter) throws Exception {
        merge(sess, entity, entityNew, attrFilter);
    }

    // Retried merge with a user id; the explicit null array reaches the audit as optVal.
    public void doMerge(int idUser, T entity) throws Exception {
        doMerge_tryWhenError(idUser, entity, (Object[]) null);
    }

    public void doMerge(int idUser, T entity, Object... optVal) throws Exception {
        doMerge_tryWhenError(idUser, entity, optVal);
    }

    // Caller-session merge carrying the user id.
    public void doMerge(Session sess, int idUser, T entity) throws Exception {
        merge(sess, idUser, entity);
    }

    public void doMerge(int idUser, T entity, Map<String, Object> newValues) throws Exception {
        doMerge_tryWhenError(idUser, entity, newValues, (Object[]) null);
    }

    // Caller-session map update with a user id; no optional values reach the audit.
    public void doMerge(Session sess, int idUser, T entity, Map<String, Object> newValues) throws Exception {
        merge(sess, idUser, entity, newValues);
    }

    // Retried map update with a user id and optional audit values.
    public void doMerge(int idUser, T entity, Map<String, Object> newValues, Object... optVal) throws Exception {
        doMerge_tryWhenError(idUser, entity, newValues, optVal);
    }

    public void doMerge(Session sess, Integer idUser, T entity, Map<String, Object> newValues, Object... optVal) throws Exception {
        merge(sess, idUser, entity, newValues, optVal);
    }

    // Returns the changed attributes after merging, or null when the stored row already matched
    // and nothing was written.
    public Map<String, Object[]> reqMerge(T entity) throws Exception {
        return reqMerge_tryWhenError(entity);
    }

    // Returns the attributes the map changed, or null when none did.
    public Map<String, Object[]> reqMerge(int idUser, T entity, Map<String, Object> newValues, Object... optVal) throws Exception {
        return reqMerge_tryWhenError(idUser, entity, newValues, optVal);
    }

    // The task keeps a reference to the caller's entity, not a copy, so its fields are read
    // whenever ThreadManager runs the task.
    private void doCacheAndDBLog(final EntityDAO entityHome, final T entity, final int mode, final Integer idUser, final Object... logValOpt) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Audit first, then index; callDBLogTool catches its own exceptions, so an audit
                // failure does not stop the index update.
                callDBLogTool(mode, idUser, (T) entity, logValOpt);
                if (entityHome != null) {
                    switch (mode) {
                        case CAN_ADD:
                            entityHome.doPersistWithIndexer(entity);
                            break;
                        case CAN_MOD:
                            entityHome.doMergeWithIndexer(entity);
                            break;
                        case CAN_DEL:
                            entityHome.doRemoveWithIndexer(entity);
                            break;
                    }
                }
            }
        };
        // Nothing here waits for the task; whether the write call returns before the audit and
        // index work finish depends on ThreadManager.doExecute.
        ThreadManager.doExecute(t);
    }

    // One task for the whole collection; it iterates the caller's collection when it runs, so the
    // collection should stay unchanged until then, and an exception from the indexer ends the loop
    // for the remaining entities.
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
                            case CAN_ADD:
                                entityHome.doPersistWithIndexer(entity);
                                break;
                            case CAN_MOD:
                                entityHome.doMergeWithIndexer(entity);
                                break;
                            case CAN_DEL:
                                entityHome.doRemoveWithIndexer(entity);
                                break;
                        }
                    }
                }

            }
        };
        ThreadManager.doExecute(t);
    }

    // Renamed entries are gathered in a separate map and copied back after the loop, because
    // putting keys into changed while iterating its entry set would modify it mid-iteration; when
    // two keys map to the same JSON name only one value survives.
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
        // Any mode other than CAN_ADD, CAN_MOD or CAN_DEL leaves right false, so nothing is
        // audited.
        boolean right = false;
        switch (mode) {
            case CAN_ADD:
                right = auditSV[0];
                break;
            case CAN_MOD:
                right = auditSV[1];
                break;
            case CAN_DEL:
                right = auditSV[2];
                break;
        }
        if (right) {
            try {

                // Worked example: I_ID 42 gives idLine 42; a null I_ID falls back to reqRef, and a
                // reference that is not an Integer, such as a String, leaves idLine at -1.
                Object line = entity.req("I_ID");
                Integer idLine = -1;
                if (line == null) {
                    line = entity.reqRef();
                }
                if (line != null && line instanceof Integer) {
                    idLine = (Integer) line;
                }
                // auditTabID is set whenever this line runs, because the switches can only be on
                // when an audit constructor stored it together with them.
                ToolDBAudit.doLog(idUser, this.auditTabID, idLine, mode, entity, logVal);
            } catch (Exception e) {
                // The exception is swallowed and only the class name is printed, so an audit
                // failure never reaches the caller of the write.
                System.err.println("--------Exception in callDBLogTool() : " + clazz.getSimpleName());
            }
        }
    }

    /**
     * A null entity is never valid. When CAN_DB_FLAG is off, every non-null entity passes. When it
     * is on, only a null or zero I_DB_Flag passes. A flag value that is not an Integer throws
     * ClassCastException.
     */
    private boolean hasDBFlagValide(T entity) {
        if (entity != null) {
            if (rights[CAN_DB_FLAG]) {
                Object o = entity.req("I_DB_Flag");
                if (o != null && (Integer) o != EntityAbstract.DB_FLAG_VAL_NORMAL) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    // Filters in place through the iterator, so the list must support Iterator.remove; nothing is
    // removed when CAN_DB_FLAG is off.
    private void checkDBFlag(List<T> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (rights[CAN_DB_FLAG]) {
            Iterator<T> it = list.iterator();
            while (it.hasNext()) {
                T entity = it.next();
                if (!hasDBFlagValide(entity)) {
                    it.remove();
                }
            }
        }
    }

    // Reads with a read-only default, commits, and only then applies the flag check, so a missing
    // row and a row flagged deleted both give null.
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

    // No transaction handling: the get runs in the caller's session, and the catch only rethrows.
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

    // Runs the get in a session closed before returning, so the entity comes back detached and
    // lazy associations not loaded before the close cannot be loaded afterwards.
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

    // Worked example: (I_Type, 2, I_Status, 1) builds eq(I_Type, 2) AND eq(I_Status, 1) and
    // returns the first row that survives the flag check; no pairs returns null, an odd count
    // throws, and a non-String name throws ClassCastException.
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
            String colName = (String) valAttr[ind];
            Serializable val = valAttr[ind + 1];
            listCri[i] = Restrictions.eq(colName, val);
        }
        Criterion cri = Restrictions.and(listCri);
        List<T> list = list(cri);
        if (list != null && list.size() > 0) {
            // Flagged rows are dropped before picking the first, so an earlier flagged match does
            // not hide a later valid one; without an Order the first row is whatever the database
            // returns first.
            checkDBFlag(list);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
        return null;
    }

    // Caller-session form: one query through list(sess, cri), no retry.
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

    // Third-attempt form: the query runs in a newly opened session closed before returning.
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

    // With forcedDB false it delegates to findByRef(sess, ref), which runs the same session.get
    // and flag check as the code below.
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

    // Both branches end in session.get on the factory's current session followed by the flag
    // check.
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

    // Third-attempt form for lookups by reference, on a newly opened session closed in finally.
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

    // Single-column lookup without retries on the current session; flagged rows are skipped before
    // the first is returned.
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

    // Passes forcedDB to list(boolean, SimpleExpression...), which sends it on to list_ with no
    // page size.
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

    // A null result is a normal return and is not retried; only exceptions lead to the sleep and
    // next attempt.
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

    // Serves reqEntityByValues and the reqEntityByValue forms without a Session; the third try
    // runs findByValuesWithNewSession.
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



    /**
     * 
     * @param ref int, la référence du modèle
     * @return le modèle
     * @throws Exception 
     */
    public T reqEntityByID(Integer ref) throws Exception {
        // Integer ids go through the same retried reference lookup as reqEntityByRef; null means
        // the row is absent or flagged as deleted.
        return reqEntityByRef_tryWhenError(ref, false);
    }

                                                                    /**
     * Effectue la requête
     * @param ref la valeur de la référence
     * @param forcedDB forcer la requette vers base de donnée.
     *
     * @return T entity
     */
    public T reqEntityByID(Integer ref, boolean forcedDB) throws Exception {

        return reqEntityByRef_tryWhenError(ref, forcedDB);

    }

                                                                    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @param ref la valeur de la référence
     * @return T entity
     */
    public T reqEntityByID(final Session sess, Integer ref) throws Exception {

        // No retry; the caller's session runs the get.
        return findByRef(sess, ref, false);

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

        return findByRef(sess, ref, forcedDB);
    }


    public T reqEntityByRef(Serializable ref) throws Exception {
        return reqEntityByRef_tryWhenError(ref, false);
    }

    /**
     * Effectue la requête
     * @param ref la valeur de la référence
     * @param forcedDB forcer la requette vers base de donnée.
     *
     * @return T entity
     */
    public T reqEntityByRef(Serializable ref, boolean forcedDB) throws Exception {

        return reqEntityByRef_tryWhenError(ref, forcedDB);

    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @param ref la valeur de la référence
     * @return T entity
     */
    public T reqEntityByRef(final Session sess, Serializable ref) throws Exception {

        return findByRef(sess, ref, false);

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

        return findByRef(sess, ref, forcedDB);
    }

    /**
     *
     * @param colAndVal value colomn value
     * @return entity
     */
    public T reqEntityByValues(Serializable... colAndVal) throws Exception {
        // colAndVal alternates column name and value, under the same rules for empty and odd input
        // as findByValues.
        return reqEntityByValues_tryWhenError(colAndVal);
    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @return entity
     */
    public T reqEntityByValues(final Session sess, Serializable... colAndVal) throws Exception {

        // Runs once in the caller's session; an empty list of pairs gives null.
        return findByValues(sess, colAndVal);

    }

    /**
     *
     * @param colName nom de la colonne
     * @param value valeur de la colonne
     * @return entity
     */
    public T reqEntityByValue(String colName, Serializable value) throws Exception {

        // One column and value packed as a two-element pair list for the retried lookup.
        return reqEntityByValues_tryWhenError(colName, value);
    }

    /**
     * Effectue la requête
     * @param colName nom de la colonne
     * @param value valeur de la colonne
     * @return entity
     */
    public T reqEntityByValue(String colName, Serializable value, boolean forcedDB) throws Exception {

        return reqEntityByValues_tryWhenError(colName, value);

    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @return entity
     */
    public T reqEntityByValue(final Session sess, String colName, Serializable value) throws Exception {

        // Caller-session lookup by a single column; no retry.
        return findByValues(sess, colName, value);

    }

    /**
     * Effectue la requête
     * @param sess , session hibernate
     * @return entity
     */
    public T reqEntityByValue(final Session sess, String colName, Serializable value, boolean forcedDB) throws Exception {

        return findByValues(sess, colName, value);
    }

    /**
     * 
     * @param forcedDB Si true on effectue la requette dans la base de donnée
     */
    private List<T> list(boolean forcedDB, SimpleExpression... restrictions) throws Exception {
        // SimpleExpression arrays are Criterion arrays by array covariance, so the call reaches
        // list_ with no page size.
        return list_(forcedDB, 0, restrictions);
    }

    /**
     * 
     * @param forcedDB Si true on effectue la requette dans la base de donnée
     * @param nbRecordPerTime Si > 0: On limiter le nombre d'objets par fois pour les requetes qui retourne trop d'objets
     */
    private List<T> list_(boolean forcedDB, int nbRecordPerTime, Criterion... restrictions) throws Exception {
        // With forcedDB false the plain list(Criterion...) runs one query on the current session
        // and nbRecordPerTime is not consulted.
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
                    // The total comes from a separate count with the same restrictions, so rows
                    // added between the count and the page reads are not fetched.
                    int count = reqCount(restrictions).intValue();
                    list = new ArrayList<T>();
                    // Worked example: count 2500 and nbRecordPerTime 1000 read pages starting at
                    // 0, 1000 and 2000, the last holding 500 rows.
                    for (int begin = 0; begin < count; begin = begin + nbRecordPerTime) {
                        // Pages carry no Order, so which rows land in which page depends on the
                        // database's ordering.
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
        // With forcedDB false, the restrictions and orders go to list(List, List) in one query on
        // the current session.
        if (forcedDB == false) {
            return this.list(Arrays.asList(restrictions), orders);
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
        // With forcedDB false it delegates to the unordered new-session list; otherwise it builds
        // the same query itself, so both paths read from a newly opened session closed before
        // returning.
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
        // Delegates only when forcedDB is false and there are no orders; any orders take the local
        // path so they are applied.
        if (forcedDB == false && orders == null) {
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

    
    // Results are returned as Criteria.list gives them: unlike the single-entity finders, nothing
    // here drops rows whose I_DB_Flag marks them deleted.
    private List<T> list(Criterion... restrictions) throws Exception {
        Session sess = null;
        try {

            sess = this.emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): getCurrentSession");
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

    // New-session form of list(Criterion...), used as the last retry; the session is closed in
    // finally, so lazy associations of the returned entities cannot be loaded later.
    private List<T> listWithNewSession(Criterion... restrictions) throws Exception {
        Session sess = null;
        try {

            sess = this.emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + this.clazz.getName() + ":: list(Criterion..o): getCurrentSession");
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
    
    // Unlike the other Session helpers it does not change the session's default read-only setting.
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

    // Same as above with orders added in list order, so the first Order is the primary sort.
    private List<T> list(Session sess, List<Order> orders, Criterion... restrictions) throws Exception {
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
        // The third try goes to listWithNewSession(forcedDB, restrictions), which takes no page
        // size and reads all matching rows in one query.
        List<T> liste = null;

        try {

            liste = this.list_(forcedDB, nbRecordPertime, restrictions);

        } catch (Exception e1) {
            try {
                Thread.sleep(time_wait_try_when_error);
                liste = this.list_(forcedDB, nbRecordPertime, restrictions);

            } catch (Exception e2) {
                try {
                    Thread.sleep(time_wait_try_when_error);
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
        // Ordered form of the retry helper; the third try uses listWithNewSession with the same
        // orders.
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
        // Retried Criteria list; forcedDB is passed through to list_.
        return reqList_tryWhenError(forcedDB, 0, restrictions);
    }

    
    /**
     *
     * @param forcedDB Si true on force la requette vers la base de donnée
     * 
     * @return List
     */
    public List<T> reqList(boolean forcedDB, List<Order> orders, Criterion... restrictions) throws Exception {
        // Ordered retried list; forcedDB is passed through with no page size.
        return reqList_tryWhenError(forcedDB, 0, orders, restrictions);
    }

    
    /**
     *
     * @return List
     */
    public List<T> reqList(Criterion... restrictions) throws Exception {
        // Defaults forcedDB to false.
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
        // nbRecordPerReq is passed as the page size with forcedDB false.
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
        // Runs once in the caller's session, with no retry.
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
        // Keys come from reqRef cast to Integer: a non-Integer reference throws
        // ClassCastException, a null one throws NullPointerException because Hashtable refuses
        // null keys, and two entities with the same reference keep only the later one.
        List<T> list = this.reqList_tryWhenError(false, 0, restrictions);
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
        // Resolves to the paged retry helper, so with begin 40 and nbRow 20 only the 20 rows
        // starting at zero-based position 40 go into the map.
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
        // One try on the current session, without the retries reqList(String, ...) has.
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
        // Paged native query, one try; params alternate name and value.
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
        // Worked example: 2000 values give chunks of 900, 900 and 200, each a separate retried
        // query; results are appended in chunk order, empty values return an empty list without
        // querying, and a value that appears in two chunks can bring the same row twice.
        List<T> details = new ArrayList<T>();
        int total = values.size();
        int limite = 900;
        int begin = 0, nb;
        List sqlIn = new ArrayList();
        Object[] listV = values.toArray();
        List<T> l;

        // begin advances by the chunk size each pass, so the loop ends exactly at total.
        while (begin < total) {
            nb = Math.min(total - begin, limite);
            sqlIn.clear();

            for (int i = begin; i < (begin + nb); i++) {
                sqlIn.add(listV[i]);
            }

            Criterion crit0 = Restrictions.in(attrName, sqlIn);
            // The IN criterion takes slot 0 and the caller's restrictions follow; Criteria joins
            // them all with AND.
            Criterion[] newCri = new Criterion[1 + (restrictions != null ? restrictions.length : 0)];
            newCri[0] = crit0;
            if (restrictions != null && restrictions.length > 0) {
                System.arraycopy(restrictions, 0, newCri, 1, restrictions.length);
            }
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
        // Orders apply inside each chunk's query only, so the combined list is sorted per chunk,
        // not as a whole.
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
        // All chunks run in the caller's session without retry.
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
            l = this.reqList(sess, newCri);
            if (l != null) {
                details.addAll(l);
            }

            begin += nb;
        }

        return details;
    }


   
   // Same chunking in the caller's session with orders; as above, sorting holds within each chunk.
   public List<T> reqList_In(Session sess, String attrName, Collection values, List<Order> orders, Criterion... restrictions) throws Exception{
      List<T> details = new ArrayList<T>();
      int total = values.size();
      List sqlIn = new ArrayList();
      
      Object[] listV = values.toArray();
      int nb;
      for ( int begin = 0; begin < total; begin += nb) {
         nb = Math.min(total - begin, 900);
         sqlIn.clear();
         for ( int i=begin; i<begin+nb; i++) {
            sqlIn.add(listV[i]);
         }
         Criterion crit0 = Restrictions.in(attrName, sqlIn);
         
         Criterion[] newCri = new Criterion[1 + (restrictions==null ? 0: restrictions.length)]; 
         newCri[0] = crit0;
         if ( restrictions !=null && restrictions.length >0) {
            System.arraycopy(restrictions, 0, newCri, 1, restrictions.length);
         }

         List<T> l = reqList(sess, orders, newCri);
         if ( l !=null) {
            details.addAll(l);	
         }		
      }	
      return details;
   }
   
   /**
    * Uses its own session from reqSessionNew and closes it on both paths. An exception is logged
    * and thrown on, so no partial list is returned. Null or empty valuesIn returns an empty list
    * without querying.
    */
   public List<T> reqList_In_SQL(String sqlWithIn, Collection valuesIn, Object ...whereConds) throws Exception{
      List<T> result = new ArrayList<T>();
      Session sess = null;
      try {
         sess = this.reqSessionNew();
         if ( valuesIn!=null && valuesIn.size()>0){         
            int i=0;
            int count=0;
            Iterator it = valuesIn.iterator();
            // Each pass of the do loop builds one chunk from the shared iterator; the loop ends
            // when i reaches the collection size.
            do {
               List<Object> lstIn = new ArrayList<Object>();
               while (i<valuesIn.size()){
                  lstIn.add(it.next());
                  count++;
                  i++;
                  // count is raised before this test, so a chunk closes after its 901st value;
                  // 2000 values give chunks of 901, 901 and 198.
                  if ( count>900){
                     count = 0;
                     break;
                  }
               }
               List<T> l = this.reqList_In_Part(sess, sqlWithIn, lstIn, whereConds);
               result.addAll(l);
            }while ( i<valuesIn.size());            
         }         
         this.doSessionClose(sess);
      }catch(Exception e) {
         LOGGER.log(Level.SEVERE, e.getMessage());
         if (sess != null) {
            this.doSessionClose(sess);
         }
         throw e;
      }
      
      return result;
   }
   
   /**
    * @param sess - use exiting session
    * @param sqlWithIn  - sql format : select * from xxx where id in (%S) amd <whereCons>
    * @param valuesIn - ho dang mang [1, 2, 4,...]
    * @param whereConds - dang [name, value, name, value    ,...]
    * @return
    * @throws Exception
    */
   public List<T> reqList_In_SQL(Session sess, String sqlWithIn, Collection valuesIn, Object ...whereConds) throws Exception{
      // Same chunking in the caller's session, whose transaction is left alone; the catch only
      // rethrows.
      List<T> result = new ArrayList<T>();
      try {
         if ( valuesIn!=null && valuesIn.size()>0){
            int i=0;
            int count=0;
            Iterator it = valuesIn.iterator();
            do {
               List<Object> lstIn = new ArrayList<Object>();
               while (i<valuesIn.size()){
                  lstIn.add(it.next());
                  count++;
                  i++;
                  if ( count>900){
                     count = 0;
                     break;
                  }
               }
               List<T> l = this.reqList_In_Part(sess, sqlWithIn, lstIn, whereConds);
               result.addAll(l);
            }while ( i<valuesIn.size());
         }         
      }catch(Exception e) {
         throw e;
      }
      return result;
   }
   
   // Worked example: whereConds (st, 1) and lstIn [5, 7] give params [st, 1, INV0, 5, INV1, 7],
   // and the placeholder in sqlWithIn becomes :INV0,:INV1.
   private List<T> reqList_In_Part(Session sess, String sqlWithIn, List<Object> lstIn, Object ...whereConds) throws Exception{
      int nbWhere = whereConds==null ? 0 : whereConds.length;
      Object[] params = new Object[nbWhere + 2*lstIn.size()];
      if ( nbWhere>0){
         System.arraycopy(whereConds, 0, params, 0, nbWhere);
      }
      StringBuilder strLstIn = new StringBuilder();
      int p = nbWhere;
      for ( int j=0; j<lstIn.size(); j++){
         String name = "INV" + j;
         strLstIn.append(j==0 ? ":" : ",:").append(name);
         params[p++] = name;
         params[p++] = lstIn.get(j);
      }
      // The whole SQL text is a format string, so any other percent sign in it, as in a LIKE
      // pattern, must be written as %% or String.format throws or changes it.
      String sql = String.format(sqlWithIn, strLstIn.toString());
      return this.reqList(sess, sql, params);
   }
   
   @Deprecated
   private List<T> list(String sql, Object...params) throws Exception{
      return list_(sql, params);
   }
   
   // Native SQL read on the current session: begin, query, commit; the inner call sets the
   // read-only default on the session.
   private List<T> list_(String sql, Object...params) throws Exception{
      Session   sess = null;
      try {
         sess =   emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): getCurrentSession");
         sess.getTransaction().begin();
         List<T> list= list(sess, sql, params);
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): commit");      
         return list;
      }
      catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess !=null && sess.getTransaction() !=null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): rollback");
         }
         throw re;
      }	
   }
   
   private List<T> list(int rowBegin, int nbRow, String sql, Object...params) throws Exception{
      Session   sess = null;
      try {
         sess =   emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): getCurrentSession");
         sess.getTransaction().begin();
         List<T> list= list(sess, rowBegin, nbRow, sql, params);
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): commit");      
         return list;
      }
      catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess !=null && sess.getTransaction() !=null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): rollback");
         }
         throw re;
      }	
   }
   
   // Third-attempt form of the paged native query, on a newly opened session closed in finally.
   private List<T> listWithNewSession(int rowBegin, int nbRow, String sql, Object...params) throws Exception{
      Session   sess = null;
      try {
         sess =   emSessFactory.reqSessionByOpen();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): getCurrentSession");
         sess.getTransaction().begin();
         List<T> list= list(sess, rowBegin, nbRow, sql, params);
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): commit");      
         return list;
      }
      catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess !=null && sess.getTransaction() !=null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(sql, params): rollback");
         }
         throw re;
      } finally{
         if ( sess != null){
            sess.close();
         }
      }
   }
   
   // addEntity maps each result row to clazz, so the selected columns must match the entity's
   // mapping. Worked example: params (code, A1, type, 3) bind :code to A1 and :type to 3; an odd
   // count throws before running.
   private List<T> list(Session sess, String sql, Object...params) throws Exception{
      sess.setDefaultReadOnly(true);
      // The session's default is set to read-only and left that way; entities loaded through it
      // afterwards are read-only until something resets it, as the write methods here do.
      SQLQuery  query= sess.createSQLQuery(sql).addEntity(clazz);
      if ( params!=null && params.length>0){
         if ( params.length%2 !=0){
            throw new Exception("Ex in Params.length") ;
         }
         for ( int i=0; i<params.length; i+=2){
            String colName = (String)params[i];
            Object val = params[i+1];
            query= (SQLQuery)query.setParameter(colName, val);
         }
      }
      
      List<T>   list= query.list();
      return list;
   }
   
   // Worked example: rowBegin 40 and nbRow 20 return at most 20 rows starting at the 41st result;
   // without ORDER BY in the SQL the database decides which rows those are.
   private List<T> list(Session sess, int rowBegin, int nbRow, String sql, Object...params) throws Exception{
      sess.setDefaultReadOnly(true);
      SQLQuery  query= sess.createSQLQuery(sql).addEntity(clazz);
      if ( params!=null && params.length>0){
         if ( params.length%2 !=0){
            throw new Exception("Ex in Params.length") ;
         }
         for ( int i=0; i<params.length; i+=2){
            String colName = (String)params[i];
            Object val = params[i+1];
            query= (SQLQuery)query.setParameter(colName, val);
         }
      }
      query.setFirstResult(rowBegin);
      query.setMaxResults(nbRow);
      List<T>   list= query.list();
      return list;
   }
   
   // Current-session list with restriction and order lists; the inner call sets the read-only
   // default, and the method has no retry.
   private List<T> list(List<Criterion> restrictions, List<Order>orders) throws Exception{
      Session  sess = null;
      try {
         sess = emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(restrictions, orders): getCurrentSession");
         sess.getTransaction().begin();
         List<T> list = list(sess, restrictions, orders);      
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(restrictions, orders): commit");      
         return list;
      }
      catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess !=null && sess.getTransaction() !=null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(restrictions, orders): rollback");
         }		
         throw re;
      }
   }
   
   // Orders are added in list order, so the first entry is the primary sort; null lists add
   // nothing.
   private List<T> list(Session sess, List<Criterion> restrictions, List<Order>orders) throws Exception{
      sess.setDefaultReadOnly(true);
      Criteria cre = sess.createCriteria(clazz);
      if ( restrictions !=null){
         for ( Criterion rest: restrictions){
            cre.add(rest);
         }
      }
      if ( orders !=null){
         for ( Order order: orders){
            cre.addOrder(order);
         }
      }
      List<T>   list = cre.list();
      return list;		
   }
   
   // Single-Order list on the current session; a null order sorts nothing.
   private List<T> list(Order order, Criterion...restrictions) throws Exception{
      Session   sess = null;
      try {
         sess =   emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(order, restricts): getCurrentSession");
         sess.getTransaction().begin();
         List<T>   list = list(sess, order, restrictions);
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(order, restricts): commit");
         return list;
      }catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess != null && sess.getTransaction() != null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(order, restricts): rollback");
         }
         throw re;
      }
   }
   
   // Third attempt for the single-Order list, on a newly opened session.
   private List<T> listWithNewSession(Order order, Criterion...restrictions) throws Exception{
      Session   sess = null;
      try{
         sess = emSessFactory.reqSessionByOpen();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName() + ":: list(order, restricts): getCurrentSession");
         sess.getTransaction().begin();
         List<T>   list = list(sess, order, restrictions);
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(order, restricts): commit");
         return list;
      } catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess != null && sess.getTransaction() != null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(order, restricts): rollback");
         }
         throw re;
      } finally{
         if ( sess != null){
            sess.close();
         }
      }
   }
   
   private List<T> list(Session sess, Order order, Criterion...restrictions) throws Exception{
      sess.setDefaultReadOnly(true);
      Criteria cre = sess.createCriteria(clazz);
      if ( restrictions !=null){
         for ( Criterion rest: restrictions){
            cre.add(rest);
         }
      }
      if ( order !=null){
         cre.addOrder(order);
      }
      List<T>   list = cre.list();
      return list;						
   }
   
   // Retry helper for paged native SQL; the third attempt uses listWithNewSession.
   private List<T> reqList_tryWhenError(int rowBegin, int nbRow, String sql, Object...params) throws Exception {
      List<T> list =null;
      try{
         list = list(rowBegin, nbRow, sql, params);
         return list;
      } catch (Exception e1){         
         try{
            Thread.sleep(time_wait_try_when_error);
            list = list(rowBegin, nbRow, sql, params);
            return list;
         } catch( Exception e2){
            try{
               Thread.sleep(time_wait_try_when_error);
               list = listWithNewSession(rowBegin, nbRow, sql, params);
               return list;
            } catch (Exception e3){
               LOGGER.log(Level.SEVERE, clazz.getName() +"-DAO:  "  +  "Can not reqList entity after 3 tries "  );
               throw e3;
            }                  
         }
      }
   }
   
   private List<T> reqList_tryWhenError(Order order, Criterion...restrictions) throws Exception {
      List<T> list = null;
      try{
         list = list(order, restrictions);
         return list;
      } catch (Exception e1){
         try{
            Thread.sleep(time_wait_try_when_error);
            list = list(order, restrictions);
            return list;
         } catch (Exception e2){
            try{
               Thread.sleep(time_wait_try_when_error);
               list = listWithNewSession(order, restrictions);
               return list;
            } catch (Exception e3){
               LOGGER.log(Level.SEVERE, clazz.getName() +"-DAO:  "  +  "Can not reqList entity after 3 tries "  );
               throw e3;
            }               
         }
      }
   }
   
   // Retried paged native query.
   public List<T> reqList(int rowBegin, int nbRow, String sql, Object...params) throws Exception {
      return reqList_tryWhenError(rowBegin, nbRow, sql, params);
   }
   
   // Caller-session paged native query, one try.
   public List<T> reqList( Session sess, int rowBegin, int nbRow, String sql, Object...params) throws Exception {
      return list(sess,  rowBegin, nbRow, sql, params);
   }
   
   // Integer.MAX_VALUE as nbRow lifts the page limit, so this reads every matching row in one
   // retried query.
   public List<T> reqList(String sql, Object...params) throws Exception {
      return reqList_tryWhenError(0, Integer.MAX_VALUE, sql, params);
   }
   
   /**
    * reqList không hạn chế kích thước trong 1 lần query, sẽ tự chia
    * @param nbRecordPerReq
    * @param sql
    * @param params
    * @return
    * @throws Exception
    */
   public List<T> reqList(int nbRecordPerReq, String sql, Object...params) throws Exception {
      // Worked example: nbRecordPerReq 500 over 1200 rows reads pages at 0, 500 and 1000 (500, 500
      // and 200 rows), then the empty page at 1500 ends the loop; a zero or negative size reads
      // everything in one query.
      if (nbRecordPerReq <= 0) {
         return reqList_tryWhenError(0, Integer.MAX_VALUE, sql, params);
      } else {
         List<T> list = new ArrayList<T>();
         boolean ok = true;
         int begin = 0;
         while (ok) {
            List<T> rs = reqList_tryWhenError(begin, nbRecordPerReq, sql, params);
            if ( rs == null || rs.size() == 0) {
               ok = false;
            } else {
               list.addAll(rs);
               begin += nbRecordPerReq;
            }
         }
         return list;
      }
   }
   
   // Caller-session native query, one try.
   public List<T> reqList(Session sess, String sql, Object...params) throws Exception {
      return list(sess, sql, params);
   }
   
   // The two lists reach list(List, List) in its own parameter order, restrictions first; there is
   // no retry.
   public List<T> reqList(List<Order> orders, List<Criterion> restrictions) throws Exception {
      return list(restrictions, orders);
   }
   
   public List<T> reqList(Session sess, List<Order> orders, List<Criterion>  restrictions) throws Exception {
      return list(sess, restrictions, orders);
   }
   
   // Retried single-Order list.
   public List<T> reqList(Order order, Criterion...restrictions) throws Exception {
      return reqList_tryWhenError(order, restrictions);
   }
   
   // Caller-session single-Order list; no retry.
   public List<T> reqList(Session sess, Order order, Criterion...restrictions) throws Exception {
      return list(sess, order, restrictions);
   }
   
   // Paged Criteria list on the current session; without an Order the page contents follow the
   // database's row order.
   private List<T> list(int rowBegin, int nbRow, Criterion ...restrictions) throws Exception{
      Session sess =  null;
      try {
         sess =   emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(begin, nb, restricts): getCurrentSession");
         sess.getTransaction().begin();
         sess.setDefaultReadOnly(true);
         Criteria cre = sess.createCriteria(clazz);
         // setFirstResult is zero-based: rowBegin 0 starts at the first matching row.
         cre.setFirstResult(rowBegin);
         cre.setMaxResults(nbRow);
         if ( restrictions !=null){
            for (Criterion rest: restrictions){
               cre.add(rest);
            }
         }
         List<T>   list= cre.list();
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(begin, nb, restricts): commit");
         return list;
      }
      catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess != null && sess.getTransaction() != null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+":: list(begin, nb, restricts): rollback" );
         }
         throw re;
      }
      
   }
   
   // joinConf is a flat list of quadruples: association path, alias, JoinType and a join
   // Criterion. Worked example: [items, it, LEFT_OUTER_JOIN, cond] makes one createAlias call; a
   // size that is not a multiple of four throws IndexOutOfBoundsException and a wrong element type
   // throws ClassCastException.
   private List<T> list_(int rowBegin, int nbRow, String taAlias, List<Object>  joinConf, Criterion ...restrictions) throws Exception{
      Session sess =  null;
      try {
         sess =   emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(begin, nb, restricts): getCurrentSession");
         sess.getTransaction().begin();
         sess.setDefaultReadOnly(true);
         // taAlias names the root entity so restrictions can refer to its properties through it;
         // aliases from joinConf can also appear in restrictions because the Criteria is only
         // turned into SQL when list runs.
         Criteria cre = sess.createCriteria(clazz, taAlias);
         cre.setFirstResult(rowBegin);
         cre.setMaxResults(nbRow);
         if ( restrictions !=null){
            for (Criterion rest: restrictions){
               cre.add(rest);
            }
         }
         if( joinConf !=null) {
            int count=0;
            while ( count<joinConf.size()){
               String taName = (String)joinConf.get(count +0);
               String taAllias = (String)joinConf.get(count +1);
               JoinType joinType= (JoinType)joinConf.get(count +2);
               Criterion joinCond= (Criterion)joinConf.get(count +3);
               cre.createAlias(taName, taAllias, joinType, joinCond);
               count +=4;
            }
         }
         List<T>   list= cre.list();
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(begin, nb, restricts): commit");
         return list;
      }
      catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess != null && sess.getTransaction() != null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+":: list(begin, nb, restricts): rollback" );
         }
         throw re;
      }      
   }
   
   // Unpaged form of the join list, same joinConf layout.
   private List<T> list_(String taAlias, List<Object>  joinConf, Criterion ...restrictions) throws Exception{
      Session sess =  null;
      try {
         sess =   emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(begin, nb, restricts): getCurrentSession");
         sess.getTransaction().begin();
         sess.setDefaultReadOnly(true);
         Criteria cre = sess.createCriteria(clazz, taAlias);
         if ( restrictions !=null){
            for (Criterion rest: restrictions){
               cre.add(rest);
            }
         }
         if( joinConf !=null) {
            int count=0;
            while ( count<joinConf.size()){
               String taName = (String)joinConf.get(count +0);
               String taAllias = (String)joinConf.get(count +1);
               JoinType joinType= (JoinType)joinConf.get(count +2);
               Criterion joinCond= (Criterion)joinConf.get(count +3);
               cre.createAlias(taName, taAllias, joinType, joinCond);
               count +=4;
            }
         }
         List<T>   list= cre.list();
         sess.getTransaction().commit();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(begin, nb, restricts): commit");
         return list;
      }
      catch (Exception re) {
         re.printStackTrace();
         LOGGER.log(Level.SEVERE, re.getMessage());
         if ( sess != null && sess.getTransaction() != null){
            sess.getTransaction().rollback();
            if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+":: list(begin, nb, restricts): rollback" );
         }
         throw re;
      }      
   }



    // Third attempt for the paged Criteria list, on a newly opened session closed in finally.
    private List<T> listWithNewSession(int rowBegin, int nbRow, Criterion... restrictions)
            throws Exception {
        Session sess = null;
        try {
            sess = emSessFactory.reqSessionByOpen();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: list(begin, nb, "
                        + "restricts)" + ": getCurrentSession");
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

    // Paged list with one optional Order on the current session.
    private List<T> list(int rowBegin, int nbRow, Order order, Criterion... restrictions)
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

    // New-session form of the paged single-Order list.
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

    // Paged list with several Orders; the first entry is the primary sort.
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

    // New-session form of the paged list with several Orders.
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
        return list_(sess, rowBegin, nbRow, restrictions);
    }

    // Paged list in the caller's session; it sets the session's default to read-only and leaves it
    // that way.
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

        try {
            return list(rowBegin, nbRow, restrictions);
        } catch (Exception ex) {

            try {Thread.sleep(time_wait_try_when_error);return list(rowBegin, nbRow, restrictions);
            } catch (Exception ex1) {
                
                try {Thread.sleep(time_wait_try_when_error);return listWithNewSession(rowBegin, nbRow, restrictions);
                } catch (Exception ex2) {
                    LOGGER.log(Level.SEVERE, clazz.getName() + "-DAO:  Can not reqList entity after 3 tries ");
                    throw ex2;
                }

            }
        }
    }

    // Paged single-Order retry; the third try keeps the Order on a newly opened session.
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

    // Retried paged Criteria list; rowBegin is zero-based.
    public List<T> reqList(int rowBegin, int nbRow, Criterion... restrictions) throws Exception {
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

    // Caller-session paged list; no retry.
    public List<T> reqList(Session sess, int rowBegin, int nbRow, Criterion... restrictions)
            throws Exception {
        return list_(sess, rowBegin, nbRow, restrictions);
    }

    public List<T> reqList(Session sess, int rowBegin, int nbRow, Order order,
            Criterion... restrictions) throws Exception {
        return list_(sess, rowBegin, nbRow, order, restrictions);
    }

    // Join list on the current session, without retry, using the quadruple joinConf layout of
    // list_.
    public List<T> reqListByJoin(int rowBegin, int nbRow, String taAllias, List joinConf,
            Criterion... restrictions) throws Exception {
        return list_(rowBegin, nbRow, taAllias, joinConf, restrictions);
    }

    public List<T> reqListByJoin(String taAllias, List joinConf, Criterion... restrictions)
            throws Exception {
        return list_(taAllias, joinConf, restrictions);
    }

    // Runs one native statement in its own transaction on the current session and returns the
    // affected row count from executeUpdate.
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

            // Delegates to the static helper, which begins no transaction, so this method's begin
            // and commit are the only ones.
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

    // All three tries use the current session; each failed try has been rolled back, so a retry
    // runs the statement again from the start.
    @Deprecated
    private int reqExecuteSQL_tryWhenError(final String sql, final Object... params) throws Exception {
        try {
            return getExecuteSQL(sql, params);
        } catch (Exception ex) {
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

    // Returns the number of rows the statement changed.
    public int reqExecuteSQL(String sql, Object... params) throws Exception {
        return reqExecuteSQL_tryWhenError(sql, params);
    }

    // All statements share one transaction: a failure in any of them rolls back the earlier ones
    // too. No parameters and no retry.
    public void doExecuteSQLs(String... sql) throws Exception {
        Session sess = null;
        try {
            sess = emSessFactory.reqCurrentSession();
            if (debug_mode) {
                LOGGER.log(Level.INFO, "--" + clazz.getName() + ":: executeSQL(sql, params): "
                        + "getCurrentSession");
            }
            sess.getTransaction().begin();

            // Each statement calls the static reqExecuteSQL(Session, ...), which binds nothing
            // when given no parameters.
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
        // still writes through executeUpdate. The caller's default is given back at the end, so
        // entities it loads later in this session are still flushed; not after a failed statement
        // has marked the transaction for rollback, so that the statement's own error is thrown.
        boolean readOnly = sess.isDefaultReadOnly();
        sess.setDefaultReadOnly(true);
        try {
            SQLQuery query = sess.createSQLQuery(sql);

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
        } finally {
            if (sess.getTransaction().getStatus() == TransactionStatus.ACTIVE) {
                sess.setDefaultReadOnly(readOnly);
            }
        }
    }

    // Unlike reqExecuteSQL(Session, ...), this begins and commits, or rolls back, a transaction on
    // the session it is given.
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

    // Retried statement whose affected row count is discarded.
    public void doExecuteSQL(String sql, Object... params) throws Exception {
        reqExecuteSQL(sql, params);
    }

    // Static helper for a caller's session; through getExecuteSQL it still begins and commits on
    // that session.
    public static void doExecuteSQL(Session sess, String sql, Object... params) throws Exception {
        getExecuteSQL(sess, sql, params);
    }

    // Counts every row of the entity's table, with no I_DB_Flag restriction, so rows flagged as
    // deleted are counted too.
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
        // rowCount is a projection, so uniqueResult returns one numeric value, cast to Number for
        // the caller.
        Number nb = (Number) sess.createCriteria(clazz).setProjection(Projections.rowCount())
                .uniqueResult();
        return nb;
    }

    @Deprecated
    private Number count(SimpleExpression... restrictions) throws Exception {
        return count_(restrictions);
    }

    // Counted rows match the restrictions only; as with lists, I_DB_Flag is not added.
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
        // Setting the rowCount projection replaces the entity result, so uniqueResult returns the
        // count rather than an entity.
        Number nb = (Number) cre.setProjection(Projections.rowCount()).uniqueResult();
        return nb;
    }


	
	//==========count 
	@Deprecated
	private Number count(String sql) throws Exception {
		// The SQL must return a single row with a single numeric column; more than one row makes
		// uniqueResult throw.
		Session sess = null;
		try {	
			sess = this.emSessFactory.reqCurrentSession();
			
			if(debug_mode){
				LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count(sql): getCurrentSession");
			}
			
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(true);

			Number c = count(sess, sql);
			
			sess.getTransaction().commit();
			
			if(debug_mode){
				LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count(sql): commit");
			}
			
			return c;
			
		} catch (Exception re) {
			re.printStackTrace();
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&&(sess.getTransaction()!=null)){
				sess.getTransaction().rollback();
				if(debug_mode){
					LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count(sql): rollback");
				}
			}
			
			throw re;
		}
	}	
	
		
	@Deprecated
	private Number count(Session sess, String sql) throws Exception {
		//sql có dạng: "select count(*) from PO where ( poName like :poNameParam ) and ( TOStartDay < :expectStartDayParam )  "
		SQLQuery query = sess.createSQLQuery(sql);
		Number nb = (Number)query.uniqueResult(); //count(sql)
		return nb;
	}

	@Deprecated
	private Number count(String sql, Object... params_LinkPairAttrValue)throws Exception {
		//params_LinkPairAttrValue map:         tên column -> value
		//sql có dạng: "select count(*) from PO where ( poName like :poNameParam ) and ( TOStartDay < :expectStartDayParam )  "
		//nếu chuỗi sql thiếu params hay params thiếu thì báo lỗi
		//params format: k,v,...,k,v
		Session sess = null;
		try {	
			sess = this.emSessFactory.reqCurrentSession();
			
			if(debug_mode){
				LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count(sql): getCurrentSession");
			}
			
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(true);
			Number c = count(sess, sql, params_LinkPairAttrValue);
			
			sess.getTransaction().commit();
			
			if(debug_mode){
				LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count(sql): commit");
			}
			return c;		
		} catch (Exception re) {
			re.printStackTrace();
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&&(sess.getTransaction()!=null)){
				sess.getTransaction().rollback();
				
				if(debug_mode){
					LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count(sql): rollback");
				}
			}
			throw re;
		}	
	}
		
	
	@Deprecated
	private Number count(Session sess, String sql, Object... params_LinkPairAttrValue)throws Exception {
		//params_LinkPairAttrValue map:         tên column -> value 
		//sql có dạng: "select count(*) from PO where ( poName like :poNameParam ) and ( TOStartDay < :expectStartDayParam )  "
		//nếu chuỗi sql thiếu params hay params thiếu thì báo lỗi
		//params format: k,v,...,k,v
		SQLQuery query = sess.createSQLQuery(sql);
		//check params
		if(params_LinkPairAttrValue!=null&&params_LinkPairAttrValue.length>0){
			if(params_LinkPairAttrValue.length%2!=0){
				throw new Exception("Ex in Params.length");
			}
			for (int i = 0; i <params_LinkPairAttrValue.length; i+=2) {
				String colName = ((String) params_LinkPairAttrValue[i]);
				Object val = params_LinkPairAttrValue[i+1];
				query = (SQLQuery) query.setParameter(colName,val);
			}
		}
		Number nb = (Number)query.uniqueResult();
		
		return nb;
	}
	
	// All three tries call count() on the current session; none opens a new session.
	public Number reqCount_tryWhenError()throws Exception {
		try {
			return this.count();
		} catch (Exception e1) {
			try {
				Thread.sleep(time_wait_try_when_error);
				return this.count();
			} catch (Exception e2) {
				try {
					Thread.sleep(time_wait_try_when_error);
					return this.count();
				} catch (Exception e3) {
					LOGGER.log(Level.SEVERE, this.clazz.getName()+"-DAO: "+" Can not reqExecuteSQL after 3 tries ");
					throw e3;
				}
			}
		}
	}
	
	// Used by reqCount(Criterion...) and by list_ to size its pages.
	public Number reqCount_tryWhenError(Criterion... restrictions) throws Exception {
		try {
			return this.count_(restrictions);
		} catch (Exception e1) {
			try {
				Thread.sleep(time_wait_try_when_error);
				return this.count_(restrictions);
			} catch (Exception e2) {
				try {
					Thread.sleep(time_wait_try_when_error);
					return this.count_(restrictions);
				} catch (Exception e3) {
					LOGGER.log(Level.SEVERE, this.clazz.getName()+"-DAO: "+" Can not reqExecuteSQL after 3 tries ");
					throw e3;
				}
			}
		}
	}
	
	// reqCount(String sql) reaches here with an empty params array, so nothing is bound.
	public Number reqCount_tryWhenError(String sql, Object... params)throws Exception {
		try {
			return this.count(sql, params);
		} catch (Exception e1) {
			try {
				Thread.sleep(time_wait_try_when_error);
				return this.count(sql, params);
			} catch (Exception e2) {
				try {
					Thread.sleep(time_wait_try_when_error);
					return this.count(sql, params);
				} catch (Exception e3) {
					LOGGER.log(Level.SEVERE, this.clazz.getName()+"-DAO: "+" Can not reqExecuteSQL after 3 tries ");
					throw e3;
				}
			}
		}
	}
	
	
	/**********************************************************************************************/
	
	public Number reqCount()throws Exception {
		// Retried count of the whole table.
		return this.reqCount_tryWhenError();
	}
	// Caller-session count, one try.
	public Number reqCount(Session sess)throws Exception {
		return this.count(sess);
	}
	
	/**********************************************************************************************/
	public Number reqCount(Criterion... restrictions) throws Exception {
		// A call with no restrictions binds to reqCount() instead, since fixed-arity overloads
		// win.
		return this.reqCount_tryWhenError(restrictions);
	}
	public Number reqCount(Session sess, Criterion... restrictions) throws Exception {
		return this.count_(sess, restrictions);
	}
	/**********************************************************************************************/
	public Number reqCount(String sql) throws Exception {
		return this.reqCount_tryWhenError(sql);
	}
	
	public Number reqCount(String sql, Object... params)throws Exception {
		return this.reqCount_tryWhenError(sql, params);
	}
	
	// Native count in the caller's session; no parameters are bound.
	public Number reqCount(Session sess, String sql)throws Exception {
		return this.count(sess, sql);
	}
	
	public Number reqCount(Session sess, String sql, Object... params_LinkPairAttrValue)throws Exception {
		return this.count(sess, sql, params_LinkPairAttrValue);
	}

	
	
	
	//==========avg - min - max - sum - count - count distinct - rowcount...
	
	@Deprecated
	private List<Object> getAVG(Criterion restriction, String... avgName_clName_alias) throws Exception {		
		// Runs getAVG in its own transaction on the current session; the null the inner call gives
		// for an empty spec is returned as is.
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();
			
			if(debug_mode){
				LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count: getCurrentSession");
			}
			
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(true);
			
			List res = getAVG(sess, restriction, avgName_clName_alias);	
			
			sess.getTransaction().commit();
			
			if(debug_mode){
				LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count: commit");
			} 			
			return res;
		
		} catch (Exception re) {
			re.printStackTrace();
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&&(sess.getTransaction()!=null)){
				sess.getTransaction().rollback();
				
				if(debug_mode){
					LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count: rollback");
				}
			}
			
			throw re;
		}
	}
	
	
	@Deprecated
	private List<Object> getAVG(Session sess, Criterion restriction, String... avgName_clName_alias) throws Exception {	
		/*
		 * 	min
			max
			avg
			sum
			count
			countdistinct
			groupproperty
			rowcount
				
		 	avgName_clName_alias: []={{função1,colName1,colName1''},...,{avgFunctionN,colNameN,colNameN''}}
			 	colNameN*: tên col của thuộc tính, được lấy ra từ tên col
			 	colNameN''*: tên thuộc tính lấy ra từ tên của thuộc tính
			nếu chuỗi avgName_clName thiếu params hay params thiếu thì báo lỗi
		*/

		if(avgName_clName_alias!=null&&avgName_clName_alias.length>0){
			// Worked example: (sum, amount, total, rowcount, null, null) adds sum(amount) aliased
			// total plus a row count; a length that is not a multiple of three throws before any
			// query.
			if( avgName_clName_alias.length%3!=0){
				throw new Exception("Exception in Params.length for avg function");
			}
			
			Criteria cre = sess.createCriteria(this.clazz);
			ProjectionList projectionList = Projections.projectionList();
			
			for (int i = 0; i < avgName_clName_alias.length; i+=3) {			
				// The function name is lower-cased and trimmed, so SUM with surrounding spaces
				// still matches; a null name throws NullPointerException.
				String avgName = (avgName_clName_alias[i+0]).toLowerCase().trim();		
				// A null column becomes an empty string; a null alias falls back to the function
				// name as written.
				String colName = (avgName_clName_alias[i+1]!=null)?avgName_clName_alias[i+1].trim():"";
				String aliasName = (avgName_clName_alias[i+2]!=null)?avgName_clName_alias[i+2].trim():avgName_clName_alias[i+0];
				
				Projection proj = null;
				if (avgName.equals("min")) {		
					proj = (Projections.min(colName).as(aliasName));
				} else if (avgName.equals("max")) {
					proj = (Projections.max(colName).as(aliasName));
				} else if (avgName.equals("avg")) {
					proj = (Projections.avg(colName).as(aliasName));
				} else if (avgName.equals("sum")) {
					proj = (Projections.sum(colName).as(aliasName));
				} else if (avgName.equals("count")) {
					proj = (Projections.count(colName).as(aliasName));
				} else if (avgName.equals("countdistinct")) {
					proj = (Projections.countDistinct(colName).as(aliasName));
				} else if (avgName.equals("groupproperty")) {
					proj = (Projections.groupProperty(colName).as(aliasName));
				} else if (avgName.equals("rowcount")) {
					// rowcount takes no column and no alias.
					proj = (Projections.rowCount());
				}
				
				// Unknown function names produce no projection and are skipped without error.
				if(proj!=null){
					projectionList.add(proj);
				}
			}
			
			cre.setProjection(projectionList);
			//check có dkiện hay ko
			if(restriction!=null){
				// A null restriction leaves the query without a condition; groupproperty entries
				// make the result one row per group.
				cre.add(restriction);
			}			
			//query
			List<Object> list = cre.list();
			return list;
		}			
		// A null or empty spec returns null without touching the session.
		return null;
	}

	
	//##-- chú ý *: nếu muốn dùng pojo class thì phải là tên pojo class, palAll là ko ok
	public List<Object> reqAVG(Criterion restriction, String... avgName_clName_alias) throws Exception {
		return this.getAVG(restriction, avgName_clName_alias);
	}
	// No restriction: aggregates over the whole table.
	public List<Object> reqAVG(String... avgName_clName_alias) throws Exception {
		return this.getAVG(null, avgName_clName_alias);
	}

	// Caller-session aggregate, one try.
	public List<Object> reqAVG(Session sess, Criterion restriction, String... avgName_clName_alias) throws Exception {
		return this.getAVG(sess, restriction, avgName_clName_alias);
	}
	public List<Object> reqAVG(Session sess, String... avgName_clName_alias) throws Exception {
		return this.getAVG(sess, null, avgName_clName_alias);
	}
	
	
	/**********************************************************************************************/
	
	private boolean setDBFlag(T obj, int value){
		//TH: ko có flag thì thôi, ko cần set
		try {
			// reqSet decides whether the entity has the flag attribute; any non-null return counts
			// as success and any exception as failure, which callers treat as nothing to flag.
			Object[] res = obj.reqSet("I_DB_Flag", value);
			if(res!=null){	//có method set kết quả trả về khác null
				return true;
			}
		} catch (Exception e) {
			
		}		
		return false;
	}
	
	// All entities go through one transaction: each is flagged or deleted and flushed in turn, so
	// the first failure stops the loop and the rollback undoes the earlier ones.
	public void doRemove(Collection<T> entities) throws Exception{
		if ((entities==null) ||(entities.size()==0)) {
			return;
		}
		
		if( !this.rights[CAN_DEL] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not del from table, verify right in class config ");
		}
		
		// Read once so the whole batch uses a single mode.
		boolean canDelFlag = this.rights[CAN_DB_FLAG];
		
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();

			if(canDelFlag){ //chuyển I_DB_Flag thành 1
				while (it.hasNext()) {
					T entity = it.next();
					boolean res= this.setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL);
					if(res){
						// The flag path merges directly, without the CAN_MOD check and without a
						// separate CAN_MOD task, unlike the single-entity flagged delete.
						sess.merge(entity);
						sess.flush();
					}						
				}							
			}else{ //xóa bth, ko có I_DB_flag
				while (it.hasNext()) {
					T entity = it.next();			
					// delete plus flush per entity sends each DELETE at once, so a failing entity
					// stops the loop at that point.
					sess.delete(entity);
					sess.flush();					
				}
			}
				
			// One CAN_DEL task for the whole collection is queued after commit, and it includes
			// entities whose flag could not be set.
			sess.getTransaction().commit();
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, CAN_DEL, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&& ((sess.getTransaction()) != null) ){
				sess.getTransaction().rollback();
			}
			
			throw re;
		}
	}
	
	// A null session or empty collection returns silently; work runs in the caller's transaction,
	// and the CAN_DEL task is queued before the caller commits.
	public void doRemove(Session sess, Collection<T> entities) throws Exception{
		if ((entities==null) ||(entities.size()==0)|| (sess==null)) {
			return;
		}
		
		if( !this.rights[CAN_DEL] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not del from table, verify right in class config ");
		}
		
		boolean canDelFlag = this.rights[CAN_DB_FLAG];
		
		try {
						
			Iterator<T> it = entities.iterator();

			// The caller's read-only default is switched off and left off.
			sess.setDefaultReadOnly(false); //nếu bên ngoài ko set thì set ở đây
			
			if(canDelFlag){ //chuyển I_DB_Flag thành 1
				while (it.hasNext()) {
					T entity = it.next();
					boolean res= this.setDBFlag(entity, EntityAbstract.DB_FLAG_VAL_DEL);
					if(res){
						sess.merge(entity);
						sess.flush();
					}						
				}	
			}else{ //xóa bth, ko có I_DB_flag
				while (it.hasNext()) {
					T entity = it.next();			
					sess.delete(entity);
					sess.flush();					
				}	
			}				
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, CAN_DEL, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			throw re;
		}
	}
	
	/**********************************************************************************************/
	
	
	public void doMerge(Collection<T> entities) throws Exception{ //cannot use this for delete column I_DB_Flag
		if ((entities==null) ||(entities.size()==0)) {
			return;
		}
		
		if( !this.rights[CAN_MOD] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		// Each entity is merged and flushed before the next, inside one transaction; one CAN_MOD
		// task covers the whole collection after commit.
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();
			while (it.hasNext()) {
				T entity = it.next();
				sess.merge(entity);
				sess.flush();
			}
			
			sess.getTransaction().commit();
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, CAN_MOD, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&& ((sess.getTransaction()) != null) ){
				sess.getTransaction().rollback();
			}
						
			throw re;
		}
	}
	
	// Caller-session batch merge: no commit, and the task is queued before the caller commits.
	public void doMerge(Session sess, Collection<T> entities) throws Exception{
		if ((entities==null) ||(entities.size()==0)|| (sess==null)) {
			return;
		}
		
		if( !this.rights[CAN_MOD] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		try {		
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();
			while (it.hasNext()) {
				T entity = it.next();
				sess.merge(entity);
				sess.flush();
			}
			
			this.doCacheAndDBLog(this, entities, CAN_MOD, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
						
			throw re;
		}
	}

	/**************************************************************************************************************/
	
	public void doPersist(Collection<T> entities) throws Exception{		
		// All inserts share one transaction and one flush after the loop; an error at any insert
		// or at that flush rolls back the whole batch.
		if ((entities==null) ||(entities.size()==0)) {
			return;
		}
		
		if( !this.rights[CAN_ADD] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not add to table, verify right in class config");
		}
		
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();
			while (it.hasNext()) {
				T entity = it.next();
				sess.persist(entity);
				sess.save(entity);
			}			 
			sess.flush();
			
			sess.getTransaction().commit();
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, CAN_ADD, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&&((sess.getTransaction()) != null)){
				sess.getTransaction().rollback();			
			}
			
			throw re;
		} 
	}
	
	// Caller-session batch insert with one flush; the task is queued before the caller commits.
	public void doPersist(Session sess, Collection<T> entities) throws Exception{
		if ((entities==null) ||(entities.size()==0)|| (sess==null)) {
			return;
		}
		
		if( !this.rights[CAN_ADD] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not add to table, verify right in class config");
		}
		
		try {
			
			Iterator<T> it = entities.iterator();
			while (it.hasNext()) {
				T entity = it.next();
				sess.persist(entity);
				sess.save(entity);
			}			 
			sess.flush();			
			
			this.doCacheAndDBLog(this, entities, CAN_ADD, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());			
			throw re;
		} 
	}
	
	/**************************************************************************************************************/
	
	public void doMerge(Session sess, Collection<T> entities, Collection<Map<String, Object>> newValues) throws Exception{
		//check right
		if ( (sess==null) ||(entities==null) ||(entities.size()==0)) {
			return;
		}		
		if( !this.rights[CAN_MOD] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		// Entities and maps pair by iteration order; a shorter map collection throws
		// NoSuchElementException, extra maps are ignored, and a null newValues throws
		// NullPointerException.
		try {			
			Iterator<T> it = entities.iterator();
			Iterator<Map<String, Object>> itVal = newValues.iterator();
			
			while (it.hasNext()) {
				T entity = it.next();
				Map<String, Object> newVal = itVal.next();	
				
				doMerge(sess, entity, newVal);
			}
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());		
			throw re;
		} 
	}
	

	public void doMerge(Collection<T> entities, Collection<Map<String, Object>> newValues) throws Exception{
		if ((entities==null) ||(entities.size()==0) ||(newValues==null)||(newValues.size()==0)) {
			return;
		}
		
		if( !this.rights[CAN_MOD] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		// Each pair goes through doMerge(sess, entity, newVal), which queues its own task for an
		// entity that changed, before the commit below; no task covers the collection as a whole.
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();
			Iterator<Map<String, Object>> itVal = newValues.iterator();
			
			while (it.hasNext()) {
				T entity = it.next();
				Map<String, Object> newVal = itVal.next();	
				
				this.doMerge(sess, entity, newVal);	
			}
			
			sess.flush();
			sess.getTransaction().commit();
			
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&&((sess.getTransaction()) != null)){
				sess.getTransaction().rollback();			
			}
			
			throw re;
		} 
	}	
	

	/**************************************************************************************************************/
	
	
	public void doMerge(Collection<T> entities, Collection<T> newEntities, String... attrFilter) throws Exception{
		// Copies attributes from each new entity onto the matching old one, skipping the
		// attrFilter columns, all in one transaction; entities pair by iteration order, and fewer
		// new entities than old throws NoSuchElementException.
		if ((entities==null) ||(entities.size()==0) ||(newEntities==null)||(newEntities.size()==0)) {
			return;
		}
		
		if( !this.rights[CAN_MOD] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();
			Iterator<T> itVal = newEntities.iterator();
			
			while (it.hasNext()) {
				T entity = it.next();
				T newVal = itVal.next();	
				
				// Resolves to merge(Session, T, T, String...), which runs the CAN_MOD check for
				// each entity again and queues a task per changed entity before the commit below.
				this.doMerge(sess, entity, newVal, attrFilter);			 
			}
			
			sess.flush();
			sess.getTransaction().commit();
			
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&&((sess.getTransaction()) != null)){
				sess.getTransaction().rollback();			
			}
			
			throw re;
		} 
	}	
	
	// Caller-session form of the pairing merge; no commit here.
	public void doMerge(Session sess, Collection<T> entities, Collection<T> newEntities, String... attrFilter) throws Exception{
		if ((sess==null)|| (entities==null) ||(entities.size()==0) ||(newEntities==null)||(newEntities.size()==0)) {
			return;
		}
		
		if( !this.rights[CAN_MOD] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		try {
			Iterator<T> it = entities.iterator();
			Iterator<T> itVal = newEntities.iterator();
			
			while (it.hasNext()) {
				T entity = it.next();
				T newVal = itVal.next();	
				
				this.doMerge(sess, entity, newVal, attrFilter);			
			}
			
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			throw re;
		} 
	}	
	
	/**************************************************************************************************************/
	
	/* cho session cũ or new mới, && có begin trans */
	
	public Session reqSessionCurrent() throws Exception{
		// Returns the current session with a transaction begun, or null when anything fails, since
		// the exception is swallowed; callers must check for null and later call doSessionCommit
		// or doSessionRollback.
		try {
			Session sess = this.emSessFactory.reqCurrentSession();
			if(sess!=null){
				sess.getTransaction().begin();
			}
			
			return sess;
		} catch (Exception e) {

		}		
		return null;
	}
	
	// Opens a new session and begins its transaction; the caller owns it and ends with
	// doSessionCommit or doSessionRollback, then doSessionClose. Failure gives null, not an
	// exception.
	public Session reqSessionNew() throws Exception{
		try {
			Session sess = this.emSessFactory.reqSessionByOpen();
			if(sess!=null){
				sess.getTransaction().begin();
			}
			
			return sess;
		} catch (Exception e) {

		}		
		return null;
	}
	
	
	public void doSessionCommit(Session sess) throws Exception{
		if((sess!=null)&& (sess.getTransaction() != null) ){
			// Flushes before commit so pending changes are written inside the transaction; a null
			// session does nothing.
			sess.flush();
			sess.getTransaction().commit();		
		}
	}
	
	// A null session is ignored.
	public void doSessionRollback(Session sess) {
		if((sess!=null)&& (sess.getTransaction() != null) ){
			sess.getTransaction().rollback();
		}
		
	}
	
	public void doSessionClose(Session sess){
		if(sess!=null){	
			// clear detaches every entity the session holds before it is disconnected and closed,
			// so objects loaded through it are detached afterwards.
			sess.clear();
			sess.disconnect();
			sess.close();
		}
	}
}
