/*
 * Binds GenericDAO's inherited queries, merges and persists to InstalledProfile entities.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;

import org.apache.log4j.Logger;

public class InstalledProfileDAO extends GenericDAO<InstalledProfile> {

    public InstalledProfileDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        // Replaced after super returns, so inherited methods log under this class.
        logger = Logger.getLogger(InstalledProfileDAO.class);
    }


}
