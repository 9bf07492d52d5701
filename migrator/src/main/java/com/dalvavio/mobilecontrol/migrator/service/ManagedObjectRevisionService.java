/*
 * Replaces duplicate Os entries in every managed object revision's os list with their master Os,
 * using the map built by OsService.migrate. All revisions are loaded at once and each is rewritten
 * in memory by the private helper. Only changed revisions are persisted, inside one transaction
 * that commits at the end.
 */
package com.dalvavio.mobilecontrol.migrator.service;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.migrator.dao.smc5.ManagedObjectRevisionDAO;
import com.dalvavio.mobilecontrol.migrator.util.MigrationUtil;
import com.dalvavio.mobilecontrol.migrator.util.SetupLogger;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.os.Os;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ManagedObjectRevisionService extends
		GenericService<ManagedObjectRevision, ManagedObjectRevisionDAO> {

	public ManagedObjectRevisionService(DBConfig dbConfigSmc5) throws Exception {
		super(new ManagedObjectRevisionDAO(dbConfigSmc5));
		logger = Logger.getLogger(ManagedObjectRevisionService.class);
	}

	public void migrate() throws Exception {

		if (MigrationUtil.getDuplicateOss().isEmpty()) {
			SetupLogger.log("4", 0, "managed object revisions");
			return;
		}

		int count = 0;
		List<ManagedObjectRevision> managedObjectRevisions = dao5.getList();
		SetupLogger.log("4", managedObjectRevisions.size(),
				"managed object revisions");
		// One transaction spans the whole loop, which is why the DAO's persist variant without its
		// own transaction is used.
		dao5.getEntityManager().getTransaction().begin();
		for (ManagedObjectRevision managedObjectRevision : managedObjectRevisions) {
			if (removeDuplicateOsFromManagedObjectRevision(managedObjectRevision)) {
				dao5.persistSpecificWithoutOwnTransaction(managedObjectRevision);
				logger.info("update managed object revision: "
						+ managedObjectRevision);
				count++;

				// Every 10,000 changed revisions, a flush writes the pending updates out before
				// the single commit.
				if (count % 10000 == 0) {
					dao5.getEntityManager().flush();
				}
			}
		}

		dao5.getEntityManager().getTransaction().commit();
	}

	/**
	 * Returns true when any os in the revision matches a master by isOsEqual. Example: list [5, 1]
	 * with master 1 and duplicate 5 collects both, removes them and re-adds 1, giving [1]. The id
	 * branch drops an existing copy of the master so it is not listed twice.
	 */
	private boolean removeDuplicateOsFromManagedObjectRevision(
			ManagedObjectRevision managedObjectRevision) {

		boolean managedObjectChange = false;
		Set<Map.Entry<Os, List<Os>>> duplicateOss = MigrationUtil
				.getDuplicateOss().entrySet();
		List<Os> managedObjectRevisionOss = managedObjectRevision.getOss();

		if (managedObjectRevisionOss.isEmpty()) {
			return false;
		}

		for (Map.Entry<Os, List<Os>> entry : duplicateOss) {
			boolean removedOssFromManagedObjectRevision = false;
			Os masterOs = entry.getKey();
			List<Os> toRemove = new ArrayList<>();

			for (Os managedObjectOs : managedObjectRevisionOss) {

				if (OsService.isOsEqual(masterOs, managedObjectOs)) {
					removedOssFromManagedObjectRevision = true;
					managedObjectChange = true;
					logger.info("found duplicate for os: "
							+ managedObjectOs.getName()
							+ " from managed object revision: "
							+ managedObjectRevision);
					toRemove.add(managedObjectOs);

				} else if (masterOs.getOsId().equals(managedObjectOs.getOsId())) {
					toRemove.add(managedObjectOs);
				}
			}

			if (removedOssFromManagedObjectRevision) {
				// Removal waits until iteration ends, since changing the list inside the for-each
				// loop would throw ConcurrentModificationException.
				managedObjectRevisionOss.removeAll(toRemove);
				managedObjectRevisionOss.add(masterOs);
			}
		}
		return managedObjectChange;
	}
}
