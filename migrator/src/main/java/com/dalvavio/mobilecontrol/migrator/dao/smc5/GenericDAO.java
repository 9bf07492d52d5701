package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.migrator.util.MigrationUtil;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Table;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.log4j.Logger;
import org.hibernate.jpa.internal.EntityManagerImpl;

/**
 * This class is intended to provide some default database operations for all types of entities.
 * These methods are i.e. retrieving all entries, update and persisting.
 *
 * @param <TYPE> the entity type handled by the dao
 */
public abstract class GenericDAO<TYPE> {

    /**
     * Each subclass replaces this logger in its constructor, so log lines name the concrete DAO.
     */
    protected Logger logger = Logger.getLogger(GenericDAO.class);

    protected Class<TYPE> clazz;

    /**
     * This manager is the shared MigrationUtil.EM_5, not one per DAO, so all DAOs share one
     * persistence context, one connection and one transaction state.
     */
    protected EntityManager em;

    protected CriteriaBuilder builder;

    /**
     * The constructor and removeIdentityInsertIfNeeded use local statements of the same name, so
     * this field stays null until setStatement is called.
     */
    protected Statement statement;

    /**
     * flag if database is MSSQL or not
     */
    protected boolean isMSSQLDB;

    /**
     * Constructor to pass the specific type to all dao operations
     * to ensure that the entity manager uses the correct type
     *
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public GenericDAO(DBConfig dbConfig) throws Exception {
        // The type-argument lookup below only works when a subclass extends GenericDAO directly
        // with a concrete type, as each DAO here does. Otherwise the ParameterizedType cast fails.
        this.em = MigrationUtil.EM_5;
        builder = MigrationUtil.BUILDER_5;

        /**
         * if the database is MSSQL some steps are needed to allow to write the data with
         * the original ID
         */

        clazz = (Class<TYPE>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // This is an exact match on the driver class name. Any other driver takes the MySQL-style
        // else branch.
        isMSSQLDB = "com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dbConfig.getDriver());

        if (isMSSQLDB) {
            // tableName stays null when the entity has no @Table annotation, so none of the name
            // checks below match.
            Class<?> toSet = Class.forName(clazz.getName());
            Annotation an = toSet.getAnnotation(Table.class);
            String tableName = null;
            if (an instanceof Table) {
                tableName = ((Table) an).name();
            }

            // For these tables nothing is run on the connection, and construction ends here.
            if ("redirectrule".equals(tableName)
                    || "scanresult".equals(tableName)
                    || "auditlog".equals(tableName)
                    || "androidprofile".equals(tableName)
                    || "applevppuser".equals(tableName)
                    || "compliancecriteria".equals(tableName)
                    || "mdm_system".equals(tableName)
                    || "assignedobject".equals(tableName)
                    || "installedprofile".equals(tableName)
                    || "installedcertificate".equals(tableName)
                    || "iosprofile".equals(tableName)
                    || "taskbundle".equals(tableName)
                    || "customer".equals(tableName)
                    || "os".equals(tableName)
                    || "managedobject".equals(tableName)
                    || "managedobjectrevision".equals(tableName)
                    || "deviceproperty".equals(tableName)
                    || "usercertificate".equals(tableName)
                    || "appreputation".equals(tableName)
                    || "internalusergroup".equals(tableName)
                    || "device".equals(tableName)) {
                return;
            }

            // These entity tables are mapped onto managedobject, which gets the IDENTITY_INSERT
            // switch instead.
            if ("androidprofile".equals(tableName)
                    || "iosprofile".equals(tableName)
                    || "winphoneprofile".equals(tableName)
                    || "app".equals(tableName)
                    || "taskbundle".equals(tableName)) {
                tableName = "managedobject";
            }

            // The user entity tables are mapped onto the shared users table in the same way.
            if ("externaluser".equals(tableName)
                    || "internaluser".equals(tableName)
                    || "applevppuser".equals(tableName)) {
                tableName = "users";
            }


            // The JDBC connection is taken from the Hibernate session through its connection()
            // method. This makes the SET statements apply to the same connection the EntityManager
            // writes with.
            EntityManagerImpl emi = (EntityManagerImpl) em;
            Connection con = null;
            Statement statement = null;
            Method connectionMethod = emi.getSession().getClass().getMethod("connection", new Class[]{});
            con = (Connection) connectionMethod.invoke(emi.getSession(), new Object[]{});
            statement = con.createStatement();
            // With IDENTITY_INSERT ON, inserts may supply explicit identity values, so original
            // IDs are kept. The setting lasts for this connection until close() turns it OFF.
            statement.execute("SET IDENTITY_INSERT " + tableName + " ON");
            statement.close();
        } else if (Customer.class.equals(clazz)) {
            // if database is MySQL we have to set the sql_mode to 'NO_AUTO_VALUE_ON_ZERO'
            // otherwise customer with ID 0 will not be inserted
            EntityManagerImpl emi = (EntityManagerImpl) em;
            Connection con = null;
            Statement statement = null;
            Method connectionMethod = emi.getSession().getClass().getMethod("connection",
                    new Class[]{});
            con = (Connection) connectionMethod.invoke(emi.getSession(), new Object[]{});
            statement = con.createStatement();
            // This replaces the whole session sql_mode rather than adding to it. Any other modes
            // set earlier on this session are cleared.
            statement.execute("SET SESSION sql_mode='NO_AUTO_VALUE_ON_ZERO'");
            statement.close();
        }
    }

    /**
     * Returns the entity manager set for the called subclass
     *
     * @return the current entity manager
     */
    public EntityManager getEntityManager() {
        return em;
    }

    /**
     * Resets the identity insert if needed and clears the entity manager of the called subclass
     *
     * @throws Exception
     */
    public void close() throws Exception {
        // This must run before the next DAO is built. SQL Server allows IDENTITY_INSERT ON for
        // only one table per session, so a second ON would fail while this one is still set.
        removeIdentityInsertIfNeeded();
        // clear() detaches every managed entity of the shared manager, including those loaded
        // through other DAOs. The manager stays open.
        if (em != null && em.isOpen()) {
            em.clear();
        }
    }

    /**
     * Returns a list of all entries of the specific class
     *
     * @return the complete list of all entries of the specific class (TYPE)
     */
    public List<TYPE> getList() {
        // The fully qualified class name is used as the HQL entity name. All rows are loaded with
        // no paging.
        return em.createQuery("from " + clazz.getName(), clazz).getResultList();
    }

    /**
     * Remove specified object from database
     *
     * @param object
     */
    public void remove(Object object) {
        em.remove(object);
    }

    /**
     * Updates the specified List<TYPE> and its entries in the database
     *
     * @param listToUpdate the List<TYPE> to update in the database
     * @throws Exception
     */
    public void update(List<TYPE> listToUpdate) throws Exception {
        logger.debug("persist()");
        // One transaction covers the whole list. If any merge or the commit throws, the
        // transaction is still active, and the finally block rolls back everything merged so far.
        // An empty list commits an empty transaction.
        try {
            logger.info("updating list of " + listToUpdate.size() + " entities of type " + clazz.getName());
            em.getTransaction().begin();
            for (TYPE entity : listToUpdate) {
                // merge copies the state onto a managed instance. The entity passed in stays
                // detached.
                em.merge(entity);
            }
            em.getTransaction().commit();
        } finally {
            // After a successful commit the transaction is no longer active, so rollback only runs
            // when begin succeeded and commit did not.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        }
    }

    /**
     * Updates the specified TYPE of the object in the database
     *
     * @param entity the TYPE entity to update
     * @throws Exception
     */
    public void update(TYPE entity) throws Exception {
        logger.debug("persist()");
        // This follows the same begin/commit/rollback-in-finally pattern as the list update, for a
        // single entity.
        try {
            logger.info("updating entity of type " + clazz.getName());
            em.getTransaction().begin();
            em.merge(entity);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        }
    }

    /**
     * Updates a specific Generics object of the object in the database.
     * This is an additional update method to be able to update other Generic objects than TYPE.
     * @param entity
     * @throws Exception
     */
    public <T> void updateSpecific(T entity) throws Exception {
        logger.debug("persist()");
        // This works for any entity class, not only TYPE, with the same rollback-on-failure
        // handling.
        try {
            logger.info("updating entity of type " + clazz.getName());
            em.getTransaction().begin();
            em.merge(entity);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        }
    }

    /**
     * Uses the same table resolution as the constructor to switch IDENTITY_INSERT back off for the
     * table in use.
     */
    private void removeIdentityInsertIfNeeded() throws Exception {
        if (isMSSQLDB) {
            Class<?> toSet = Class.forName(clazz.getName());
            Annotation an = toSet.getAnnotation(Table.class);
            String tableName = null;
            if (an instanceof Table) {
                tableName = ((Table) an).name();
            }

            if ("redirectrule".equals(tableName)
                    || "mdm_system".equals(tableName)
                    || "applevppuser".equals(tableName)
                    || "scanresult".equals(tableName)
                    || "installedprofile".equals(tableName)
                    || "deviceproperty".equals(tableName)
                    || "installedcertificate".equals(tableName)
                    || "usercertificate".equals(tableName)
                    || "internalusergroup".equals(tableName)
                    || "device".equals(tableName)) {
                return;
            }

            if ("androidprofile".equals(tableName)
                    || "iosprofile".equals(tableName)
                    || "winphoneprofile".equals(tableName)
                    || "app".equals(tableName)
                    || "taskbundle".equals(tableName)) {
                tableName = "managedobject";
            }

            if ("externaluser".equals(tableName)
                    || "internaluser".equals(tableName)
                    || "applevppuser".equals(tableName)) {
                tableName = "users";
            }

            EntityManagerImpl emi = (EntityManagerImpl) em;
            Connection con = null;
            Statement statement = null;
            Method connectionMethod = emi.getSession().getClass().getMethod("connection", new Class[]{});
            con = (Connection) connectionMethod.invoke(emi.getSession(), new Object[]{});
            statement = con.createStatement();
            // Turning this OFF frees the session so another table can switch IDENTITY_INSERT ON.
            statement.execute("SET IDENTITY_INSERT " + tableName + " OFF");
            statement.close();
        }
    }

    /**
     * Persists the specified List<TYPE> in the database
     *
     * @param listToPersist the List<TYPE> to persist in the database
     * @throws Exception
     */
    public void persist(List<TYPE> listToPersist) throws Exception {
        logger.debug("persist()");
        // persist expects new entities. One that already exists in the context fails the batch,
        // and the finally block rolls everything back.
        try {
            logger.info("persisting list of " + listToPersist.size() + " entities");
            em.getTransaction().begin();
            for (TYPE entity : listToPersist) {
                em.persist(entity);
            }
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        }
    }

    /**
     * The caller must begin and commit a transaction on getEntityManager(). Here entities are only
     * queued until that flush.
     */
    public void persistWithoutOwnTransaction(List<TYPE> listToPersist) {
        logger.debug("persistWithoutOwnTransaction()");
        logger.info("persisting list of " + listToPersist.size() + " entities of type " + clazz.getName());
        for (TYPE toPersist : listToPersist) {
            em.persist(toPersist);
        }
    }

    /**
     * Same as persistWithoutOwnTransaction, but for a list of any Base subtype.
     */
    public <T extends Base> void persistSpecificWithoutOwnTransaction(List<T> listToPersist) {
        logger.debug("persistSpecificWithoutOwnTransaction()");
        logger.info("persisting list of " + listToPersist.size() + " entities");
        for (T toPersist : listToPersist) {
            em.persist(toPersist);
        }
    }

    public <T> void persistSpecificWithoutOwnTransaction(T toPersist) {
        logger.debug("persistSpecificWithoutOwnTransaction()");
        em.persist(toPersist);
    }

    /**
     * Like updateSpecific, but the caller owns the transaction. The argument itself stays
     * detached.
     */
    public <T> void updateSpecificWithoutOwnTransaction(T toPersist) {
        logger.debug("updateSpecificWithoutOwnTransaction()");
        em.merge(toPersist);
    }

    /**
     * Persists a specific generics object of the object in the database.
     * This is an additional generics method to be able to persist other objects than TYPE.
     * @param toPersist
     */
    public <T extends Base> void persistSpecific(T toPersist) {
        logger.debug("persistSpecific()");
        // Same begin/commit/rollback-in-finally pattern, for a single entity of any Base subtype.
        try {
            em.getTransaction().begin();
            em.persist(toPersist);
            em.getTransaction().commit();
        } finally {
            if(em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        }
    }

    /**
     *  Find a specific class of the type <T>, with corresponding ID.
     * @param <T> The class which should be used
     * @param clazzToFind
     * @param id
     * @return the found entity or null
     */
    public <T extends Base> T findSpecific(Class<T> clazzToFind, Object id) {
        logger.debug("findSpecific()");
        // Returns null when no row has this id.
        return em.find(clazzToFind, id);
    }

    public <T extends Base> T findSpecificReference(Class<T> clazzToFind, Object id) {
        logger.debug("findSpecificReference()");
        // This may return an uninitialised proxy without querying. A missing row only shows up as
        // EntityNotFoundException when the proxy is first accessed.
        return em.getReference(clazzToFind, id);
    }

    public <T extends Base> List<T> getSpecificList(Class<T> clazzToFind) {
        logger.debug("findSpecific()");
        return em.createQuery("from " + clazzToFind.getName(), clazzToFind).getResultList();
    }

    public <T, IDPARAM> List<T> getListBySingularAttribute(Class<T> clazzToFind, SingularAttribute<T, IDPARAM> attribute, IDPARAM attributeValue) {
        CriteriaQuery<T> criteria = builder.createQuery(clazzToFind);
        Root<T> root = criteria.from(clazzToFind);
        criteria.select(root);
        // Matches rows whose attribute equals attributeValue.
        criteria.where(builder.equal(root.get(attribute), attributeValue));
        return em.createQuery(criteria).getResultList();
    }

    public <T, IDPARAM> T getBySingularAttribute(Class<T> clazzToFind, SingularAttribute<T, IDPARAM> attribute, IDPARAM attributeValue) {
        CriteriaQuery<T> criteria = builder.createQuery(clazzToFind);
        Root<T> root = criteria.from(clazzToFind);
        criteria.select(root);
        criteria.where(builder.equal(root.get(attribute), attributeValue));
        // getSingleResult throws NoResultException for no match and NonUniqueResultException for
        // more than one.
        return em.createQuery(criteria).getSingleResult();
    }

    public <T> List<T> getListByMultipleAttribute(Class<T> clazzToFind, Map<SingularAttribute<T, ? extends Object>, Object> params) {
        CriteriaQuery<T> criteria = builder.createQuery(clazzToFind);
        Root<T> root = criteria.from(clazzToFind);
        criteria.select(root);
        // The conjunction starts as always-true, and each map entry ANDs one equality onto it. An
        // empty map therefore returns every row of the class.
        Predicate predicate = builder.conjunction();
        for(SingularAttribute<T, ? extends Object> field : params.keySet()) {
            predicate = builder.and(predicate, builder.equal(root.get(field), params.get(field)));
        }
        criteria.where(predicate);
        return em.createQuery(criteria).getResultList();
    }

    public Statement getStatement() {
        return statement;
    }

    public void setStatement(Statement statement) {
        this.statement = statement;
    }

    public boolean isMSSQLDB() {
        return isMSSQLDB;
    }

    /**
     * This only changes which branch close() takes. Any IDENTITY_INSERT or sql_mode already set in
     * the constructor is left as it is.
     */
    public void setMSSQLDB(boolean isMSSQLDB) {
        this.isMSSQLDB = isMSSQLDB;
    }


}
