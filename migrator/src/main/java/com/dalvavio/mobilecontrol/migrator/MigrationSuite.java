package com.dalvavio.mobilecontrol.migrator;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.migrator.service.DeviceService;
import com.dalvavio.mobilecontrol.migrator.service.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.migrator.service.ManagedObjectService;
import com.dalvavio.mobilecontrol.migrator.service.MdmSystemService;
import com.dalvavio.mobilecontrol.migrator.service.OsService;
import com.dalvavio.mobilecontrol.migrator.util.MigrationUtil;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * MigrationSuite<br>
 * <br>
 * Central method and entry-point for MDM migrator. Does prepare enviroment,
 * <br>
 * setup persistance units and start down-tree-migration.<br>
 * <br>
 * <b>Migration order is:</b><br>
 * MdmSystemService --> OsService --> ManagedObjectService<br>
 * --> ManagedObjectRevision Service --> DeviceService<br>
 */
public class MigrationSuite
{
	/**
	 * SMC5 DB configuration.
	 */
	private static DBConfig SMC5_DB_CONFIG;

	/**
	 * Property name for the driver class of the database.
	 */
	public static final String DRIVER = "driver";

	/**
	 * Property name for the URL of the database.
	 */
	public static final String URL = "url";

	/**
	 * Property name for the user name property of the database.
	 */
	public static final String USERNAME = "MDM_DB_USER";

	/**
	 * Property name for the password property of the database.
	 */
	public static final String PASSWORD = "MDM_DB_PASS";

	/**
	 * Property name for the master URL of the database.
	 */
	public static final String MASTER_URL = "masterurl";

	/**
	 * Property name for the MDM DB name property of the database.
	 */
	public static final String DATABASE = "database";

	// ---------------------------- Static Driver Util
	/**
	 * Auto for driver.
	 */
	private static final String DRIVER_CLASS_AUTO = "auto";
	/**
	 * MYSQL driver class for automatic driver selection.
	 */
	private static final String DRIVER_CLASS_MYSQL = "com.mysql.jdbc.Driver";
	/**
	 * MYSQL database identifier for automatic driver selection.
	 */
	private static final String DRIVER_CLASS_MYSQL_IDENTIFIER = "mysql";
	/**
	 * MS SQL driver class for automatic driver selection.
	 */
	private static final String DRIVER_CLASS_MSSQL = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	/**
	 * MariaDB database identifier for automatic driver selection.
	 */
	private static final String DRIVER_CLASS_MARIADB_IDENTIFIER = "mariadb";
	/**
	 * MariaDB driver for automatic driver selection.
	 */
	private static final String DRIVER_CLASS_MARIA_DB = "org.mariadb.jdbc.Driver";
	// ---------------------------- End of static Driver Util

	/**
	 * Version of migrator.
	 */
	private static final String MIGRATORVERSION = "6.0.16";

	/**
	 * Prepare enviroment for migration, such as <br>
	 * 
	 * <ul>
	 * <li>Creating migratior config and assign to local variable <code>SMC5_DB_CONFIG</code>
	 * <li>Create an EntityManagerFactory for SMC database<br>
	 * </ul>
	 */
	private static void prepareEnviroment()
	{
		// Initiate loggin handler
		MigrationUtil.getInstance().refreshLoggingConfig();
		// Keys missing from the properties default to an empty string, never null, so the later
		// toLowerCase() calls cannot throw on an absent key.
		Properties prop = MigrationUtil.loadMdmProperties();

		// Setup SMC Legacy Database Config
		SMC5_DB_CONFIG = new DBConfig();
		SMC5_DB_CONFIG.setDatabaseUrl(prop.getProperty(URL, ""));
		SMC5_DB_CONFIG.setUserName(prop.getProperty(USERNAME, ""));
		SMC5_DB_CONFIG.setPassword(prop.getProperty(PASSWORD, ""));
		SMC5_DB_CONFIG.setPersistenceUnitName("smc5_jpa");
		// Setup DB Driver
		if ( prop.getProperty(DRIVER, "").toLowerCase().equals(DRIVER_CLASS_AUTO))
		{
			// "mysql" is checked before "mariadb", so a URL containing both gets the MySQL driver.
			if ( prop.getProperty(URL, "").toLowerCase().contains(DRIVER_CLASS_MYSQL_IDENTIFIER))
			{
				SMC5_DB_CONFIG.setDriver(DRIVER_CLASS_MYSQL);
			} else if ( prop.getProperty(URL, "").toLowerCase().contains(DRIVER_CLASS_MARIADB_IDENTIFIER))
			{
				SMC5_DB_CONFIG.setDriver(DRIVER_CLASS_MARIA_DB);
			} else
			{
				// Any URL without either identifier falls through to MS SQL, including an empty or
				// missing URL.
				SMC5_DB_CONFIG.setDriver(DRIVER_CLASS_MSSQL);
			}
		} else
		{
			// A driver other than "auto" is used exactly as configured, without validation; an
			// absent property leaves an empty driver name.
			SMC5_DB_CONFIG.setDriver(prop.getProperty(DRIVER, ""));
		}

		// Instantiate the persistence unit
		MigrationUtil.getInstance().prepareDatabaseConnectionsAndEntityManagers(SMC5_DB_CONFIG);
	}

	/**
	 * Main method for migration process.<br>
	 * <br>
	 * Prepare enviroment and start with mdm Systems down through all object layers of SMC.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		long startTime = System.currentTimeMillis();

		// Prepare enviroment
		prepareEnviroment();

		// Logging starts only after prepareEnviroment(), because the logging config is refreshed
		// there first.
		Logger.getLogger(MigrationSuite.class).info("Start migrator V: " + MIGRATORVERSION);
		// Print process
		System.out.println("Start migrator V: " + MIGRATORVERSION);
		try
		{
			// Load MDM Systems
			MdmSystemService mdmSystemService = new MdmSystemService(SMC5_DB_CONFIG);
			// Each service is closed and released before the next one is created. The steps follow
			// the down-tree order, MDM systems first and devices last.
			mdmSystemService.loadMdmSystem();
			mdmSystemService.close();
			mdmSystemService = null;

			// migrate all Operating Systems
			OsService osService = new OsService(SMC5_DB_CONFIG);
			osService.migrate();
			osService.close();
			osService = null;

			// migrate all SMC Managed Objects
			ManagedObjectService managedObjectService = new ManagedObjectService(SMC5_DB_CONFIG);
			managedObjectService.migrate();
			managedObjectService.close();
			managedObjectService = null;

			// migrate all ManagedObjectRevison
			ManagedObjectRevisionService managedObjectRevisionService = new ManagedObjectRevisionService(SMC5_DB_CONFIG);
			managedObjectRevisionService.migrate();
			managedObjectRevisionService.close();
			managedObjectRevisionService = null;

			// migrate all Devices
			DeviceService deviceService = new DeviceService(SMC5_DB_CONFIG);
			deviceService.migrate();
			deviceService.close();
			deviceService = null;

			// Remove any duplicate operating systems
			osService = new OsService(SMC5_DB_CONFIG);
			// Duplicate operating systems are removed only after devices are migrated, using a new
			// OsService because the first one was already closed.
			osService.removeDuplicateOss();
			osService.close();
			osService = null;

		} catch (Exception e)
		{
			// Any exception from any step aborts the whole migration with exit code -1, so no
			// later step runs.
			Logger.getLogger(MigrationSuite.class).fatal("Unexpected error happened, Migration aborted.", e);
			e.printStackTrace();
			// Failed SMC Migration
			System.exit(-1);
		} finally
		{

			// On the success path this closes every connection and entity manager before the
			// timing is printed.
			MigrationUtil.getInstance().closeDbConnectionsAndEntityManagers();
		}
		// Print migration time for migrator log lines and system out
		long finalTime = System.currentTimeMillis() - startTime;
		// The elapsed time counts from before prepareEnviroment(), so setting up the connections
		// is included.
		printMigrationTime(finalTime);

		// Succesfull SMC Migration
		System.exit(0);
	}

	/**
	 * Formats the migration time as hh:mm:ss and prints log lines.
	 * 
	 * @param finalTime
	 *            Final migration time in milli seconds.
	 */
	private static void printMigrationTime(Long finalTime)
	{
		// Worked example: 3723000 ms gives 1 hour, 2 minutes and 3 seconds, printed as "01:02:03".
		long second = (finalTime / 1000) % 60;
		long minute = (finalTime / (1000 * 60)) % 60;
		// Hours wrap at 24, so a 25-hour run (90000000 ms) prints "01:00:00".
		long hour = (finalTime / (1000 * 60 * 60)) % 24;

		String time = String.format("%02d:%02d:%02d", hour, minute, second, finalTime);

		Logger.getLogger(MigrationSuite.class).info("Migration finished in: " + time);
		System.out.println("Migration finished in: " + time);
	}
}
