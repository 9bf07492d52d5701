/*
 * Prepares a fresh MariaDB database for each test, lets Hibernate create the smc5_jpa schema in
 * it, and fills it with rows that reference a duplicated operating system. The test then runs
 * MigrationSuite in a separate JVM whose working directory holds an mdm.properties pointing at
 * that database. createDatabase and dropDatabase bracket each test and share workDir. The test
 * checks the child process's exit code, its console lines and the os references left in the
 * tables.
 */
package com.dalvavio.mobilecontrol.migrator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Persistence;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs MigrationSuite.main, as bin/migrator does, on a MariaDB database of the older layout (the tables the
 * smc5_jpa entities map) holding two equal operating systems, and reads back what the migration changed.
 */
public class MigrationSuiteTest {

	/**
	 * Needs a MariaDB server on the local default port with a root account and an empty password;
	 * connecting without a database name lets setup drop and create the test database.
	 */
	private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

	private static final String DATABASE = "smc_migrator_test";

	private static final String URL = SERVER + DATABASE + "?useMysqlMetadata=true";

	private Path workDir;

	@Before
	public void createDatabase() throws Exception {
		workDir = Files.createTempDirectory("migrator");
		try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement st = con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + DATABASE);
			st.execute("CREATE DATABASE " + DATABASE);
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("javax.persistence.jdbc.url", URL);
		properties.put("javax.persistence.jdbc.user", "root");
		properties.put("javax.persistence.jdbc.password", "");
		properties.put("javax.persistence.jdbc.driver", "org.mariadb.jdbc.Driver");
		// With create, Hibernate builds every table the smc5_jpa entities map as the factory
		// starts; closing it straight away leaves only the empty schema.
		properties.put("hibernate.hbm2ddl.auto", "create");
		Persistence.createEntityManagerFactory("smc5_jpa", properties).close();
	}

	@After
	public void dropDatabase() throws Exception {
		try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement st = con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + DATABASE);
		}
		FileUtils.deleteQuietly(workDir.toFile());
	}

	/**
	 * Os 2 repeats os 1 (android, "Android", "8.0"); os 3 stands alone. Device 1, profile 1 and its revision
	 * 1 use os 2: afterwards they use os 1 (the revision's [1, 2, 3] holds 1 once), and os 2 is gone.
	 */
	@Test
	public void migrationMovesDuplicateOssToTheirMasterAndRemovesThem() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "root", ""); Statement st = con.createStatement()) {
			// Rows go in parent first: the customer before the criteria set and group that use it,
			// and the managed object and file before the profile rows, so every reference already
			// exists. Only the device, the profile's os relation and one of the revision's three
			// relations point at os 2.
			for (String sql : Arrays.asList(
					"INSERT INTO os (osid, tan, insertdate, name, version, platform) VALUES"
							+ " (1, 0, NOW(), 'Android', '8.0', 'android'), (2, 0, NOW(), 'Android', '8.0', 'android'),"
							+ " (3, 0, NOW(), 'iOS', '11.0', 'ios')",
					"INSERT INTO customer (customerid, tan, insertdate, disabled, externalid, name, description)"
							+ " VALUES (1, 0, NOW(), 0, 'c1', 'customer 1', '')",
					"INSERT INTO compliancecriteriaset (compliancecriteriasetid, tan, insertdate, customerid, name, description)"
							+ " VALUES (1, 0, NOW(), 1, 'default', '')",
					"INSERT INTO devicegroup (devicegroupid, tan, insertdate, customerid, name, compliancecriteriasetcorporateid,"
							+ " compliancecriteriasetemployeeid) VALUES (1, 0, NOW(), 1, 'group 1', 1, 1)",
					"INSERT INTO device (deviceid, tan, insertdate, devicegroupid, osid, name, managed, compliant, easstate,"
							+ " smestate, deviceowner, nacstate, complianceviolationseverity) VALUES (1, 0, NOW(), 1, 2, 'device 1', 'managed', 1,"
							+ " 'ALLOWED_BY_ADMIN', 'ALLOWED_BY_ADMIN', 'corporate', 'ALLOWED_BY_ADMIN', 'COMPLIANT')",
					"INSERT INTO managedobject (managedobjectid, discriminator, tan, insertdate, customerid, name, description,"
							+ " version, managedobjecttype, revision, checksum) VALUES (1, 3, 0, NOW(), 1, 'profile 1', '', '1', 'winphoneProfile', 1, '')",
					"INSERT INTO mdmfile (mdmfileid, tan, insertdate, filename, size, checksum) VALUES (1, 0, NOW(), 'profile.xml', 0, '')",
					"INSERT INTO winphoneprofile (managedobjectid, mdmFile_mdmfileid) VALUES (1, 1)",
					"INSERT INTO managedobjectosrel (managedobjectid, osid) VALUES (1, 2)",
					"INSERT INTO managedobjectrevision (managedobjectrevisionid, discriminator, tan, insertdate, customerid, name,"
							+ " description, version, managedobjectid, managedobjecttype, revision, checksum, revisionaction)"
							+ " VALUES (1, 3, 0, NOW(), 1, 'profile 1', '', '1', 1, 'winphoneProfile', 1, '', 'created')",
					"INSERT INTO winphoneprofilerevision (managedobjectrevisionid, mdmFile_mdmfileid) VALUES (1, 1)",
					"INSERT INTO managedobjectrevisionosrel (managedobjectrevisionid, osid) VALUES (1, 1), (1, 2), (1, 3)")) {
				st.execute(sql);
			}
		}
		Files.write(workDir.resolve("mdm.properties"),
				Arrays.asList("driver=org.mariadb.jdbc.Driver", "url=" + URL, "MDM_DB_USER=root", "MDM_DB_PASS="));

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child JVM reuses this test's class path, so it finds the driver and the migrator
		// classes, and it runs in workDir, where mdm.properties was just written.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), MigrationSuite.class.getName())
				.directory(workDir.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged, so this text holds every message the child prints.
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		// The output serves as the assertion message, so a failing run shows the migrator's log.
		Assert.assertEquals(output, 0, process.waitFor());
		// Steps 2 and 6 of six must each report exactly one operating system; the other step lines
		// are not checked.
		Assert.assertTrue(output, output.contains("[2/6] Migrating 1 operating systems"));
		Assert.assertTrue(output, output.contains("[6/6] Migrating 1 operating systems"));

		try (Connection con = DriverManager.getConnection(URL, "root", "")) {
			// ORDER BY makes the list comparison independent of the order in which rows are
			// stored.
			Assert.assertEquals(Arrays.asList(1L, 3L), longs(con, "SELECT osid FROM os ORDER BY osid"));
			Assert.assertEquals(Arrays.asList(1L), longs(con, "SELECT osid FROM device"));
			Assert.assertEquals(Arrays.asList(1L), longs(con, "SELECT osid FROM managedobjectosrel"));
			// The relations (1,1), (1,2), (1,3) must end as (1,1), (1,3); simply rewriting os 2 to
			// 1 would leave 1 in the list twice.
			Assert.assertEquals(Arrays.asList(1L, 3L), longs(con, "SELECT osid FROM managedobjectrevisionosrel ORDER BY osid"));
		}
	}

	/**
	 * Collects the first column of each row as a long, in the order the query returns them; an
	 * empty result gives an empty list.
	 */
	private static List<Long> longs(Connection con, String sql) throws Exception {
		List<Long> values = new ArrayList<>();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getLong(1));
			}
		}
		return values;
	}
}
