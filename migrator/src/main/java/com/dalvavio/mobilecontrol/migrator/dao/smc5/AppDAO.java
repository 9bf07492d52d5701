package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;

import org.apache.log4j.Logger;

/**
 * AppDAO<br>
 */
public class AppDAO extends GenericDAO<App>
{
	/**
	 * Default constructor to injekt an connection property to parent <code>GenericDAO</code> constructor.
	 * 
	 * @param dbConfig <code>DBconfig</code> This parameters contains all data to connect to the DAO Database
	 * @throws Exception
	 */
	public AppDAO(DBConfig dbConfig) throws Exception
	{
		// The parent builds the connection first. The inherited logger is then switched so
		// messages carry this class's name.
		super(dbConfig);
		logger = Logger.getLogger(AppDAO.class);
	}

}
