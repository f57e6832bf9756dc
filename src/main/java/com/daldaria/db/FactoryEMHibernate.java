/*
 * Builds the Hibernate SessionFactory and passes it to a FactoryEMSession that this object creates
 * and owns. Initialisation can start at any stage of one chain: a config resource path, a service
 * registry, built metadata or a finished SessionFactory. Each stage feeds the next until the
 * factory is stored both here and in the FactoryEMSession. Any failure is logged and rethrown as
 * ExceptionInInitializerError.
 */
package com.daldaria.db;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyJpaCompliantImpl;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

public class FactoryEMHibernate {
	private static final Logger LOGGER = Logger.getLogger(FactoryEMHibernate.class.getName());
	/**
	 * Created once in the constructor with a back reference to this object, so the same instance
	 * is returned before and after initialisation; its session getters return null until a factory
	 * has been set.
	 */
	private final FactoryEMSession emSessionFactory;
	private SessionFactory hbSessionFactory;

	public FactoryEMHibernate(){
		emSessionFactory = new FactoryEMSession(this);
	}
	
	public synchronized void doInitSessionFactory(String xmlPath){
		initSessionFactory(xmlPath);
	}
	
	public synchronized void doInitSessionFactory(StandardServiceRegistry standardRegistry){
		initSessionFactory(standardRegistry);
	}
	
	public synchronized void doInitSessionFactory(Metadata metadata){
		initSessionFactory(metadata);
	}
	
	public synchronized void doInitSessionFactory(SessionFactory hbSF){
		initSessionFactory(hbSF);
	}
	
	private synchronized void initSessionFactory(String xmlPath){
		try{
			// A null or empty path falls back to the hibernate.cfg.xml resource.
			if(xmlPath == null || xmlPath.length() == 0)
				xmlPath="hibernate.cfg.xml";
			LOGGER.info("--- Initial initSessionFactory with " + xmlPath);
			StandardServiceRegistry standardRegistry = new StandardServiceRegistryBuilder()
			.configure(xmlPath).build();
			initSessionFactory(standardRegistry);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"-- Initial SessionFactory creation failed:" + ex.getMessage());
			LOGGER.log(Level.SEVERE,ex.getStackTrace().toString());
			// ExceptionInInitializerError is an Error, not an Exception, so when a later stage
			// throws it, the catch blocks of the earlier stages do not catch it again. The failure
			// is therefore logged and wrapped only once.
			throw new ExceptionInInitializerError(ex);
		}
	}
	
	 
	private synchronized void initSessionFactory(StandardServiceRegistry standardRegistry){
		try{
	        // The JPA-compliant implicit naming strategy is applied only on this path. Metadata or
	        // a SessionFactory passed in directly keeps whatever naming it was built with.
	        Metadata metadata = new MetadataSources( standardRegistry )
	                   .getMetadataBuilder()
	                   .applyImplicitNamingStrategy( ImplicitNamingStrategyJpaCompliantImpl.INSTANCE )
	                   .build();
	        initSessionFactory(metadata);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"-- Initial SessionFactory creation failed:" + ex.getMessage());
			LOGGER.log(Level.SEVERE,ex.getStackTrace().toString());
			throw new ExceptionInInitializerError(ex);
		}
	}
		
	private synchronized void initSessionFactory(Metadata metadata) {
		try {
		    hbSessionFactory = metadata.getSessionFactoryBuilder().build();
		    emSessionFactory.doSetHBSessionFactory(hbSessionFactory);
		} catch (Exception ex) {
	    	LOGGER.log(Level.SEVERE,"-- Initial SessionFactory creation failed:" + ex.getMessage());
	    	LOGGER.log(Level.SEVERE,ex.getStackTrace().toString());
	        throw new ExceptionInInitializerError(ex);
	    }
	}
	
	private synchronized void initSessionFactory(SessionFactory hbSF) {
		try {
			hbSessionFactory = hbSF;
			emSessionFactory.doSetHBSessionFactory(hbSessionFactory);
		    } catch (Exception ex) {
	    	LOGGER.info("Initial SessionFactory creation failed." + ex);
	    	LOGGER.log(Level.SEVERE,ex.getMessage(), ex.getStackTrace());
	        throw new ExceptionInInitializerError(ex);
	    }
	}
		
	public void doCloseSessionFactory(){
		try { 
			// A failure while closing is only logged. The reference stays set here and in the
			// FactoryEMSession after the factory is closed.
			if(hbSessionFactory!=null)hbSessionFactory.close();
		} catch (Exception ex) {
	    	LOGGER.info("Closing SessionFactory failed." + ex);
	    	LOGGER.log(Level.SEVERE,ex.getMessage(), ex.getStackTrace());
	    }
	}
	
	public synchronized FactoryEMSession reqEMSessionFactory(){
		return emSessionFactory;
	}

}
