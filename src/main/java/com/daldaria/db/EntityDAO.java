package com.daldaria.db;

import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.index.IIndex;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.hibernate.Session;

public class EntityDAO <T extends EntityAbstract> {
    static {
        ToolLogServer.doLogInf("-----------------------EntityDAO -------------- 20230520-------------------");

    }
	/**
	 * Static, so switching debug mode affects every EntityDAO at once.
	 */
	private static boolean debug_mode=false;
	private static int time_wait_try_when_error=500, time_wait_before_merge_cache=500, time_wait_refresh_cache=900000;
    public static void doSetDebugMode(boolean yes){
        debug_mode=yes;
    }
    
    private static final Logger LOGGER = Logger.getLogger(EntityDAO.class.getName());
    /**
     * Indexes into rights. CAN_DB_FLAG makes delete set I_DB_Flag through setDBFlag(entity, 1) and
     * merge, instead of deleting the row.
     */
    public static final int CAN_READ = 0, CAN_ADD = 1, CAN_MOD = 2, CAN_DEL = 3, CAN_DB_FLAG = 4; //CAN_DB_FLAG: use I_DB_Flag to delete entity
    private Class clazz;
    private FactoryEMSession emSessFactory;
    /**
     * Defaults are read-only plus CAN_DB_FLAG. They are used as they stand when the rights passed
     * in are null, and CAN_DB_FLAG is then kept only if the entity class declares I_DB_Flag.
     */
    private boolean rights[] = {true, false, false, false, true};

    private IIndex index_Module = null;
    private String index_ColName_ID = "I_ID",index_ColName_IND[]= null;

    /**
     * Fixed at three entries. The constructors copy auditSV.length entries, so a longer array
     * throws. When auditSV is null, auditTabName and auditTabID stay null.
     */
    private boolean auditSV[]=new boolean[3];
    private String auditTabName;
    private Integer auditTabID;



    public <T> EntityDAO (FactoryEMSession factory, Class clazz) {
        this.clazz = clazz;
        // Add, modify and delete are allowed. CAN_DB_FLAG is passed as false, so this DAO always
        // removes rows for real.
        checkRight(new boolean[]{true, true, true, true, false});
        this.emSessFactory = factory;
    }

    public <T> EntityDAO (FactoryEMSession factory, Class clazz, boolean[] rights) {
        this.clazz = clazz;
        checkRight(rights);
        this.emSessFactory = factory;
    }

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

    /**
     * Without a factory, every method that requests its own session needs doSetEMSessionFactory
     * first. The overloads that take a Session do not use the factory.
     */
    public <T> EntityDAO (Class clazz, boolean[] rights) {
        this.clazz = clazz;
        checkRight(rights);
        this.emSessFactory = null;
    }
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

    public void doSetEMSessionFactory(FactoryEMSession factory){
        this.emSessFactory = factory;
    }
    

    /**
     * Copies the first rights.length flags over the defaults, so a shorter array keeps the
     * remaining defaults and an array longer than 5 throws ArrayIndexOutOfBoundsException.
     * CAN_DB_FLAG is then forced off unless clazz itself declares I_DB_Flag; a field inherited
     * from a superclass does not count, because getDeclaredField only looks at the class itself.
     */
    private void checkRight (boolean[] rights) {
        if(rights != null) {
        	for(int i=0;i<rights.length;i++) this.rights[i]=rights[i];
        }
        try {
            // getDeclaredField throws NoSuchFieldException instead of returning null, so the catch
            // below is what normally turns CAN_DB_FLAG off.
            Field fldField = clazz.getDeclaredField("I_DB_Flag");
            if(fldField == null){
                this.rights[4] = false;
            }
        } catch (Exception e) {
            // no I_DB_Flag column: entities are really deleted
            this.rights[4] = false;
        }
    }


    /**
     * colName may be empty, which leaves an empty array. The indexer receives this DAO together
     * with auditTabName, which is null when no audit settings were given.
     */
    public void doSetIndexer(IIndex indexer, String colID, String... colName){
        index_Module = indexer;
        index_ColName_ID = colID;
        index_ColName_IND = colName;
    }
    private void doPersistWithIndexer(T entity){
        if(index_Module != null) index_Module.doAddEntity(this,auditTabName, index_ColName_ID,index_ColName_IND);
    }
    private void doMergeWithIndexer(T entity){
        if(index_Module != null) index_Module.doModEntity(this,auditTabName,index_ColName_ID,index_ColName_IND);
    }
    private void doRemoveWithIndexer(T entity){
        if(index_Module != null) index_Module.doDelEntity(this,auditTabName,index_ColName_ID,index_ColName_IND);
    }

    private void persist (T entity) throws Exception {
        // Checked before any session is requested, so a refused add opens no transaction.
        if (!rights[CAN_ADD])
            throw new Exception (clazz.getName()+"-DAO:  ACME-API: Can not add table, verify right, verify right");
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
            doCacheAndDBLog(this, entity,CAN_ADD,null,null);
        } catch (Exception re) {
            re.printStackTrace();
            LOGGER.log(Level.SEVERE, clazz.getName()+"-DAO:"+re.getMessage());
            // sess is still null if requesting the session failed, and then there is no
            // transaction to roll back.
            if (sess != null && sess.getTransaction() != null) {
                sess.getTransaction().rollback();
                if (debug_mode)
                    LOGGER.log(Level.INFO, "--"+entity.getClass().getName()+"-- persist: rollback");
            }
            throw re;
        }
    }
    /**
     * Unlike persist, this opens its own session and always closes it in finally, on success and
     * on failure.
     */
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
            if (sess != null)
            	sess.close();
        }
    }
    /**
     * The caller owns the session and its transaction. Nothing is begun, committed, rolled back or
     * closed here, and the cache and log call runs before the caller commits.
     */
    private void persist (Session sess, T entity) throws Exception {
        if (!rights[CAN_ADD]) throw new Exception (clazz.getName()+"-DAO:  Can not add to table, verify right");
        sess.setDefaultReadOnly(false);
        sess.persist(entity);
        // Add cache and log
        doCacheAndDBLog(this, entity,CAN_ADD,null,null);
    }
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
    private void persist (Session sess,int idUser,T entity) throws Exception {
        if (!rights[CAN_ADD]) throw new Exception (clazz.getName()+"-DAO:  Can not add table, verify right");
        sess.setDefaultReadOnly(false);
        sess.persist(entity);
        // Add cache and log
        doCacheAndDBLog(this, entity,CAN_ADD,idUser,null);
    }
    private void persist (Session sess,int idUser,T entity,Object... optValue) throws Exception {
        if (!rights[CAN_ADD]) throw new Exception (clazz.getName()+"-DAO:  Can not add table, verify right");
        sess.setDefaultReadOnly(false);
        sess.persist(entity);
        // Add cache and log
        doCacheAndDBLog(this, entity,CAN_ADD,idUser,optValue);
    }

    /**
     * Tries up to three times, waiting time_wait_try_when_error (500 ms) before each retry, so a
     * failing entity costs at least 1000 ms of sleep. The first two tries use the current session
     * and the third opens a fresh one. Each failed try has already rolled back its transaction,
     * and only the third exception reaches the caller.
     */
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
    public void doPersist (T entity) throws Exception
    { doPersist_tryWhenError(entity); }

    public void doPersist (Session sess, T entity) throws Exception
    { this.persist(sess,entity); }

    /**
     * A bare null passed for the Object... parameter arrives as a null array, so optValue is null,
     * the same as in the Session overload without options.
     */
    public void doPersist (int idUser, T entity) throws Exception
    { doPersist_tryWhenError(idUser, entity,null); }

    public void doPersist (int idUser, T entity,Object... optValue) throws Exception
    { doPersist_tryWhenError(idUser, entity,optValue); }

    public void doPersist (Session sess,int idUser, T entity) throws Exception
    { this.persist(sess,idUser, entity); }

    public void doPersist (Session sess,int idUser, T entity,Object... optValue) throws Exception
    { this.persist(sess,idUser,entity,optValue); }
    
    /**
     * Uses the current session without closing it. removeWithNewSession is the variant that opens
     * and closes its own session.
     */
    private void remove (T entity) throws Exception {
        if (!rights[CAN_DEL])
            throw new Exception (clazz.getName()+"-DAO:  ACME-API: Can not del from table");
        // Soft delete: the row is kept and only flagged, and CAN_DEL is still required. If
        // setDBFlag returns false, nothing is merged or logged and the method returns without
        // error.
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, 1);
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
    private void removeWithNewSession (T entity) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  ACME-API: Can not del from table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, 1);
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
    /**
     * The explicit flush sends the DELETE inside the caller's transaction now, so database errors
     * surface here rather than at the caller's commit.
     */
    private void remove (Session sess, T entity) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  ACME-API: Can not del table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, 1);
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
    private void remove (int idUser,T entity,Object... optVal) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  Can not del table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, 1);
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
    public void removeWithNewSession (int idUser,T entity,Object... optVal) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  Can not del table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, 1);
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
    /**
     * Same as remove(Session, T) but passes idUser, with no options, to the cache and log step.
     */
    private void remove (Session sess,int idUser, T entity) throws Exception {
        if (!rights[CAN_DEL]) throw new Exception (clazz.getName()+"-DAO:  Can not del table");
        if(rights[CAN_DB_FLAG]){
            //set to deleted but not delete
            boolean ok = setDBFlag(entity, 1);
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

}
