package com.daldaria.db;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

/**
 * Generic DAO for one entity class. The methods without a Session open the current session and own
 * its transaction: begin, commit, and rollback on error. The overloads that take a Session never
 * begin, commit or roll back, so the caller owns that transaction.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class EntityDAO<T extends EntityAbstract>{
	// Both values are copied once when this class is initialised. Later changes to the Par fields
	// are not seen here.
	private static boolean debug_mode = Par.debug_mode;
	private static int time_wait_try_when_error = Par.time_wait_try_when_error;

	private FactoryEMSession emSessFactory;
	private static final Logger LOGGER = Logger.getLogger(EntityDAO.class.getName());
	private Class clazz;
	// Indexes read in this class: 1 allows persist, 2 allows merge, 3 allows delete, and 4 turns
	// delete into setting I_DB_Flag to 1.
	private boolean[] rights;
	
	//==========count 
	@Deprecated
	private Number count(String sql) throws Exception {
		Session sess = null;
		try {	
			sess = this.emSessFactory.reqCurrentSession();
			
			if(debug_mode){
				LOGGER.log(Level.INFO, "--"+this.clazz.getName()+":: count(sql): getCurrentSession");
			}
			
			// Read-only default on the session skips dirty checking of anything loaded during the
			// count.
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
			// Parameters come as name/value pairs, so an odd count is rejected before anything is
			// bound. Example: ("poNameParam", "%a%", "expectStartDayParam", day) binds two named
			// parameters.
			if(params_LinkPairAttrValue.length%2!=0){
				throw new Exception("Ex in Params.length");
			}
			for (int i = 0; i <params_LinkPairAttrValue.length; i+=2) {
				// Every even-position element must be a String parameter name, or the cast throws
				// ClassCastException.
				String colName = ((String) params_LinkPairAttrValue[i]);
				Object val = params_LinkPairAttrValue[i+1];
				query = (SQLQuery) query.setParameter(colName,val);
			}
		}
		Number nb = (Number)query.uniqueResult();
		
		return nb;
	}
	
	// Makes up to three attempts with a pause of time_wait_try_when_error milliseconds between
	// them. Only the third exception reaches the caller, and the first two are dropped without
	// logging.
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
		return this.reqCount_tryWhenError();
	}
	public Number reqCount(Session sess)throws Exception {
		return this.count(sess);
	}
	
	/**********************************************************************************************/
	public Number reqCount(Criterion... restrictions) throws Exception {
		return this.reqCount_tryWhenError(restrictions);
	}
	public Number reqCount(Session sess, Criterion... restrictions) throws Exception {
		return this.count_(sess, restrictions);
	}
	/**********************************************************************************************/
	public Number reqCount(String sql) throws Exception {
		// Resolves to the (String, Object...) retry overload with an empty parameter array, so a
		// SQL string without parameters still gets the three tries.
		return this.reqCount_tryWhenError(sql);
	}
	
	public Number reqCount(String sql, Object... params)throws Exception {
		return this.reqCount_tryWhenError(sql, params);
	}
	
	public Number reqCount(Session sess, String sql)throws Exception {
		return this.count(sess, sql);
	}
	
	public Number reqCount(Session sess, String sql, Object... params_LinkPairAttrValue)throws Exception {
		return this.count(sess, sql, params_LinkPairAttrValue);
	}

	
	
	
	//==========avg - min - max - sum - count - count distinct - rowcount...
	
	@Deprecated
	private List<Object> getAVG(Criterion restriction, String... avgName_clName_alias) throws Exception {		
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
			// The spec is read as function, column, alias triples, so its length must be a
			// multiple of 3. Example: ("sum","amount","total","rowcount",null,null) gives
			// sum(amount) as total, plus a row count.
			if( avgName_clName_alias.length%3!=0){
				throw new Exception("Exception in Params.length for avg function");
			}
			
			Criteria cre = sess.createCriteria(this.clazz);
			ProjectionList projectionList = Projections.projectionList();
			
			for (int i = 0; i < avgName_clName_alias.length; i+=3) {			
				// Function names are trimmed and lower-cased, so "MAX " matches. A null function
				// name throws NullPointerException here.
				String avgName = (avgName_clName_alias[i+0]).toLowerCase().trim();		
				String colName = (avgName_clName_alias[i+1]!=null)?avgName_clName_alias[i+1].trim():"";
				// A null alias falls back to the function name exactly as passed, not the trimmed
				// lower-case form.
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
					// rowcount ignores both the column and the alias given in its triple.
					proj = (Projections.rowCount());
				}
				
				// An unknown function name adds no projection and raises no error.
				if(proj!=null){
					projectionList.add(proj);
				}
			}
			
			cre.setProjection(projectionList);
			//check có dkiện hay ko
			if(restriction!=null){
				cre.add(restriction);
			}			
			//query
			List<Object> list = cre.list();
			return list;
		}			
		// A null or empty spec returns null, not an empty list, and no query runs.
		return null;
	}

	
	//##-- chú ý *: nếu muốn dùng pojo class thì phải là tên pojo class, palAll là ko ok
	public List<Object> reqAVG(Criterion restriction, String... avgName_clName_alias) throws Exception {
		return this.getAVG(restriction, avgName_clName_alias);
	}
	public List<Object> reqAVG(String... avgName_clName_alias) throws Exception {
		return this.getAVG(null, avgName_clName_alias);
	}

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
			Object[] res = obj.reqSet("I_DB_Flag", value);
			if(res!=null){	//có method set kết quả trả về khác null
				return true;
			}
		} catch (Exception e) {
			
		}		
		return false;
	}
	
	public void doRemove(Collection<T> entities) throws Exception{
		if ((entities==null) ||(entities.size()==0)) {
			return;
		}
		
		if( !this.rights[3] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not del from table, verify right in class config ");
		}
		
		// When true, rows are kept and marked through I_DB_Flag instead of being deleted.
		boolean canDelFlag = this.rights[4];
		
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();

			// In flag mode an entity is only merged when setDBFlag reports success; one whose flag
			// cannot be set is left unchanged in the database, yet it is still passed to
			// doCacheAndDBLog below as removed.
			if(canDelFlag){ //chuyển I_DB_Flag thành 1
				while (it.hasNext()) {
					T entity = it.next();
					boolean res= this.setDBFlag(entity, 1);
					if(res){
						sess.merge(entity);
						// Flushing after each entity makes a failure surface at the entity that
						// caused it, before the rest are processed.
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
				
			sess.getTransaction().commit();
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, 3, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&& ((sess.getTransaction()) != null) ){
				sess.getTransaction().rollback();
			}
			
			throw re;
		}
	}
	
	public void doRemove(Session sess, Collection<T> entities) throws Exception{
		// A null session makes this a silent no-op rather than an error.
		if ((entities==null) ||(entities.size()==0)|| (sess==null)) {
			return;
		}
		
		if( !this.rights[3] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not del from table, verify right in class config ");
		}
		
		boolean canDelFlag = this.rights[4];
		
		try {
						
			Iterator<T> it = entities.iterator();

			sess.setDefaultReadOnly(false); //nếu bên ngoài ko set thì set ở đây
			
			if(canDelFlag){ //chuyển I_DB_Flag thành 1
				while (it.hasNext()) {
					T entity = it.next();
					boolean res= this.setDBFlag(entity, 1);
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
			this.doCacheAndDBLog(this, entities, 3, null, null);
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
		
		if( !this.rights[2] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			// Write paths reset read-only to false because the read paths set it to true on the
			// current session.
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();
			while (it.hasNext()) {
				T entity = it.next();
				// merge returns a managed copy that is discarded here, so the caller's objects
				// stay detached after the call.
				sess.merge(entity);
				sess.flush();
			}
			
			sess.getTransaction().commit();
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, 2, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&& ((sess.getTransaction()) != null) ){
				sess.getTransaction().rollback();
			}
						
			throw re;
		}
	}
	
	public void doMerge(Session sess, Collection<T> entities) throws Exception{
		if ((entities==null) ||(entities.size()==0)|| (sess==null)) {
			return;
		}
		
		if( !this.rights[2] ){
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
			
			this.doCacheAndDBLog(this, entities, 2, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
						
			throw re;
		}
	}

	/**************************************************************************************************************/
	
	public void doPersist(Collection<T> entities) throws Exception{		
		if ((entities==null) ||(entities.size()==0)) {
			return;
		}
		
		if( !this.rights[1] ){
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
				// Unlike merge and delete, persist flushes once after the whole loop. A constraint
				// failure therefore appears only at that flush, and the whole batch rolls back.
				sess.persist(entity);
				sess.save(entity);
			}			 
			sess.flush();
			
			sess.getTransaction().commit();
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, 1, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&&((sess.getTransaction()) != null)){
				sess.getTransaction().rollback();			
			}
			
			throw re;
		} 
	}
	
	public void doPersist(Session sess, Collection<T> entities) throws Exception{
		if ((entities==null) ||(entities.size()==0)|| (sess==null)) {
			return;
		}
		
		if( !this.rights[1] ){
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
			
			this.doCacheAndDBLog(this, entities, 1, null, null);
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
		if( !this.rights[2] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		try {			
			Iterator<T> it = entities.iterator();
			// Both iterators advance together, so newValues must hold at least as many maps as
			// there are entities. The n-th map goes with the n-th entity, and extra maps are
			// ignored.
			Iterator<Map<String, Object>> itVal = newValues.iterator();
			
			while (it.hasNext()) {
				T entity = it.next();
				Map<String, Object> newVal = itVal.next();	
				
				doMerge(sess, entity, newVal);
			}
			
			this.doCacheAndDBLog(this, entities, 2, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());		
			throw re;
		} 
	}
	

	public void doMerge(Collection<T> entities, Collection<Map<String, Object>> newValues) throws Exception{
		if ((entities==null) ||(entities.size()==0) ||(newValues==null)||(newValues.size()==0)) {
			return;
		}
		
		if( !this.rights[2] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();
			Iterator<Map<String, Object>> itVal = newValues.iterator();
			
			while (it.hasNext()) {
				T entity = it.next();
				// Throws NoSuchElementException when newValues is shorter than entities, and the
				// catch below then rolls back the whole batch.
				Map<String, Object> newVal = itVal.next();	
				
				this.doMerge(sess, entity, newVal);	
			}
			
			sess.flush();
			sess.getTransaction().commit();
			
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, 2, null, null);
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
		if ((entities==null) ||(entities.size()==0) ||(newEntities==null)||(newEntities.size()==0)) {
			return;
		}
		
		if( !this.rights[2] ){
			throw new Exception(this.clazz.getName()+"-DAO: "+" Can not update to table, verify right in class config");
		}
		
		Session sess = null;
		try {
			sess = this.emSessFactory.reqCurrentSession();	
			sess.getTransaction().begin();
			sess.setDefaultReadOnly(false);
			
			Iterator<T> it = entities.iterator();
			// Pairs the n-th new entity with the n-th existing one, so newEntities must be at
			// least as long as entities.
			Iterator<T> itVal = newEntities.iterator();
			
			while (it.hasNext()) {
				T entity = it.next();
				T newVal = itVal.next();	
				
				this.doMerge(sess, entity, newVal, attrFilter);			 
			}
			
			sess.flush();
			sess.getTransaction().commit();
			
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, 2, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			if((sess!=null)&&((sess.getTransaction()) != null)){
				sess.getTransaction().rollback();			
			}
			
			throw re;
		} 
	}	
	
	public void doMerge(Session sess, Collection<T> entities, Collection<T> newEntities, String... attrFilter) throws Exception{
		if ((sess==null)|| (entities==null) ||(entities.size()==0) ||(newEntities==null)||(newEntities.size()==0)) {
			return;
		}
		
		if( !this.rights[2] ){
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
			
			//lưu log or cache
			this.doCacheAndDBLog(this, entities, 2, null, null);
		} catch (Exception re) {
			LOGGER.log(Level.SEVERE, re.getMessage());
			
			throw re;
		} 
	}	
	
	/**************************************************************************************************************/
	
	/* cho session cũ or new mới, && có begin trans */
	
	public Session reqSessionCurrent() throws Exception{
		// Any failure is swallowed and null is returned, so callers must check for null. A
		// returned session already has its transaction begun.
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
	
	// Opens a separate session with a begun transaction. The caller must commit or roll back and
	// then pass it to doSessionClose.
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
			// Flushes first so pending changes are written inside the transaction before commit.
			sess.flush();
			sess.getTransaction().commit();		
		}
	}
	
	public void doSessionRollback(Session sess) {
		if((sess!=null)&& (sess.getTransaction() != null) ){
			sess.getTransaction().rollback();
		}
		
	}
	
	public void doSessionClose(Session sess){
		if(sess!=null){	
			// Clears the first-level cache, releases the connection and then closes the session,
			// in that order.
			sess.clear();
			sess.disconnect();
			sess.close();
		}
	}
	
}
