package com.dalvavio.mobilecontrol.server.database;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * This gateway executes database queries.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class,GatewayExceptionInterceptor.class})
public class DatabaseGateway {

    @PersistenceContext
    private EntityManager em;

    /**
     * Executes a query to get the size of the mssql database on disk.
     *
     * @param dbname the database name to get the size.
     * @return One entry is expected in the returning list.
     */
    public List<Number> getMSsqlUsedSpace(String dbname) {
        // sys.master_files reports size in 8 KB pages, so size * 8 / 1024 gives megabytes; for
        // example 1280 pages * 8 / 1024 = 10.
        return executeQuery("SELECT round(sum(size) * 8.0 / 1024, 2) FROM sys.master_files WHERE DB_NAME(database_id) = ?1 GROUP BY database_id", dbname);
    }

    /**
     * Executes a query to get the size of the mysql database on disk.
     *
     * @param dbname the schema name to get the size.
     * @return One entry is expected in the returning list.
     */
    public List<Number> getMYsqlUsedSpace(String dbname) {
        // Sums data and index bytes over all tables of the schema, then divides by 1024 twice for
        // megabytes; for example 5242880 bytes gives 5.00.
        return executeQuery("SELECT round(sum( data_length + index_length ) / 1024 / 1024, 2) FROM information_schema.TABLES WHERE table_schema=?1", dbname);
    }

    // The name is bound to the positional parameter ?1 rather than joined into the SQL text.
    private List<Number> executeQuery(String sqlString, String dbname) {
        Query query = em.createNativeQuery(sqlString);
        query.setParameter(1, dbname);
        return query.getResultList();
    }
}
