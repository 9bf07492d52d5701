/*
 * Rewrites the os list of every managed object so that duplicate Os rows are replaced by their
 * master, using the map OsService.migrate stores in MigrationUtil. Changed objects are persisted
 * inside one transaction, flushed in batches and committed once after the loop.
 */
package com.dalvavio.mobilecontrol.migrator.service;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.migrator.dao.smc5.ManagedObjectDAO;
import com.dalvavio.mobilecontrol.migrator.util.MigrationUtil;
import com.dalvavio.mobilecontrol.migrator.util.SetupLogger;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.os.Os;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ManagedObjectService extends
		GenericService<ManagedObject, ManagedObjectDAO> {

	public ManagedObjectService(DBConfig dbConfigSmc5) throws Exception {
		super(new ManagedObjectDAO(dbConfigSmc5));
		logger = Logger.getLogger(ManagedObjectService.class);
	}

	public void migrate() throws Exception {

		if (MigrationUtil.getDuplicateOss().isEmpty()) {
			SetupLogger.log("3", 0, "managed objects");
			return;
		}

		int count = 0;
		List<ManagedObject> managedObjects = dao5.getList();
		SetupLogger.log("3", managedObjects.size(), "managed objects");
		// The persist call inside the loop uses the variant without its own transaction, because
		// this outer transaction covers every update.
		dao5.getEntityManager().getTransaction().begin();
		for (ManagedObject managedObject : managedObjects) {
			if (removeDuplicateOsFromManagedObject(managedObject)) {
				dao5.persistSpecificWithoutOwnTransaction(managedObject);
				logger.info("update managed object: " + managedObject);
				count++;

				if (count % 10000 == 0) {
					dao5.getEntityManager().flush();
				}
			}
		}

		dao5.getEntityManager().getTransaction().commit();

	}

	/**
	 * Example: with master 1 having duplicate 5, an os list [1, 5] collects 5 through isOsEqual
	 * and 1 through the id check. It ends as [1], and the method returns true. A list with no
	 * duplicates is left untouched and returns false.
	 */
	private boolean removeDuplicateOsFromManagedObject(
			ManagedObject managedObject) {

		boolean managedObjectChange = false;
		Set<Map.Entry<Os, List<Os>>> duplicateOss = MigrationUtil
				.getDuplicateOss().entrySet();
		List<Os> managedObjectOss = managedObject.getOss();

		if (managedObjectOss.isEmpty()) {
			return false;
		}

		for (Map.Entry<Os, List<Os>> entry : duplicateOss) {
			boolean removedOssFromManagedObject = false;
			Os masterOs = entry.getKey();
			List<Os> toRemove = new ArrayList<>();
			for (Os managedObjectOs : managedObjectOss) {

				if (OsService.isOsEqual(masterOs, managedObjectOs)) {
					removedOssFromManagedObject = true;
					managedObjectChange = true;
					logger.info("found duplicate for os: "
							+ managedObjectOs.getName()
							+ " from managed object: " + managedObject);
					toRemove.add(managedObjectOs);

				} else if (masterOs.getOsId().equals(managedObjectOs.getOsId())) {
					toRemove.add(managedObjectOs);
				}
			}

			if (removedOssFromManagedObject) {
				// Entries are collected first and removed after the loop, because removing them
				// during the for-each would throw ConcurrentModificationException.
				managedObjectOss.removeAll(toRemove);
				managedObjectOss.add(masterOs);
			}
		}
		return managedObjectChange;
	}
}
