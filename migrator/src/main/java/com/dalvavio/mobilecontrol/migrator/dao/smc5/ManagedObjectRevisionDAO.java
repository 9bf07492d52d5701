/*
 * Applies GenericDAO's listing, merge, persist and lookup methods to ManagedObjectRevision
 * entities.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;

import org.apache.log4j.Logger;

public class ManagedObjectRevisionDAO extends GenericDAO<ManagedObjectRevision> {

    public ManagedObjectRevisionDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        // Swapped in after super returns, so inherited methods log under this class.
        logger = Logger.getLogger(ManagedObjectRevisionDAO.class);
    }


}
