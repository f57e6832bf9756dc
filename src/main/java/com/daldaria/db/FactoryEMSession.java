/*
 * Holds the Hibernate SessionFactory set by FactoryEMHibernate and hands out sessions from it;
 * every session getter returns null until a factory has been set. doReleaseSession ends a
 * session's work according to one of the three DO_SESSION constants.
 */
package com.daldaria.db;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class FactoryEMSession {
	private SessionFactory hbSessFact;
	private FactoryEMHibernate hbFact;
	public static final int DO_SESSION_CLOSE = 1;
	public static final int DO_SESSION_COMMIT = 2;
	public static final int DO_SESSION_ROLLBACK = 3;
	
	public FactoryEMSession(FactoryEMHibernate hbF) {
		hbFact = hbF;
	}

	public void doSetHBSessionFactory(SessionFactory hnSessFact){
		hbSessFact = hnSessFact;
	}
	
	public void doSetHibernateFactory(FactoryEMHibernate hbF){
		hbFact = hbF;
	}
	
	public Session reqCurrentSession() {
		if(hbSessFact==null) return null;
		return hbSessFact.getCurrentSession();
	}
	
	public Session reqSessionByOpen() {
		if(hbSessFact==null) return null;
		return hbSessFact.openSession();
	}
	
	/**
	 * Commit and rollback act on the session's current transaction but do not close the session.
	 * An option other than the three constants does nothing.
	 */
	public void doReleaseSession(Session s, int option) {
		switch (option){
		case DO_SESSION_CLOSE:
			s.close();
			break;
		case DO_SESSION_COMMIT:
			s.getTransaction().commit();
			break;
		case DO_SESSION_ROLLBACK:
			s.getTransaction().rollback();
			break;
		}
	}
	
	/**
	 * Begins a transaction on the current session, so callers end it through doReleaseSession with
	 * the commit or rollback option.
	 */
	public Session reqCurrentSessionAndBeginTransaction() {
		if(hbSessFact==null) return null;
		Session s = hbSessFact.getCurrentSession();
		s.getTransaction().begin();
		return s;
	}

	
}
