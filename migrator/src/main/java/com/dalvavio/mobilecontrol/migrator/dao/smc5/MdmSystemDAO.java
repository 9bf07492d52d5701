/*
 * Applies GenericDAO's inherited operations to MdmSystem entities via the shared entity manager.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;

import org.apache.log4j.Logger;

public class MdmSystemDAO extends GenericDAO<MdmSystem> {

    public MdmSystemDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        // Inherited methods log under this class from here on.
        logger = Logger.getLogger(MdmSystemDAO.class);
    }


}
