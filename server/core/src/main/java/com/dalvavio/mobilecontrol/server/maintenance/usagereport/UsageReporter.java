/*
 * Builds and sends a periodic usage report from the master cluster node. reportUsage checks the
 * node role and the time since the last report. createReport then assembles four UsageReportModule
 * entries: one detailed SMC module, built from named JPA queries, list beans, OS lists and JDBC
 * metadata, and three modules that differ only in a per-app device count. postReport sends the
 * report's JSON to the configured URL with an HTTP POST. Only after that succeeds are the
 * last-call timestamp stored and the cleanup step run.
 */
package com.dalvavio.mobilecontrol.server.maintenance.usagereport;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.cluster.NodeInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.UserList;
import com.dalvavio.mobilecontrol.server.customer.CustomerList;
import com.dalvavio.mobilecontrol.server.database.DatabaseGateway;
import com.dalvavio.mobilecontrol.server.device.DeviceList;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.license.LicenseList;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.sql.DataSource;

import org.jboss.logging.Logger;

/**
 * A singleton with container-managed concurrency and no lock annotation gets the default write
 * lock, so calls into this bean run one at a time. Methods run outside a transaction unless they
 * override it. DependsOn makes the container initialize the MdmSystemConfiguration singleton
 * before this bean.
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class UsageReporter implements Serializable {

	/**
	 * Logged when the database gateway returns an empty list for the used-space query; the schema
	 * size is then left unset rather than set to zero.
	 */
	private static final String SIZE_QUERY_PERMISSION_ERROR = "size query did not return any result. " +
			"The minimum permissions that are required are CREATE DATABASE, ALTER ANY DATABASE, or VIEW ANY DEFINITION on master scheme.";

	private static final long serialVersionUID = 8530167348999832380L;

	/**
	 * Bounds only the connect phase of the report POST; postReport sets no read timeout.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5000;

	/**
	 * Lowercase substring matched against the lowercased product string; for example "Microsoft
	 * SQL Server 15.0" contains it, which selects the MS SQL used-space query.
	 */
	private static final String MSSQL = "microsoft";

	/**
	 * Checked only after the MS SQL substring has failed to match, and selects the MySQL
	 * used-space query.
	 */
	private static final String MYSQL = "mysql";

	@Inject
	private Logger logger;

	@EJB
	private DeviceList deviceList;

	@EJB
	private CustomerList customerList;

	@EJB
	private UserList userList;

	@EJB
	private OsList osList;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private MdmSystemConfiguration configuration;

	@EJB
	private LicenseList licenseList;

	@Inject
	private ClusterNodeController clusterNodeController;


	@EJB
	private DatabaseGateway databaseGateway;

	@Inject
	private HttpConnectionFactory httpConnectionFactory;

	/**
	 * Runs in a new transaction of its own. An IOException from building or posting the report
	 * propagates to the caller. Any other failure, including a non-200 response, is only logged,
	 * and the method returns normally.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void reportUsage() throws IOException {

		// usage report only for master node
		if (!clusterNodeController.isMasterNode()) {
			logger.debug("skipping usage report update because this is not the master node");
			return;
		}

		// check if usage report is needed
		long lastCall = configuration.getCoreUsageReportLastCall();
		// The threshold is one hour shorter than the configured interval. With 24 hours, a report
		// is sent once 23 hours (82,800,000 ms) have passed since the last call. With an interval
		// of 1 the threshold is 0, so every run reports.
		if (System.currentTimeMillis() - lastCall < (3600000L * (configuration.getCoreUsageReportIntervalHours() - 1))) {
			logger.info("last usage report was " + new Date(lastCall) + ", checking again in 24 hours");
		} else {

			logger.info("last usage report was " + new Date(lastCall) + ", reporting now");

			try {
				// All counting queries run here, before anything is sent, so a failure in this
				// step skips both the post and the timestamp update.
				UsageReport report = createReport();
				logger.info("reporting usage \"" + report.toJsonString() + "\"");
				// On a non-200 status postReport throws a plain Exception. The generic catch below
				// logs it instead of propagating it.
				postReport(report);

				// set last call configuration
				configuration
						.setConfiguration("config.core.usageReport.lastCall", String.valueOf(System
								.currentTimeMillis()), "system");

				// Reached only when the post succeeded and the current time in milliseconds was
				// stored under the lastCall key. A failed or rejected post therefore keeps the old
				// timestamp, and the next run reports again.
				cleanup();
			} catch (IOException e) {
				// Rethrown unchanged so that I/O failures reach the caller instead of being
				// swallowed by the catch below.
				throw e;
			} catch (Exception e) {
				logger.error("could not report usage", e);
			}
		}

		logger.info("UsageReporter finished");

	}

	/**
	 * Some clean up maintenance
	 */
	private void cleanup() {
		// Called only after a successful post, so it always runs after createSMCModule has counted
		// users with the SGN sync flag property.
		userList.deleteSgnSyncFlagProperties();
	}

	private UsageReport createReport() {
		// The report carries the configured server FQDN, and its modules are added in the order
		// SMC, SME, SMSec, SSE.
		UsageReport report = new UsageReport(configuration.getCoreServerFqdn());

		report.addModule(createSMCModule());

		/*
		 * These Modules are distinct from each other only by the number of
		 * devices that have the according app.
		 */
		report.addModule(createSMEModule());
		report.addModule(createSMSecModule());
		report.addModule(createSSEModule());

		return report;
	}

	/**
	 * @return usage report module "SMC"
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	private UsageReportModule createSMCModule() {

		String smcVersion = null;
		try {
			// A failed version lookup is only logged, and the module then reports the version as
			// "unknown".
			smcVersion = ClusterNodeController.getSmcVersion();
		} catch (Exception e) {
			logger.warn("could not get SMC version", e);
		}

		Collection<NodeInformation> nodes = clusterNodeController.getAllActiveNodes();

		UsageReportModule smcModule = new UsageReportModule("SMC", deviceList.countDevices());
		// Uses the OS description of whichever node the iterator returns first. With no active
		// nodes, next() throws NoSuchElementException, which reportUsage logs as a failed report.
		smcModule.setServerOsName(nodes.iterator().next().getOsDescription());
		smcModule.setServerNodes(nodes.size());
		smcModule.setVersion((smcVersion != null) ? smcVersion : "unknown");

		TypedQuery<Number> tq;

		// check for trial license
		smcModule.setTrial(licenseList.isTrial());
		smcModule.setUsedLicenses(licenseList.countUsedLicenses());

		// number of customers of this installation
		tq = em.createNamedQuery("Customer.countAllCustomers", Number.class);
		// Each named query yields a Number, and longValue() turns whatever numeric type the
		// provider returns into a long count.
		smcModule.setCustomers(tq.getSingleResult().longValue());

		// number of VPP customers of this installation
		tq = em.createNamedQuery("Customer.countAllByPropertyNotEmpty", Number.class);
		tq.setParameter("param1", "apple.vpp.stoken");
		smcModule.setVppCustomers(tq.getSingleResult().longValue());

		// number of SGN customers of this installation
		tq = em.createNamedQuery("Customer.countAllByPropertyNotEmpty", Number.class);
		tq.setParameter("param1", "sgn.serverUrl");
		smcModule.setSgnCustomers(tq.getSingleResult().longValue());

		// number of Knox Premium customers of this installation
		tq.setParameter("param1", "samsung.knox.licenseKey");
		// Reuses the query object from the SGN count and only rebinds param1, so the same
		// not-empty query runs again for the Knox license key.
		smcModule.setKnoxPremiumCustomers(tq.getSingleResult().longValue());

		// These counts go through the list beans with an exact value to match, instead of the
		// not-empty named query used above.
		smcModule.setBaiduPushCustomers(
				customerList.countCustomersWithPropertyValue("android.baiduPushEnabled", "true").longValue());

		smcModule.setSupervisedDevices(
				deviceList.countDevicesWithPropertyValue("IsSupervised", "true").longValue());

		smcModule.setKnoxCapableDevices(
				deviceList.countDevicesWithPropertyValue("knox_available", "true").longValue());

		smcModule.setKnoxActivatedDevices(
				deviceList.countDevicesWithPropertyValue("knox_container_state", "CONTAINER_ACTIVE").longValue());

		// number of users with sync flag which have a saved SGN keyring
		smcModule.setSgnKeyringUsers(userList.countUsersWithSgnSyncFlagProperty());

		// number of android devices of this installation
		tq = em.createNamedQuery("Device.countAllByPlatform", Number.class);
		tq.setParameter("param1", OsPlatform.android);
		// One query instance serves all four platform counts; the lines below only rebind param1
		// to the next OsPlatform.
		smcModule.setAndroidDevices(tq.getSingleResult().longValue());

		// number of IOS devices of this installation
		tq.setParameter("param1", OsPlatform.ios);
		smcModule.setIosDevices(tq.getSingleResult().longValue());

		// number of Windows Phone devices of this installation
		tq.setParameter("param1", OsPlatform.windowsphone);
		smcModule.setWpDevices(tq.getSingleResult().longValue());

		// number of Windows Desktop devices of this installation
		tq.setParameter("param1", OsPlatform.windowsdesktop);
		smcModule.setWdDevices(tq.getSingleResult().longValue());

		// list android devices by operating system
		List<Os> oss = osList.list(OsPlatform.android);

		// The TreeMap orders versions as strings, so "10.0" sorts before "9.0". If two Os entries
		// share a version string, the later count replaces the earlier one instead of adding to
		// it.
		SortedMap<String, Long> androidOs = new TreeMap<String, Long>();
		for (Os os : oss) {
			// A new named query runs for each Os, so there is one database round trip per listed
			// version. A platform with no Os entries yields an empty map.
			tq = em.createNamedQuery("Device.countAllByOs", Number.class);
			tq.setParameter("param1", os.getOsId());
			androidOs.put(os.getVersion(), tq.getSingleResult().longValue());
		}
		smcModule.setAndroidOs(androidOs);

		// list iOS devices by operating system
		oss = osList.list(OsPlatform.ios);

		SortedMap<String, Long> iosOs = new TreeMap<String, Long>();
		for (Os os : oss) {
			tq = em.createNamedQuery("Device.countAllByOs", Number.class);
			tq.setParameter("param1", os.getOsId());
			iosOs.put(os.getVersion(), tq.getSingleResult().longValue());
		}
		smcModule.setIosOs(iosOs);

		// list Windows Phone devices by operating system
		oss = osList.list(OsPlatform.windowsphone);

		SortedMap<String, Long> winPhoneOs = new TreeMap<String, Long>();
		for (Os os : oss) {
			tq = em.createNamedQuery("Device.countAllByOs", Number.class);
			tq.setParameter("param1", os.getOsId());
			winPhoneOs.put(os.getVersion(), tq.getSingleResult().longValue());
		}
		smcModule.setWinPhoneOs(winPhoneOs);

		// list Windows Desktop devices by operating system
		oss = osList.list(OsPlatform.windowsdesktop);

		SortedMap<String, Long> winDesktopOs = new TreeMap<String, Long>();
		for (Os os : oss) {
			tq = em.createNamedQuery("Device.countAllByOs", Number.class);
			tq.setParameter("param1", os.getOsId());
			winDesktopOs.put(os.getVersion(), tq.getSingleResult().longValue());
		}
		smcModule.setWinDesktopOs(winDesktopOs);

		// get the database product name and the used schema size
		InitialContext context;
		try {
			context = new InitialContext();

			// Looks up the DataSource by the configured JNDI name, because the catalog and product
			// metadata are read from a raw JDBC Connection.
			DataSource dataSource = (DataSource) context.lookup(configuration.getCoreDatasourceJndiName());

			Connection connection = dataSource.getConnection();
			String schemaName;
			String productName;
			try {
				// The catalog name is the schema whose used space is queried later.
				schemaName = connection.getCatalog();
				productName = connection.getMetaData().getDatabaseProductName();
				// Name and version are joined with a space, for example "MySQL 8.0.33". This
				// combined string is both reported and matched against the vendor substrings.
				productName = productName + " " + connection.getMetaData().getDatabaseProductVersion();


			} finally {
				// Closed in finally before the size queries run; databaseGateway does not use this
				// connection.
				connection.close();
			}

			smcModule.setDatabaseProductName(productName);
			if (productName.toLowerCase().contains(MSSQL)) {
				List<Number> resultList = databaseGateway.getMSsqlUsedSpace(schemaName);
				if(resultList.isEmpty()) {
					logger.warn(SIZE_QUERY_PERMISSION_ERROR);
				}else {
					smcModule.setDatabaseSchemaSize(resultList.get(0).doubleValue());
				}
			} else if (productName.toLowerCase().contains(MYSQL)) {
				List<Number> resultList = databaseGateway.getMYsqlUsedSpace(schemaName);
				if(resultList.isEmpty()) {
					logger.warn(SIZE_QUERY_PERMISSION_ERROR);
				}else {
					smcModule.setDatabaseSchemaSize(resultList.get(0).doubleValue());
				}
			} else {
				// Any database other than MS SQL or MySQL reports a schema size of 0.
				smcModule.setDatabaseSchemaSize(0D);
			}

		} catch (final NamingException | SQLException e) {
			// For a lookup or JDBC failure the report carries an empty product name and a size of
			// 0.
			logger.error("could not retrieve database and schema name from the DataSource - name will be empty in the usage report", e);
			smcModule.setDatabaseProductName("");
			smcModule.setDatabaseSchemaSize(0D);
		} catch (Exception e) {
			// Keeps any product name already set before the failure and only forces the size to 0.
			logger.error("unexpected exception happened", e);
			smcModule.setDatabaseSchemaSize(0D);
		}

		return smcModule;
	}


	/**
	 * Counts devices whose ssw_app.enrolled property equals the text BooleanParser produces for
	 * true. The count is wrapped in an SME module with no other fields set.
	 */
	private UsageReportModule createSMEModule() {
		/*
		 * This Module is distinct from all other Modules only by the number
		 * of Devices that own this App.
		 */
		final Number numberOfDevicesSME = deviceList.countDevicesWithPropertyValue("ssw_app.enrolled",
				BooleanParser.parseStringText(true));
		return new UsageReportModule("SME", numberOfDevicesSME);
	}

	/**
	 * Same count as in createSMEModule, but over the smsec_app.enrolled property.
	 */
	private UsageReportModule createSMSecModule() {
		/*
		 * This Module is distinct from all other Modules only by the number
		 * of Devices that own this App.
		 */
		final Number numberOfDevicesSMSec = deviceList.countDevicesWithPropertyValue("smsec_app.enrolled",
				BooleanParser.parseStringText(true));
		return new UsageReportModule("SMSec", numberOfDevicesSMSec);
	}

	/**
	 * Same count as in createSMEModule, but over the sse_app.enrolled property.
	 */
	private UsageReportModule createSSEModule() {
		/*
		 * This Module is distinct from all other Modules only by the number
		 * of Devices that own this App.
		 */
		final Number numberOfDevicesSSE = deviceList.countDevicesWithPropertyValue("sse_app.enrolled",
				BooleanParser.parseStringText(true));
		return new UsageReportModule("SSE", numberOfDevicesSSE);
	}

	/**
	 * post usage report
	 *
	 * @param report usage report
	 * @throws Exception report is not answered with 200 OK
	 */
	void postReport(UsageReport report) throws Exception {

		HttpURLConnection connection = null;
		OutputStream out = null;

		try {
			String reportUrl = configuration.getCoreUsageReportUrl();

			connection = httpConnectionFactory.openHttpConnection(reportUrl, false);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			// setDoOutput(true) must be set before getOutputStream is called for an
			// HttpURLConnection to send a request body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestMethod("POST");
			// Opens the connection, bounded by CONNECT_TIMEOUT_MS.
			connection.connect();

			out = connection.getOutputStream();
			// The body is the report's JSON encoded as UTF-8 bytes.
			out.write(report.toJsonString().getBytes("UTF-8"));

			// getResponseCode completes the request and blocks until the server's status line is
			// read.
			int httpStatusCode = connection.getResponseCode();

			// Only exactly 200 counts as success. A 201 or 204, for example, also throws, so
			// reportUsage logs a failure and leaves the last-call timestamp unchanged.
			if (httpStatusCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("could not report usage, status code is " + httpStatusCode);
			}

		} finally {
			if (connection != null) {
				// Runs on success and on failure alike, so the connection is released even when
				// the status check throws.
				connection.disconnect();
			}
		}
	}
}
