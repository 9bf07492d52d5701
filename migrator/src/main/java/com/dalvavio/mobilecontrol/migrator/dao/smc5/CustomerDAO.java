/*
 * Reads Customer rows from the database described by a DBConfig, using the GenericDAO base for the
 * connection and adding one criteria-API query that finds customer properties by key. The
 * constructor must finish before the query method is used, because the query relies on the
 * inherited builder and em.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyPK_;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty_;

import java.util.List;

import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;

/**
 * CustomerDAO<br>
 */
public class CustomerDAO extends GenericDAO<Customer>
{

	/**
	 * Default constructor to injekt an connection property to parent <code>GenericDAO</code> constructor.
	 * 
	 * @param dbConfig
	 *            <code>DBconfig</code> This parameters contains all data to connect to the DAO Database
	 * @throws Exception
	 */
	public CustomerDAO(DBConfig dbConfig) throws Exception
	{
		super(dbConfig);
		logger = Logger.getLogger(CustomerDAO.class);
	}

	/**
	 * Matches on the propertyKey part of the composite id only, so properties of every customer
	 * with that key are returned.
	 */
	public List<CustomerProperty> getPropertiesByKey(String key)
	{
		CriteriaQuery<CustomerProperty> criteria = builder.createQuery(CustomerProperty.class);
		Root<CustomerProperty> root = criteria.from(CustomerProperty.class);
		criteria.select(root);
		// Starts from an always-true conjunction, so with one condition the filter is just the key
		// equality.
		Predicate predicate = builder.conjunction();
		predicate = builder
		        .and(predicate,
		                builder.equal(root.get(CustomerProperty_.id).get(CustomerPropertyPK_.propertyKey), key));
		criteria.where(predicate);
		// Gives an empty list, not an exception, when no property has the key.
		return em.createQuery(criteria).getResultList();
	}

}
