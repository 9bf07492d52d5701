/*
 * Applies GenericDAO's inherited operations to Os entities.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.os.Os;

import org.apache.log4j.Logger;

public class OsDAO extends GenericDAO<Os> {

    /**
     * Direct subclassing lets the superclass read Os from its type argument.
     */
    public OsDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        logger = Logger.getLogger(OsDAO.class);
    }


}
