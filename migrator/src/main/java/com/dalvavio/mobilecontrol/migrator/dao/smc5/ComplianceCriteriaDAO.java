package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;

import org.apache.log4j.Logger;

/**
 * ComplianceCriteriaDAO<br>
 */
public class ComplianceCriteriaDAO extends GenericDAO<ComplianceCriteria>
{

	/**
	 * Default constructor to injekt an connection property to parent <code>GenericDAO</code> constructor.
	 * 
	 * @param dbConfig
	 *            <code>DBconfig</code> This parameters contains all data to connect to the DAO Database
	 * @throws Exception
	 */
	public ComplianceCriteriaDAO(DBConfig dbConfig) throws Exception
	{
		// After the parent constructor finishes, the inherited logger is switched to this class.
		// Later messages name ComplianceCriteriaDAO.
		super(dbConfig);
		logger = Logger.getLogger(ComplianceCriteriaDAO.class);
	}

}
