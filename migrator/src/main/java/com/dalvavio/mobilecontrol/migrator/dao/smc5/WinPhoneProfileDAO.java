/*
 * Applies GenericDAO's inherited reads and writes to WindowsPhoneProfile entities.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;

import org.apache.log4j.Logger;

public class WinPhoneProfileDAO extends GenericDAO<WindowsPhoneProfile> {

    public WinPhoneProfileDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        // Set after super returns, so inherited logging uses this class name.
        logger = Logger.getLogger(WinPhoneProfileDAO.class);
    }


}
