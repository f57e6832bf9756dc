package com.daldaria.db;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

/**
 * Generic read-only DAO for entities of type T. Methods that take a Session run inside the
 * caller's session and never begin, commit or close anything. The others fetch a session
 * themselves, wrap the query in a transaction, roll back on failure and rethrow.
 */
public class EntityDAO<T extends EntityAbstract> {	
   /**
    * Static and shared. When true, each begin, commit and rollback is logged at INFO.
    */
   private static boolean debug_mode;
   /**
    * Static, so one value is shared by every DAO instance. Thread.sleep reads it as milliseconds.
    */
   private static int time_wait_try_when_error;
   private static final Logger LOGGER =       Logger.getLogger(EntityDAO.class.getName());
   private       FactoryEMSession        emSessFactory =null;
   private Class     clazz = null;
   
   public List<T> reqList_In(Session sess, String attrName, Collection values, List<Order> orders, Criterion... restrictions) throws Exception{
      List<T> details = new ArrayList<T>();
      // A null values throws here. An empty one skips the loop and returns an empty list.
      int total = values.size();
      List sqlIn = new ArrayList();
      
      Object[] listV = values.toArray();
      int nb;
      for ( int begin = 0; begin < total; begin += nb) {
         // Splits values into IN lists of at most 900. For example, 2000 values run as 900, 900
         // and 200, which is three queries.
         nb = Math.min(total - begin, 900);
         // sqlIn is reused, but each batch's query runs before the next clear.
         sqlIn.clear();
         for ( int i=begin; i<begin+nb; i++) {
            sqlIn.add(listV[i]);
         }
         Criterion crit0 = Restrictions.in(attrName, sqlIn);
         
         // The IN criterion goes first, then the caller's restrictions; Criteria combines them
         // with AND.
         Criterion[] newCri = new Criterion[1 + (restrictions==null ? 0: restrictions.length)]; 
         newCri[0] = crit0;
         if ( restrictions !=null && restrictions.length >0) {
            System.arraycopy(restrictions, 0, newCri, 1, restrictions.length);
         }

         // Orders apply within each batch only. The concatenated result is grouped by batch, not
         // globally sorted.
         List<T> l = reqList(sess, orders, newCri);
         if ( l !=null) {
            details.addAll(l);	
         }		
      }	
      return details;
   }
   
   /**
    * Uses its own session from reqSessionNew and closes it on both paths. An exception is not
    * propagated: the batches that already succeeded are returned. Null or empty valuesIn returns
    * an empty list without querying.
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
            do {
               List<Object> lstIn = new ArrayList<Object>();
               // Bounded by i against size(), so it.next() is called exactly size() times. This
               // holds only if the collection is not modified while the loop runs.
               while (i<valuesIn.size()){
                  lstIn.add(it.next());
                  count++;
                  i++;
                  // The check runs after the increment, so a batch closes on its 901st value. For
                  // example, 2000 values give batches of 901, 901 and 198.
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
         if (sess != null) {
            this.doSessionClose(sess);
         }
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
   
   /**
    * Expands the IN placeholder into named parameters INV0..INVn. For example, values [7, 8, 9]
    * become ":INV0,:INV1,:INV2", and params gets whereConds followed by
    * "INV0",7,"INV1",8,"INV2",9. Names in whereConds must not collide with INV<n>.
    */
   private List<T> reqList_In_Part(Session sess, String sqlWithIn, List<Object> lstIn, Object ...whereConds) throws Exception{
      int nbWhere = whereConds==null ? 0 : whereConds.length;
      // Two slots per IN value: the parameter name, then its value.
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
      // String.format fills the single %s or %S. Because the generated names are already upper
      // case, %S gives the same text. Any other % in sqlWithIn is read as a format specifier, so a
      // literal % must be written %%.
      String sql = String.format(sqlWithIn, strLstIn.toString());
      return this.reqList(sess, sql, params);
   }
   
   @Deprecated
   private List<T> list(String sql, Object...params) throws Exception{
      return list_(sql, params);
   }
   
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
         // The rollback runs only when a session was obtained; otherwise the original exception is
         // rethrown unchanged.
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
   
   private List<T> listWithNewSession(int rowBegin, int nbRow, String sql, Object...params) throws Exception{
      Session   sess = null;
      try {
         // A freshly opened session, so the finally block closes it. Sessions from
         // reqCurrentSession are left open by these methods.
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
   
   private List<T> list(Session sess, String sql, Object...params) throws Exception{
      // The read-only default stays set on the session after this returns. Entities loaded later
      // through the same session are also read-only by default.
      sess.setDefaultReadOnly(true);
      SQLQuery  query= sess.createSQLQuery(sql).addEntity(clazz);
      if ( params!=null && params.length>0){
         // params must be name/value pairs. Names are cast to String, so a non-String name throws
         // ClassCastException.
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
      // reqList(sql, params) passes 0 and Integer.MAX_VALUE here to mean no paging.
      query.setFirstResult(rowBegin);
      query.setMaxResults(nbRow);
      List<T>   list= query.list();
      return list;
   }
   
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
   
   /**
    * Orders are added in list order, so the first one is the primary sort key.
    */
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
   
   /**
    * A null order leaves the result order to the database.
    */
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
   
   /**
    * Makes three attempts. The first two use reqCurrentSession. The third opens a separate session
    * through listWithNewSession, which closes it afterwards. Each retry waits
    * time_wait_try_when_error milliseconds first. Only the third exception reaches the caller; the
    * earlier ones are only logged inside list().
    */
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
   
   /**
    * Same three-attempt scheme as the SQL variant, applied to Criteria queries.
    */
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
   
   public List<T> reqList(int rowBegin, int nbRow, String sql, Object...params) throws Exception {
      return reqList_tryWhenError(rowBegin, nbRow, sql, params);
   }
   
   public List<T> reqList( Session sess, int rowBegin, int nbRow, String sql, Object...params) throws Exception {
      return list(sess,  rowBegin, nbRow, sql, params);
   }
   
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
      // Fetches page after page until one comes back null or empty. For example, 1200 rows at 500
      // per request read offsets 0, 500 and 1000, then get an empty page at 1500, making four
      // queries. Each page goes through the retry path in its own transaction.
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
   
   public List<T> reqList(Session sess, String sql, Object...params) throws Exception {
      return list(sess, sql, params);
   }
   
   public List<T> reqList(List<Order> orders, List<Criterion> restrictions) throws Exception {
      return list(restrictions, orders);
   }
   
   public List<T> reqList(Session sess, List<Order> orders, List<Criterion>  restrictions) throws Exception {
      return list(sess, restrictions, orders);
   }
   
   public List<T> reqList(Order order, Criterion...restrictions) throws Exception {
      return reqList_tryWhenError(order, restrictions);
   }
   
   public List<T> reqList(Session sess, Order order, Criterion...restrictions) throws Exception {
      return list(sess, order, restrictions);
   }
   
   private List<T> list(int rowBegin, int nbRow, Criterion ...restrictions) throws Exception{
      Session sess =  null;
      try {
         sess =   emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(begin, nb, restricts): getCurrentSession");
         sess.getTransaction().begin();
         sess.setDefaultReadOnly(true);
         Criteria cre = sess.createCriteria(clazz);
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
   
   /**
    * joinConf is a flat list in groups of four: association path, alias, JoinType, join Criterion.
    * Its size must be a multiple of four or get() runs past the end. For example, eight entries
    * create two aliases.
    */
   private List<T> list_(int rowBegin, int nbRow, String taAlias, List<Object>  joinConf, Criterion ...restrictions) throws Exception{
      Session sess =  null;
      try {
         sess =   emSessFactory.reqCurrentSession();
         if ( debug_mode) LOGGER.log(Level.INFO, "--"+ clazz.getName()+ ":: list(begin, nb, restricts): getCurrentSession");
         sess.getTransaction().begin();
         sess.setDefaultReadOnly(true);
         // taAlias names the root entity, so restrictions and join conditions can refer to it as
         // taAlias.property.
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
   
   /**
    * Same as the paged variant above, without first/max results.
    */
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
   
}
