package com.daldaria.db;

/** One session factory for the tests, from the tests' hibernate.cfg.xml. */
public class TestDB {

	private static FactoryEMSession factory;

	public static synchronized FactoryEMSession reqFactory() {
		if (factory == null) {
			FactoryEMHibernate hb = new FactoryEMHibernate();
			hb.doInitSessionFactory("hibernate.cfg.xml");
			factory = hb.reqEMSessionFactory();
		}
		return factory;
	}

	/** Empties the test table. */
	public static void doClear() throws Exception {
		new EntityDAO<TaTestItem>(reqFactory(), TaTestItem.class).reqExecuteSQL("delete from TA_TEST_ITEM");
	}
}
