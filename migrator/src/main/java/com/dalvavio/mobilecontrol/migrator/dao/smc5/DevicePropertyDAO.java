package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyPK_;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty_;

import java.util.List;

import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;

/**
 * DevicePropertyDAO<br>
 */
public class DevicePropertyDAO extends GenericDAO<DeviceProperty>
{
	/**
	 * Default constructor to injekt an connection property to parent <code>GenericDAO</code> constructor.
	 * 
	 * @param dbConfig <code>DBconfig</code> This parameters contains all data to connect to the DAO Database
	 * @throws Exception 
	 */
	public DevicePropertyDAO(DBConfig dbConfig) throws Exception
	{
		// The parent constructor runs first; after it returns, the inherited logger is switched to
		// this class's name.
		super(dbConfig);
		logger = Logger.getLogger(DevicePropertyDAO.class);
	}

	/**
	 * Return all properties with the given property key <br>
	 * 
	 * @param propertyKey
	 * @return matching device properties
	 */
	public List<DeviceProperty> getListByPropertyKey(String propertyKey)
	{
		// Matches on the key part of the composite id, so one entry per device that has the key.
		CriteriaQuery<DeviceProperty> criteria = builder.createQuery(DeviceProperty.class);
		Root<DeviceProperty> root = criteria.from(DeviceProperty.class);
		criteria.select(root);
		
		criteria.where(builder.equal(root.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),propertyKey));

		return em.createQuery(criteria).getResultList();
	}
	
	/**
	 * Device id and property key together form the composite id, so at most one row can match.
	 */
	public DeviceProperty getPropertyByDeviceIDAndKey(Long deviceId, String propertyKey)
	{
		CriteriaQuery<DeviceProperty> criteria = builder.createQuery(DeviceProperty.class);
		Root<DeviceProperty> root = criteria.from(DeviceProperty.class);
		criteria.select(root);

		// The query starts from an always-true conjunction, and each and() adds one part of the
		// composite key.
		Predicate predicate = builder.conjunction();
		predicate = builder.and(predicate,builder.equal(root.get(DeviceProperty_.id).get(DevicePropertyPK_.deviceId), deviceId));
		predicate = builder.and(predicate,builder.equal(root.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),propertyKey));

        criteria.where(predicate);

		// getSingleResult() throws NoResultException when the device has no such property; callers
		// must handle that instead of checking for null.
		return em.createQuery(criteria).getSingleResult();
	}

}
