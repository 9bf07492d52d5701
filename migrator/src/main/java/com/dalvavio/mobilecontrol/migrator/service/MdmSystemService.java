/*
 * Loads all MdmSystem rows, indexes them by param key and publishes the map through the
 * MigrationUtil singleton. It migrates nothing itself.
 */
package com.dalvavio.mobilecontrol.migrator.service;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.migrator.dao.smc5.MdmSystemDAO;
import com.dalvavio.mobilecontrol.migrator.util.MigrationUtil;
import com.dalvavio.mobilecontrol.migrator.util.SetupLogger;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MdmSystemService extends GenericService<MdmSystem, MdmSystemDAO> {

	public MdmSystemService(DBConfig dbConfig5) throws Exception {
		super(new MdmSystemDAO(dbConfig5));
		logger = Logger.getLogger(MdmSystemService.class);
	}

	public void loadMdmSystem() throws Exception {
		Map<String, MdmSystem> mdmSystemMap = new HashMap<>();

		try {
			List<MdmSystem> mdmSystems = dao5.getList();
			SetupLogger.logInit(mdmSystems.size());
			logger.info("load " + mdmSystems.size() + " mdmSystem properties");

			for (MdmSystem mdmSystem : mdmSystems) {
				// If two rows share a param key, the one later in list order replaces the earlier
				// one in the map.
				mdmSystemMap.put(mdmSystem.getParamKey(), mdmSystem);
			}

			MigrationUtil.getInstance().setMdmSystem5Map(mdmSystemMap);
		} catch (Exception e) {
			// Failures are logged as fatal and rethrown unchanged, so the caller still sees the
			// original exception.
			logger.fatal("unexpected error happened", e);
			throw e;
		}
	}

	@Override
	public void migrate() throws Exception {
		// Stummes Ueberschreiben der Vaterklasse.
	}

}
