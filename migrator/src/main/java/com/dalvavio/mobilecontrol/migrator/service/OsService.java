/*
 * Finds Os rows that differ only in id and records them in MigrationUtil as a map from a master Os
 * to its duplicates. Later it deletes those duplicates. migrate fills the map that
 * removeDuplicateOss and the other services read.
 */
package com.dalvavio.mobilecontrol.migrator.service;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.migrator.dao.smc5.OsDAO;
import com.dalvavio.mobilecontrol.migrator.util.MigrationUtil;
import com.dalvavio.mobilecontrol.migrator.util.SetupLogger;
import com.dalvavio.mobilecontrol.server.os.Os;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class OsService extends GenericService<Os, OsDAO> {

	/**
	 * This is a field rather than a local because the forEach lambda in removeDuplicateOss
	 * increments it. migrate uses its own local of the same name.
	 */
	int numberOfOss = 0;

	public OsService(DBConfig dbConfigSmc5) throws Exception {
		super(new OsDAO(dbConfigSmc5));
		logger = Logger.getLogger(OsService.class);
	}

	OsService() {
		super();
	}

	public void removeDuplicateOss() {
		numberOfOss = 0;

		if (MigrationUtil.getDuplicateOss().isEmpty()) {
			SetupLogger.log("6", 0, "operating systems");
			return;
		}

		Set<Map.Entry<Os, List<Os>>> set = MigrationUtil.getDuplicateOss()
				.entrySet();

		dao5.getEntityManager().getTransaction().begin();
		// @formatter:off
		set.stream()
				.map(entry -> entry.getValue())
				.flatMap(list -> list.stream())
				.forEach(os -> {
					// Each duplicate is fetched again by id, so remove receives an instance from
					// this DAO's entity manager.
					dao5.remove(dao5.findSpecific(Os.class, os.getOsId()));
					logger.info("remove duplicate os: " + os);
					numberOfOss++;
				});
		// @formatter:on

		SetupLogger.log("6", numberOfOss, "operating systems");
		dao5.getEntityManager().getTransaction().commit();
	}

	@Override
	public void migrate() throws Exception {
		logger.info("migrate()");

		List<Os> oss = dao5.getList();
		Set<Long> osIdsToSkip = new HashSet<>();
		Map<Os, List<Os>> duplicateOs = new HashMap<>();
		int numberOfOss = 0;
		// Example: ids 1, 2 and 3 with equal platform, name and version give master 1 with
		// duplicates [2, 3]. Since 2 and 3 are then in osIdsToSkip, they never become masters, and
		// the count is 2.
		for (Os os1 : oss) {

			if (osIdsToSkip.contains(os1.getOsId())) {
				continue;

			} else {
				List<Os> listDuplicateOs = new ArrayList<>();

				for (Os os2 : oss) {
					if (!osIdsToSkip.contains(os1.getOsId())
							&& isOsEqual(os1, os2)) {

						osIdsToSkip.add(os2.getOsId());
						listDuplicateOs.add(os2);
						logger.info("duplicate os: " + os2 + ", master-os: "
								+ os1);
						numberOfOss++;
					}
				}
				if (listDuplicateOs.size() > 0) {
					osIdsToSkip.add(os1.getOsId());
					duplicateOs.put(os1, listDuplicateOs);
				}
			}
		}

		MigrationUtil.setDuplicateOss(duplicateOs);
		SetupLogger.log("2", numberOfOss, "operating systems");
	}

	/**
	 * Two Os count as duplicates only with different ids and equal platform, name and version. An
	 * Os compared with itself gives false.
	 */
	public static boolean isOsEqual(Os os1, Os os2) {
		if (!os1.getOsId().equals(os2.getOsId())
				&& os1.getPlatform().equals(os2.getPlatform())
				&& os1.getName().equals(os2.getName())
				&& os1.getVersion().equals(os2.getVersion())) {
			return true;
		} else {
			return false;
		}
	}
}
