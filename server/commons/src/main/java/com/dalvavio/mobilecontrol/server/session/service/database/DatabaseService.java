/*
 * Reports which database product backs the core data source and how much space its current catalog
 * uses. Only sessions that SessionInformation marks as an mta account may use it. After injection,
 * init looks the data source up in JNDI under the name from MdmSystemConfiguration, opens one
 * connection and stores the catalog and the product name with its version. isMSSQL and isMYSQL
 * match substrings of that stored product name. getUsedSpaceInMb uses them to choose which
 * DatabaseDAO size query to run for the stored catalog.
 */
package com.dalvavio.mobilecontrol.server.session.service.database;

import com.dalvavio.mobilecontrol.server.commons.database.DatabaseDAO;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.jboss.logging.Logger;

/**
 * Queries database meta data and size; only allowed for mta accounts.
 */
@Dependent
@Interceptors({ DebugMethodCallInterceptor.class,
		ServiceExceptionInterceptor.class })
public class DatabaseService implements Serializable {

	private static final long serialVersionUID = 5705114033457348352L;

	private static final Logger LOGGER = Logger
			.getLogger(DatabaseService.class);
	
	// Lower-case markers that isMSSQL and isMYSQL look for in the lower-cased product name.
	private static final String MSSQL="microsoft";
	private static final String MYSQL="mysql";

	@Inject
	private SessionInformation sessionInformation;

	@Inject
	private MdmSystemConfiguration config;

	@Inject
	private DatabaseDAO databaseGateway;

	private DataSource dataSource;
	
	private String schemaName;
	
	// Holds the product name and version joined by a space; it stays null when init returns early
	// or fails, and getUsedSpaceInMb treats null as missing meta data.
	private String productName;

	@PostConstruct
	public void init() {
		// A non-mta session only gets an error log here, which leaves all three fields null;
		// getUsedSpaceInMb rejects such sessions with its own check.
		if (!sessionInformation.isMtaAccount()) {
			LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
					+ ":" + sessionInformation.getLoggedInUserName() + "\" wants to query database meta data");
			return;
		}

		try {
			final InitialContext initialContext = new InitialContext();
			dataSource = (DataSource) initialContext.lookup(config
					.getCoreDatasourceJndiName());
			final Connection connection = dataSource.getConnection();
			try {
				schemaName = connection.getCatalog();
				productName = connection.getMetaData().getDatabaseProductName();
				productName += " " + connection.getMetaData().getDatabaseProductVersion();
			} finally {
				// The close sits in finally so the connection is released even when a meta data
				// call throws.
				connection.close();
			}
			LOGGER.debug("created databaseService schemaName:" + schemaName + " productName:" + productName);
		} catch (final NamingException | SQLException exe) {
			// Lookup and meta data failures are logged, not thrown, so the bean is still created,
			// with null fields.
			LOGGER.error(String.format("%s: %s",
					"could not create databaseService", exe.getMessage()));
			LOGGER.debug("Stacktrace of caught error", exe);
		}
	}

	// The match ignores case: for example, "Microsoft SQL Server 15.00" lower-cases to a string
	// containing "microsoft".
	public boolean isMSSQL() {
		return productName != null && productName.toLowerCase().contains(MSSQL);
	}
	
	public boolean isMYSQL() {
		return productName != null && productName.toLowerCase().contains(MYSQL);
	}

	public double getUsedSpaceInMb() throws OperationFailedException {
		if (!sessionInformation.isMtaAccount()) {
			LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
					+ ":" + sessionInformation.getLoggedInUserName() + "\" wants to query database size");
			throw new SecurityException("non mta cannot query database size");
		}
		try {
			if (productName == null) {
				throw new OperationFailedException("database meta data not available");
			}
			// For either product only the first row's number is returned, and an empty result
			// becomes an OperationFailedException. A product name matching neither marker falls
			// through to return 0.
			if (isMSSQL()) {
				final List<Number> resultList =  databaseGateway.getMSsqlUsedSpace(schemaName);
				if (resultList.isEmpty()) {
					LOGGER.warn("size query did not return any result. The minimum permissions that are required are CREATE DATABASE, ALTER ANY DATABASE, or VIEW ANY DEFINITION on master scheme.");
					throw new OperationFailedException("size query did not return any result");
				}
				
				return resultList.get(0).doubleValue();
			} else if (isMYSQL()) {
				final List<Number> resultList =  databaseGateway.getMYsqlUsedSpace(schemaName);
				if (resultList.isEmpty()) {
					LOGGER.warn("size query did not return any result.");
					throw new OperationFailedException("size query did not return any result");
				}
				
				return resultList.get(0).doubleValue();
				
			}
			
			
		} catch (final OperationFailedException operationFailedException) {
			throw operationFailedException;
		} catch (final PersistenceOperationException persitenceOperationException) {
			// DAO failures are logged with their stack trace and rethrown as
			// OperationFailedException, with the same message as an empty result.
			LOGGER.error("could not query database size - database error", persitenceOperationException);
			throw new OperationFailedException("size query did not return any result");
		}
		return 0;
	}

	public String getProductName() {
		return productName;
	}
	
	public String getSchemaName() {
		return schemaName;
	}


	
}
