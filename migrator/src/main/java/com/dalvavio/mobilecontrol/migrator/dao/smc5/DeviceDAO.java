package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.device.Device;

import org.apache.log4j.Logger;

/**
 * DAO for Device entities. It adds nothing beyond GenericDAO.
 */
public class DeviceDAO extends GenericDAO<Device> {

    public DeviceDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        logger = Logger.getLogger(DeviceDAO.class);
    }


}
