package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;

import org.apache.log4j.Logger;

/**
 * AssignedObjectDAO<br>
 */
public class AssignedObjectDAO extends GenericDAO<AssignedObject>
{
	/**
	 * Default constructor to injekt an connection property to parent <code>GenericDAO</code> constructor.
	 * 
	 * @param dbConfig <code>DBconfig</code> This parameters contains all data to connect to the DAO Database
	 * @throws Exception
	 */
	public AssignedObjectDAO(DBConfig dbConfig) throws Exception
	{
		// The parent constructor runs before the inherited logger is replaced. Log output then
		// names AssignedObjectDAO.
		super(dbConfig);
		logger = Logger.getLogger(AssignedObjectDAO.class);
	}

}
