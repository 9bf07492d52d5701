/*
 * Repoints every device whose os is one of the detected duplicate Os rows to that duplicate's
 * master Os. It reads the master-to-duplicates map that OsService.migrate stores in MigrationUtil
 * and logs how many devices were moved.
 */
package com.dalvavio.mobilecontrol.migrator.service;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.migrator.dao.smc5.DeviceDAO;
import com.dalvavio.mobilecontrol.migrator.util.MigrationUtil;
import com.dalvavio.mobilecontrol.migrator.util.SetupLogger;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.Device_;
import com.dalvavio.mobilecontrol.server.os.Os;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeviceService extends GenericService<Device, DeviceDAO> {

	public DeviceService(DBConfig dbConfigSmc5) throws Exception {
		super(new DeviceDAO(dbConfigSmc5));
		logger = Logger.getLogger(DeviceService.class);
	}

	public void migrate() throws Exception {

		// With no duplicates, the step still logs a count of 0.
		if (MigrationUtil.getDuplicateOss().isEmpty()) {
			SetupLogger.log("5", 0, "devices");
			return;
		}

		Set<Map.Entry<Os, List<Os>>> entries = MigrationUtil.getDuplicateOss()
				.entrySet();
		Integer numberOfDevices = 0;
		for (Map.Entry<Os, List<Os>> entry : entries) {
			for (Os duplicateOs : entry.getValue()) {
				// Each duplicate Os gets its own transaction. The devices are never persisted
				// explicitly, so the commit only writes the new os if the fetched devices are
				// managed by this entity manager.
				dao5.getEntityManager().getTransaction().begin();
				List<Device> devices = dao5.getListBySingularAttribute(
						Device.class, Device_.os, duplicateOs);
				for (Device device : devices) {
					device.setOs(entry.getKey());
					logger.info("set os: " + entry.getKey() + " for device: "
							+ device);
					numberOfDevices++;
				}
				dao5.getEntityManager().getTransaction().commit();
			}
		}

		SetupLogger.log("5", numberOfDevices, "devices");
	}
}
