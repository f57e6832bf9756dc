/*
 * A Hibernate-mapped entity over TA_TEST_ITEM, used by the DAO, transform and index tests. Its id
 * comes from a database identity column, so reqRef is null until the entity is persisted. Tests
 * install a DAO in the static field through doSetDAO.
 */
package com.daldaria.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/** The tests' entity, with I_ID, I_DB_Flag and I_Parent. */
@Entity
@Table(name = "TA_TEST_ITEM")
public class TaTestItem extends EntityAbstract<TaTestItem> {
	private static final long serialVersionUID = 1L;

	/**
	 * Static and shared, so each test that uses it replaces it in its own setup.
	 */
	public static EntityDAO<TaTestItem> DAO;

	public static void doSetDAO(EntityDAO<TaTestItem> dbDAO) {
		DAO = dbDAO;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "I_ID", nullable = false)
	private Integer I_ID;

	@Column(name = "T_Name")
	private String T_Name;

	@Column(name = "I_Val")
	private Integer I_Val;

	@Column(name = "F_Price")
	private Double F_Price;

	@Column(name = "I_DB_Flag")
	private Integer I_DB_Flag;

	@Column(name = "I_Parent")
	private Integer I_Parent;

	@Transient
	private List<EntityAbstract> O_Children = new ArrayList<>();

	public TaTestItem() {
	}

	public TaTestItem(String name, Integer val, Double price) throws Exception {
		// I_DB_Flag starts at 0, so a soft-deleted row is told apart by the value 1.
		reqSetAttr("T_Name", name, "I_Val", val, "F_Price", price, "I_DB_Flag", 0);
	}

	@Override
	public Serializable reqRef() {
		return I_ID;
	}

	@Override
	public void doMergeWith(TaTestItem ent) {
		T_Name = ent.T_Name;
		I_Val = ent.I_Val;
		F_Price = ent.F_Price;
	}
}
