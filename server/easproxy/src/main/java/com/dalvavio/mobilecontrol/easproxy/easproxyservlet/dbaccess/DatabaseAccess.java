/*
 * Reads and writes device, user and configuration data for the proxy over JDBC, using a DataSource
 * that init() looks up once through JNDI and that all later calls share. Every query method
 * follows the same cycle: borrow a connection, turn off auto-commit, run one prepared query (plus
 * one write in the update method), commit, roll back on any exception, and close result set,
 * statements and connection in finally. init() must have run before any other call; the container
 * triggers it through @PostConstruct. Failures are mostly logged and turned into null, empty-list
 * or enum defaults, and only getConfigurationValue reports them by throwing
 * DatabaseAccessException. lookUpPermissionForActiveSyncId turns a device's stored EASState into a
 * TrafficPermission.
 */
package com.dalvavio.mobilecontrol.easproxy.easproxyservlet.dbaccess;

import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.permissioncache.TrafficPermission;
import com.dalvavio.mobilecontrol.server.device.EASState;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Named;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.jboss.logging.Logger;

/**
 * Database access for easproxy.
 *
 */
@ApplicationScoped
@Default
@Named("DatabaseAccess")
public class DatabaseAccess implements Serializable
{
    /**
     * Generated serial version UUID
     */
    private static final long serialVersionUID = 8264561590791148325L;

    /**
     * Shared by all methods: each logs its name at debug level on entry and logs failures at error
     * level.
     */
    private Logger logger = Logger.getLogger(DatabaseAccess.class);

    /**
     * JNDI name resolved once in init(); the pooled DataSource behind it serves every query below.
     */
    private static final String DATA_SOURCE_NAME = "java:/smc_jpa";

    // field names
    private static final String FIELD_USER_ID = "userid";

    // statement
    protected static final String SELECT_USERID_BY_USERNAME =
        "SELECT userid FROM users WHERE displayname=?";

    // field names
    private static final String MDMSYSTEM_FIELD_PROPERTY_KEY = "paramkey";

    // table name
    private static final String MDMSYSTEM_TABLE_NAME = "mdm_system";

    /**
     * Used both to build the config query and to read the value column back from its result set.
     */
    protected static final String MDMSYSTEM_FIELD_VALUE = "value";

    // field names
    protected static final String FIELD_EAS_STATE = "easstate";

    /**
     * Concatenated at class load into a single-parameter query that selects the value column of
     * mdm_system for one paramkey, bound from getConfigurationValue.
     */
    protected static final String STATEMENT_GET_EASPROXYCONFIG = "SELECT " +
        MDMSYSTEM_FIELD_VALUE + " FROM " + MDMSYSTEM_TABLE_NAME +
        " WHERE " + MDMSYSTEM_FIELD_PROPERTY_KEY  +
        "=?";

    // statements
    protected static final String SELECT_EAS_STATE_BY_ACTIVE_SYNC_ID = "SELECT " + FIELD_EAS_STATE + " FROM device WHERE deviceid=(SELECT MIN(deviceid) FROM deviceproperty where value=? AND propertykey like 'ActiveSync ID%')";

    // field names
    private static final String FIELD_DEVICE_ID = "deviceid";

    // statements
    protected static final String SELECT_DEVICE_IDS_FOR_USER = "SELECT " + FIELD_DEVICE_ID + " FROM device WHERE userid=?";

    // field names
    private static final String FIELD_DEVICE_PROP_VALUE = "value";

    /**
     * Matches the key exactly, unlike the LIKE prefix match in SELECT_EAS_STATE_BY_ACTIVE_SYNC_ID,
     * so properties with longer keys starting with 'ActiveSync ID' are not found here.
     */
    protected static final String SELECT_ACTIVE_SYNC_PROPERTY = "SELECT " + FIELD_DEVICE_PROP_VALUE + " FROM deviceproperty WHERE deviceid=? AND propertykey='ActiveSync ID'";

    /**
     * Parameter order is key first, then value, which is the reverse of the argument order of
     * getDeviceByActiveSyncIdResolverProperty.
     */
    protected static final String SELECT_DEVICE_IDS_FOR_DEVICE_PROPERTY = "SELECT " + FIELD_DEVICE_ID + " FROM deviceproperty WHERE propertykey=? AND value=?";

    /**
     * Fixes property key, inserted-by, type and tan as literals; only deviceid, value and
     * insertdate are bound, in that order.
     */
    protected static final String INSERT_ACTIVE_SYNC_PROPERTY = "INSERT INTO deviceproperty (deviceid, value, insertdate, propertykey, insertedby, type, tan) VALUES (?, ?, ?, 'ActiveSync ID', 'system', 'server', 0)";

    /**
     * Bind order here is value, updatedate, deviceid, which differs from the insert, so the two
     * branches in updateActiveSyncIdForDevice set parameters at different indexes.
     */
    protected static final String UPDATE_ACTIVE_SYNC_PROPERTY = "UPDATE deviceproperty SET value=?, updatedate=? WHERE deviceid=? AND propertykey='ActiveSync ID'";

    /**
     * Set only by init(); stays null if the lookup failed, after which each getConnection call
     * throws, and each method's catch block turns that into its usual failure result.
     */
    private DataSource dataSource;

    /**
     * Runs once after the container builds the bean; a failed lookup is only logged, so the bean
     * is still created and the failure shows up later on every query.
     */
    @PostConstruct
    public void init()
    {
        logger.debug("init()");

        try
        {
            // Uses the container's default naming environment, so the lookup works only inside a
            // server that binds the data source name.
            InitialContext context = new InitialContext();
            dataSource = (DataSource) context.lookup(DATA_SOURCE_NAME);
        }
        catch (Exception e)
        {
            logger.fatal("could not obtain data source for data base connection", e);
        }
    }

    /**
     * Stores the specified activeSyncId for the specified deviceId. If the device already has an active sync id, then the
     * value is overwritten, otherwise it's added.
     *
     * @param deviceId the id of the device
     * @param activeSyncId the active sync device id
     */
    public void updateActiveSyncIdForDevice(Long deviceId, String activeSyncId)
    {
        // The read and the write share one transaction, so the choice between insert and update
        // and the write itself are committed together.
        logger.debug("updateActiveSyncIdForDevice()");

        Connection connection = null;
        PreparedStatement selectStatement = null;
        PreparedStatement insertOrUpdateStatement = null;
        ResultSet resultSet = null;

        try
        {
            connection = dataSource.getConnection();
            // With auto-commit off, the write takes effect only at the explicit commit below and
            // can be undone by the rollback in the catch block.
            connection.setAutoCommit(false);

            // A scrollable result set is requested because first() is used below; on a
            // forward-only result set JDBC rejects that call.
            selectStatement = connection.prepareStatement(SELECT_ACTIVE_SYNC_PROPERTY,
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            selectStatement.setLong(1, deviceId);

            resultSet = selectStatement.executeQuery();

            // An existing row picks the update path, which rewrites every row for this device with
            // the exact key; no row picks the insert path, creating the device's first ActiveSync
            // ID property.
            if (resultSet.first())
            {
                insertOrUpdateStatement = connection.prepareStatement(UPDATE_ACTIVE_SYNC_PROPERTY);
                insertOrUpdateStatement.setString(1, activeSyncId);
                // Stamps the current time as a java.sql.Date into updatedate; the insert branch
                // stamps insertdate the same way.
                insertOrUpdateStatement.setDate(2, new java.sql.Date(System.currentTimeMillis()));
                insertOrUpdateStatement.setLong(3, deviceId);
            }
            else
            {
                insertOrUpdateStatement = connection.prepareStatement(INSERT_ACTIVE_SYNC_PROPERTY);
                insertOrUpdateStatement.setLong(1, deviceId);
                insertOrUpdateStatement.setString(2, activeSyncId);
                insertOrUpdateStatement.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            }

            // Runs whichever statement was prepared above; both paths end here so the commit
            // covers either case.
            insertOrUpdateStatement.executeUpdate();
            connection.commit();
        }
        catch (Exception e)
        {
            // The exception is logged and not rethrown, so a caller cannot tell a failed store
            // from a successful one.
            logger.error("could not update active sync id for device with device id " + deviceId, e);

            try
            {
                // connection is still null when getConnection itself failed, and then there is
                // nothing to roll back.
                if (connection != null && !connection.isClosed())
                {
                    connection.rollback();
                }
            }
            catch (SQLException e1)
            {
                logger.error("could not rollback transaction", e);
            }
        }
        finally
        {
            // Resources are closed in reverse order of creation, each in its own try block so a
            // failing close does not stop the later ones, and the connection is always returned to
            // the pool.
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close result set", e);
            }

            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close statement", e);
            }

            try
            {
                if (insertOrUpdateStatement != null)
                {
                    insertOrUpdateStatement.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close statement", e);
            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close database connection", e);
            }

        }
    }

    /**
     * Returns the activesync id for the specified device.
     *
     * @param deviceId the id of the device
     * @return activesync id
     */
    public String getActiveSyncPropertyValue(Long deviceId)
    {
        logger.debug("getActiveSyncPropertyValue()");

        // Stays null both when the device has no ActiveSync ID row and when the query fails, so
        // callers cannot tell these cases apart.
        String result = null;
        Connection connection = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;

        try
        {
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);

            selectStatement = connection.prepareStatement(SELECT_ACTIVE_SYNC_PROPERTY,
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            // setLong unboxes deviceId, so a null id throws NullPointerException here; the catch
            // block turns that into a null result.
            selectStatement.setLong(1, deviceId);

            resultSet = selectStatement.executeQuery();

            // Only the first row is read; if several rows match, which one comes first is not
            // fixed because the query has no ORDER BY.
            if (resultSet.first())
            {
                result = resultSet.getString(FIELD_DEVICE_PROP_VALUE);
            }

            // The commit only ends the read-only transaction opened by turning auto-commit off;
            // nothing is written.
            connection.commit();
        }
        catch (Exception e)
        {
            logger.error("could not get active sync id for device with device id " + deviceId, e);

            try
            {
                if (connection != null && !connection.isClosed())
                {
                    connection.rollback();
                }
            }
            catch (SQLException e1)
            {
                logger.error("could not rollback transaction", e);
            }
        }
        finally
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close result set", e);
            }

            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close statement", e);
            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close database connection", e);
            }

        }

        return result;
    }

    /**
     * Returns the value from the configuration table for the specified key
     *
     * @param configKey the configuration key
     * @return the configuration value
     * @throws DatabaseAccessException when an error occurs
     */
    public String getConfigurationValue(String configKey) throws DatabaseAccessException
    {
        logger.debug("getConfigurationValue()");

        // Returned as null when no row has the given key; a query failure throws instead of
        // returning null.
        String result = null;
        Connection connection = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;

        try
        {
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);

            selectStatement = connection.prepareStatement(STATEMENT_GET_EASPROXYCONFIG,
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            selectStatement.setString(1, configKey);

            resultSet = selectStatement.executeQuery();

            if (resultSet.first())
            {
                result = resultSet.getString(MDMSYSTEM_FIELD_VALUE);
            }

            connection.commit();
        }
        catch (Exception e)
        {
            // This log line omits the exception because the cause travels inside the
            // DatabaseAccessException thrown below.
            logger.error("could not get config value for key '" + configKey + "'");

            try
            {
                if (connection != null && !connection.isClosed())
                {
                    connection.rollback();
                }
            }
            catch (SQLException e1)
            {
                logger.error("could not rollback transaction", e);
            }

            // Thrown after the rollback attempt; the finally block still closes every resource
            // before the exception reaches the caller.
            throw new DatabaseAccessException("could not get config value for key '" + configKey + "'", e);
        }
        finally
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close result set", e);
            }

            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close statement", e);
            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close database connection", e);
            }

        }

        return result;
    }

    /**
     * Queries database for the ids of the users with the specified display name.
     *
     * @param username
     * @return list with user ids - may be empty, but never null
     */
    public List<Long> getUserIdsByUsername(String username)
    {
        logger.debug("getUserId()");

        Connection connection = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;

        // Created before the try block, so an empty list, never null, comes back on failure; if
        // the loop fails partway, the rows read so far are returned.
        List<Long> resultIds = new ArrayList<Long>();

        try
        {
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);

            selectStatement = connection.prepareStatement(SELECT_USERID_BY_USERNAME,
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            selectStatement.setString(1, username);

            resultSet = selectStatement.executeQuery();

            // Collects every matching row, so several users sharing a display name all appear, in
            // database order, with no deduplication.
            while (resultSet.next())
            {
                // getLong yields 0 for a SQL NULL userid.
                resultIds.add(resultSet.getLong(FIELD_USER_ID));
            }

            connection.commit();
        }
        catch (Exception e)
        {
            logger.error("could not query user with user name '" + username + "'", e);

            try
            {
                if (connection != null && !connection.isClosed())
                {
                    connection.rollback();
                }
            }
            catch (SQLException e1)
            {
                logger.error("could not rollback transaction", e);
            }
        }
        finally
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close result set", e);
            }

            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close statement", e);
            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close database connection", e);
            }

        }

        return resultIds;
    }

    /**
     * Returns the device ids for the specified user.
     *
     * @param userId the id of the user
     * @return list with the ids of the user's device - may be empty, but never null
     */
    public List<Long> getDevicesForUser(Long userId)
    {
        logger.debug("getDevicesForUser()");

        Connection connection = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;

        // Same contract as getUserIdsByUsername: the list is returned even when the query fails,
        // possibly empty or holding only the rows read before the error.
        List<Long> resultIds = new ArrayList<Long>();

        try
        {
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);

            selectStatement = connection.prepareStatement(SELECT_DEVICE_IDS_FOR_USER,
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            // A null userId throws NullPointerException on unboxing, which the catch block logs,
            // so the caller receives an empty list.
            selectStatement.setLong(1, userId);

            resultSet = selectStatement.executeQuery();

            while (resultSet.next())
            {
                resultIds.add(resultSet.getLong(FIELD_DEVICE_ID));
            }

            connection.commit();
        }
        catch (Exception e)
        {
            logger.error("could not query devices for user with id '" + userId + "'", e);

            try
            {
                if (connection != null && !connection.isClosed())
                {
                    connection.rollback();
                }
            }
            catch (SQLException e1)
            {
                logger.error("could not rollback transaction", e);
            }
        }
        finally
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close result set", e);
            }

            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close statement", e);
            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close database connection", e);
            }

        }

        return resultIds;
    }

    /**
     * Returns the device ids for the specified active sync id resolver property
     *
     * @param value the value of the active sync id resolver property
     * @param devicePropertyKey the name of the active sync id resolver property
     * @return list with device ids - may be empty, but never null
     */
    public List<Long> getDeviceByActiveSyncIdResolverProperty(String value, String devicePropertyKey)
    {
        logger.debug("getDeviceByActiveSyncIdResolverProperty()");

        Connection connection = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;

        // Returned even on failure, so an empty result may mean either no matching device or a
        // database error.
        List<Long> resultIds = new ArrayList<Long>();

        try
        {
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);

            selectStatement = connection.prepareStatement(SELECT_DEVICE_IDS_FOR_DEVICE_PROPERTY,
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            // The property key goes into parameter 1 and the value into parameter 2 to match the
            // SQL, which is the opposite of this method's argument order.
            selectStatement.setString(1, devicePropertyKey);
            selectStatement.setString(2, value);

            resultSet = selectStatement.executeQuery();

            while (resultSet.next())
            {
                // A device that has several properties with this key and value is added once per
                // row, so ids can repeat.
                resultIds.add(resultSet.getLong(FIELD_DEVICE_ID));
            }

            connection.commit();
        }
        catch (Exception e)
        {
            logger.error("could not query devices for device property key '" + devicePropertyKey + "' and value '"
                + value + "'", e);

            try
            {
                if (connection != null && !connection.isClosed())
                {
                    connection.rollback();
                }
            }
            catch (SQLException e1)
            {
                logger.error("could not rollback transaction", e);
            }
        }
        finally
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close result set", e);
            }

            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close statement", e);
            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close database connection", e);
            }

        }

        return resultIds;
    }

    /**
     * Returns the traffic permission for the specified active sync id. Looks up the active sync id in the deviceproperty
     * table among the properties whose key starts with 'ActiveSync ID'. If multiple device properties with the same values
     * are found, then the traffic permission for the device with the lowest id is used!
     *
     * @param activeSyncId
     * @return the traffic permission for the connection request.
     */
    public TrafficPermission lookUpPermissionForActiveSyncId(String activeSyncId)
    {
        logger.debug("lookUpPermissionForActiveSyncId()");

        // Starting value only; every path through the try or catch block assigns result again
        // before it is returned.
        TrafficPermission result = TrafficPermission.TRAFFIC_DENIED;

        Connection connection = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;

        try
        {
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);

            selectStatement = connection.prepareStatement(SELECT_EAS_STATE_BY_ACTIVE_SYNC_ID,
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            // The subquery picks MIN(deviceid) among properties whose key starts with 'ActiveSync
            // ID' and whose value matches; with no match it yields NULL, no device row is
            // selected, and easState below stays null.
            selectStatement.setString(1, activeSyncId);

            resultSet = selectStatement.executeQuery();

            EASState easState = null;
            if (resultSet.first())
            {
                // valueOf needs the stored text to equal an EASState constant name exactly; any
                // other text throws IllegalArgumentException and a NULL column throws
                // NullPointerException, and both end as INTERNAL_ERROR.
                easState = EASState.valueOf(resultSet.getString(FIELD_EAS_STATE));
            }

            // Committed before the mapping below, because turning the state into a permission
            // needs no further database access.
            connection.commit();

            // Comparing from the constant side keeps a null easState from throwing; for example, a
            // device stored as ALLOWED_BY_COMPLIANCE yields TRAFFIC_ALLOWED, and one stored as
            // DENIED_BY_ADMIN yields TRAFFIC_DENIED.
            if (EASState.ALLOWED_BY_ADMIN.equals(easState) || EASState.ALLOWED_BY_COMPLIANCE.equals(easState))
            {
                result = TrafficPermission.TRAFFIC_ALLOWED;
            }
            else if (EASState.DENIED_BY_ADMIN.equals(easState) || EASState.DENIED_BY_COMPLIANCE.equals(easState))
            {
                result = TrafficPermission.TRAFFIC_DENIED;
            }
            else
            {
                // Reached when no device matched, leaving easState null, or when the stored state
                // is any EASState other than the four handled above.
                result = TrafficPermission.UNKNOWN_ACTIVE_SYNC_ID;
            }
        }
        catch (Exception e)
        {
            logger.error("could not lookup active sync id '" + activeSyncId + "'", e);

            // Any exception, whether from the connection, the query or the enum conversion, is
            // reported to the caller as INTERNAL_ERROR rather than as a denial.
            result = TrafficPermission.INTERNAL_ERROR;

            try
            {
                if (connection != null && !connection.isClosed())
                {
                    connection.rollback();
                }
            }
            catch (SQLException e1)
            {
                logger.error("could not rollback transaction", e);
            }
        }
        finally
        {
            try
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close result set", e);
            }

            try
            {
                if (selectStatement != null)
                {
                    selectStatement.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close statement", e);
            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                logger.error("could not close database connection", e);
            }

        }

        return result;
    }
}
