package com.dalvavio.mobilecontrol.server.commons.database;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Methods run outside any container transaction (NOT_SUPPORTED); both queries only read catalogue
 * views.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class,
        DaoExceptionInterceptor.class})
public class DatabaseDAO {

    @PersistenceContext
    private EntityManager em;

    public List<Number> getMSsqlUsedSpace(String dbname) {
        // sys.master_files counts size in 8 KB pages, so size * 8 / 1024 gives MB, e.g. 1280 pages
        // -> 10.00. The sizes of all the database's files are summed into one row.
        return executeQuery("SELECT round(sum(size) * 8.0 / 1024, 2) FROM sys.master_files WHERE DB_NAME(database_id) = ?1 GROUP BY database_id", dbname);
    }

    public List<Number> getMYsqlUsedSpace(String dbname) {
        // Sums bytes over all tables of the schema and divides twice by 1024 to get MB, e.g.
        // 5242880 -> 5.00.
        return executeQuery("SELECT round(sum( data_length + index_length ) / 1024 / 1024, 2) FROM information_schema.TABLES WHERE table_schema=?1", dbname);
    }

    // the database name is bound as a parameter instead of being concatenated into the SQL
    private List<Number> executeQuery(String sqlString, String dbname) {
        Query query = em.createNativeQuery(sqlString);
        query.setParameter(1, dbname);
        return query.getResultList();
    }

}
