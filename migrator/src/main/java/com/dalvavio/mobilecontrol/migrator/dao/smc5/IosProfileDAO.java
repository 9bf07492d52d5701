/*
 * Binds GenericDAO's inherited reads and writes to IosProfile, taken reflectively from the type
 * argument.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;

import org.apache.log4j.Logger;

public class IosProfileDAO extends GenericDAO<IosProfile> {

    public IosProfileDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        // Inherited methods then log under this class.
        logger = Logger.getLogger(IosProfileDAO.class);
    }


}
