package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;

import org.apache.log4j.Logger;

/**
 * 
 * AndroidProfileDAO<br>
 */
public class AndroidProfileDAO extends GenericDAO<AndroidProfile>
{

    /**
	 * Default constructor to injekt an connection property to parent <code>GenericDAO</code> constructor.
	 * 
	 * @param dbConfig <code>DBconfig</code> This parameters contains all data to connect to the DAO Database
	 * @throws Exception
	 */
	public AndroidProfileDAO(DBConfig dbConfig) throws Exception
	{
		// The parent constructor runs first; after it returns, the inherited logger is switched to
		// this class's name.
		super(dbConfig);
		logger = Logger.getLogger(AndroidProfileDAO.class);
	}

}
