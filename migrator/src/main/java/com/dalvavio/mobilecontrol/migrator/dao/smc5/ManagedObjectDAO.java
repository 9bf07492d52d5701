/*
 * Applies GenericDAO's shared entity manager operations to ManagedObject entities.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;

import org.apache.log4j.Logger;

public class ManagedObjectDAO extends GenericDAO<ManagedObject> {

    /**
     * The superclass constructor may run session SQL first, so construction can throw.
     */
    public ManagedObjectDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        logger = Logger.getLogger(ManagedObjectDAO.class);
    }

}
