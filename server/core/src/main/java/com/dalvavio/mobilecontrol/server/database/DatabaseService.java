/*
 * Reads the connected database's catalog and product name once, only for MTA sessions, and uses
 * them to report how much disk space the database takes in megabytes. init looks up the core data
 * source through JNDI and caches schemaName and productName. getUsedSpaceInMb then picks the SQL
 * Server or MySQL size query on DatabaseGateway by matching the product name, so it depends on
 * init having filled productName.
 */
package com.dalvavio.mobilecontrol.server.database;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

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
 * This service does database queries.
 *
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class DatabaseService implements Serializable {

    private static final long serialVersionUID = 5705114033457348352L;
    private static final String MSSQL = "microsoft";
    private static final String MYSQL = "mysql";

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private DatabaseGateway databaseGateway;

    // These three fields are set only by init for an MTA session. They stay null for other
    // sessions, or when the lookup or the metadata read fails.
    private DataSource dataSource;
    private String schemaName;
    private String productName;

    @PostConstruct
    public void init() {
        // Non-MTA sessions get no metadata, which leaves productName null. getUsedSpaceInMb
        // rejects such sessions before that null matters.
        if (!sessionInformation.isMtaAccount()) {
            logger.error("non mta " + "\"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName() + "\"" + " wants to query database meta data");
        } else {
            try {
                InitialContext context = new InitialContext();
                dataSource = (DataSource) context.lookup(config.getCoreDatasourceJndiName());
                // The connection is opened only to read metadata and is not kept. Later size
                // queries run through the gateway's EntityManager instead.
                Connection connection = dataSource.getConnection();
                try {
                    schemaName = connection.getCatalog();
                    productName = connection.getMetaData().getDatabaseProductName();
                    // The product name and version are joined with a space. isMSSQL and isMYSQL
                    // search only this combined text, so a marker found in the version part would
                    // also match.
                    productName += " " + connection.getMetaData().getDatabaseProductVersion();
                } finally {
                    // The connection is closed in finally, so it is released even when reading the
                    // catalog or metadata throws.
                    connection.close();
                }
                logger.debug("created databaseService schemaName:" + schemaName + " productName:" + productName);
            } catch (NamingException | SQLException e) {
                // Lookup or connection failures are logged as errors, and the fields
                // they would set stay null.
                logger.error("could not read database meta data", e);
            }
        }
    }

    public boolean isMSSQL() {
        // This is a case-insensitive substring match. For example, "Microsoft SQL Server ..."
        // lowercases to "microsoft sql server ..." and matches. A null productName gives false.
        return productName != null && productName.toLowerCase().contains(MSSQL);
    }

    public boolean isMYSQL() {
        return productName != null && productName.toLowerCase().contains(MYSQL);
    }

    /**
     * Gets the used space by the database.
     *
     * @return The used space as a double value or 0.0 if database type is not supported.
     * @throws OperationFailedException if the size query returns no result or fails
     */
    public double getUsedSpaceInMb() throws OperationFailedException {
        // SecurityException is unchecked and neither catch below handles it, so it reaches the
        // caller unchanged.
        if (!sessionInformation.isMtaAccount()) {
            logger.error("non mta " + "\"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName() + "\"" + " wants to query database size");
            throw new SecurityException("non mta cannot query database size");
        }
        try {
            if (productName == null) {
                throw new OperationFailedException("database meta data not available");
            }
            // SQL Server is tried first, so a product name containing both markers gets the SQL
            // Server query. That query sums 8 KB pages; for example, 1280 pages give 1280 * 8.0 /
            // 1024 = 10.0 MB.
            if (isMSSQL()) {
                List<Number> resultList = databaseGateway.getMSsqlUsedSpace(schemaName);
                if (resultList.isEmpty()) {
                    logger.warn("size query did not return any result. The minimum permissions that are required are CREATE DATABASE, ALTER ANY DATABASE, or VIEW ANY DEFINITION on master scheme.");
                    throw new OperationFailedException("size query did not return any result");
                } else {
                    // Only the first row is read, because the query sums to one value per
                    // database.
                    return resultList.get(0).doubleValue();
                }
            } else if (isMYSQL()) {
                List<Number> resultList = databaseGateway.getMYsqlUsedSpace(schemaName);
                if (resultList.isEmpty()) {
                    logger.warn("size query did not return any result.");
                    throw new OperationFailedException("size query did not return any result");
                } else {
                    return resultList.get(0).doubleValue();
                }
            }
        } catch (OperationFailedException e) { // throw as it was thrown
            throw e;
        } catch (PersistenceOperationException e) { // make it a OperationFailedException
            logger.error("could not query database size", e);
            throw new OperationFailedException("size query did not return any result");
        }
        // This is reached only for a known product that is neither SQL Server nor MySQL, which
        // reports 0.0 instead of failing.
        return 0.0;
    }

    public String getProductName() {
        return productName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
