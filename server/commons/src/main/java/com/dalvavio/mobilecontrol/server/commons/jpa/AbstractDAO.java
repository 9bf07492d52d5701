package com.dalvavio.mobilecontrol.server.commons.jpa;

import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.UnsupportedClassException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.Attribute;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * The base DAO.
 *
 * @param <E> The base type that this instance should persist.
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public abstract class AbstractDAO<E extends Base & HasId> {
    /**
     * The load graph property.
     */
    public static final String LOADGRAPH = "javax.persistence.loadgraph";

    private static final Logger LOGGER = Logger.getLogger(AbstractDAO.class);

    /**
     * Named-parameter keys for subclass queries. Each value has to match the ':name' placeholder
     * in the query text, so renaming a value breaks every query that binds it.
     */
    protected static final String PARAM_1 = "param1";
    protected static final String PARAM_2 = "param2";
    protected static final String PARAM_3 = "param3";
    protected static final String PARAM_4 = "param4";
    protected static final String PARAM_5 = "param5";
    protected static final String PARAM_6 = "param6";
    protected static final String CUSTOMER_ID = "customerId";
    protected static final String USER_ID = "userId";
    protected static final String PROPERTY_KEY = "propertyKey";
    protected static final String PROP_VALUE2 = "propValue2";
    protected static final String PROP_KEY2 = "propKey2";
    protected static final String PROP_VALUE1 = "propValue1";
    protected static final String PROP_KEY1 = "propKey1";
    protected static final String DEVICE_NAME = "deviceName";
    protected static final String CUSTOMER_NAME = "customerName";
    protected static final String OS_LIST = "osList";
    protected static final String GUID = "guid";
    protected static final String DEVICEGROUP_ID = "deviceGroupId";

    /**
     * The persistence context.
     */
    @PersistenceContext
    protected EntityManager em;

    /**
     * Executes a query and fetches the given collections eagerly.
     * <p/>
     * The first {@link Attribute} parameter will be used for the {@link EntityGraph} ({@link #LOADGRAPH} hint). All
     * other parameters are fetched afterwards by calling their getters.
     * <p/>
     * The method checks if the object was found.
     *
     * @param tq       the query
     * @param collectionsToFetch {@link Attribute}s to fetch, e.g.
     *                           'getByTypedQuery(tq, Entity_.collectionName, Entity_.anotherColl);'
     *
     * @return The single result of the used query.
     * @throws PersistenceOperationException Superclass of all runtime persistence exceptions and
     *                                       structural persistence exceptions.
     * @throws ObjectNotFoundException       If the object has already been deleted in another
     *                                       thread/transaction.
     * @throws NonUniqueException            The object is not unique and there exists more than one key that
     *                                       represents it.
     * @throws UnsupportedClassException     If a parameter is null or not an {@link Attribute}.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    protected E getByTypedQuery(
        final TypedQuery<E> tq,
        final Object... collectionsToFetch)
        throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException
    {
        // Rejects null elements and anything that is not a metamodel Attribute before the query
        // runs, so the casts below and in fetchLazies cannot fail. An explicit null array skips
        // all fetching.
        if (collectionsToFetch != null) {
            checkInstances(collectionsToFetch);
        }

        // Only the first attribute goes into the load graph, so the query itself loads it together
        // with the entity.
        if ( (collectionsToFetch != null)
            && (collectionsToFetch.length > 0)
            && (collectionsToFetch[0] instanceof Attribute))
        {
            // The graph is rooted at getType(), so the attribute has to belong to E or
            // addAttributeNodes rejects it.
            EntityGraph<E> graph = this.em.createEntityGraph(this.getType());
            graph.addAttributeNodes((Attribute) collectionsToFetch[0]);

            // The hint is set on the caller's query object and stays there if the caller runs tq
            // again.
            tq.setHint(LOADGRAPH, graph);
        }

        // getSingleResult throws the JPA NoResultException or NonUniqueResultException when the
        // query yields zero rows or more than one.
        E entity = tq.getSingleResult();

        if (entity == null) {
            this.throwNoResultException("'unknown'");
        }

        // Attributes from index 1 onward are loaded one by one through their getters. For example,
        // (tq, A, B, C) puts A in the graph and touches B and C.
        if ( (collectionsToFetch != null) && (collectionsToFetch.length > 1)) {
            this.fetchLazies(
                entity,
                Arrays.copyOfRange(collectionsToFetch, 1, collectionsToFetch.length));
        }

        return entity;
    }

    /**
     * Finds an entity by its id and fetches the given collections eagerly.
     * <p/>
     * The first {@link Attribute} parameter is passed to the 'javax.persistence.loadgraph'-hint
     * ({@link #LOADGRAPH}). All other parameters are fetched afterwards by calling their getters.
     * <p/>
     * The method checks if the object was found.
     *
     * @param entityId           The entity id.
     * @param collectionsToFetch {@link Attribute}s to fetch, e.g.
     *                           'getById(id, Entity_.collectionName, Entity_.anotherColl);'
     *
     * @return The entity.
     * @throws PersistenceOperationException Superclass of all runtime persistence exceptions and
     *                                       structural persistence exceptions.
     * @throws ObjectNotFoundException       If the object with the given id has already been deleted in another
     *                                       thread/transaction.
     * @throws UnsupportedClassException     If a parameter is null or not an {@link Attribute}.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public E getById(
        final Object entityId,
        final Object... collectionsToFetch)
        throws PersistenceOperationException, ObjectNotFoundException
    {
        E entity;

        if (collectionsToFetch != null) {
            checkInstances(collectionsToFetch);
        }

        // use the loadgraph hint
        if ( (collectionsToFetch != null)
            && (collectionsToFetch.length > 0)
            && (collectionsToFetch[0] instanceof Attribute))
        {
            EntityGraph<E> graph = this.em.createEntityGraph(this.getType());
            graph.addAttributeNodes((Attribute) collectionsToFetch[0]);

            // The hints map applies the load graph to this single find; the entity manager keeps
            // no hint afterwards.
            Map<String, Object> hints = new HashMap<>();
            hints.put(LOADGRAPH, graph);

            entity = this.em.find(this.getType(), entityId, hints);

        } else {
            // Plain lookup with no attributes given; lazy associations are not initialised here.
            entity = this.em.find(this.getType(), entityId);
        }

        // find returns null for an unknown id. This is turned into an exception, so callers never
        // receive null.
        if (entity == null) {
            this.throwNoResultException(entityId);
        }

        // Same split as the query variant: the first attribute uses the graph, the rest are
        // touched through their getters.
        if ( (collectionsToFetch != null) && (collectionsToFetch.length > 1)) {
            this.fetchLazies(
                entity,
                Arrays.copyOfRange(collectionsToFetch, 1, collectionsToFetch.length));
        }

        return entity;
    }

    /**
     * Same behavior like {@link #getById(Object, Object...)}
     * but checks if the object belongs to the given owner.
     *
     * @param entityId           The entity id.
     * @param customerId         The customer id.
     * @param collectionsToFetch {@link Attribute}s to fetch, see {@link #getById(Object, Object...)}.
     *
     * @return The entity.
     * @throws PersistenceOperationException Superclass of all runtime persistence exceptions and
     *                                       structural persistence exceptions.
     * @throws ObjectNotFoundException       If the object with the given id has already been deleted in another
     *                                       thread/transaction or does not belong to the given customer.
     * @throws IllegalArgumentException      If the entity does not implement HasOwner
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public E getByIdWithOwnerCheck(
        final Object entityId,
        final Long customerId,
        final Object... collectionsToFetch)
        throws PersistenceOperationException, ObjectNotFoundException
    {
        E entity;

        // A missing entity is reported by getById before the owner check runs.
        entity = getById(entityId, collectionsToFetch);

        // Entities that do not implement HasOwner are rejected outright and are never returned
        // unchecked.
        if (entity instanceof HasOwner) {
            HasOwner hasOwner = (HasOwner) entity;

            // The comparison uses equals, so a null customerId never matches. A foreign owner
            // yields the same exception type as a deleted row.
            if (!hasOwner.getCustomer().getCustomerId().equals(customerId)) {
                throw new ObjectNotFoundException("The customer is not the owner of this object: " + entity);
            }
        } else if (!(entity instanceof HasOwner)) {
            throw new IllegalArgumentException(
                "You must not call AbstractDAO.getByIdWithOwnerCheck() if the"
                    + " entity does not implement HasOwner");
        }

        return entity;
    }

    /**
     * Returns the type to persist.
     *
     * @return The class of the type to persist.
     */
    protected abstract Class<E> getType();

    /**
     * Every element is checked, including those later fetched by getter, so one bad argument fails
     * the whole call before any database access.
     */
    private void checkInstances(final Object... collectionsToFetch) {
        for (Object o : collectionsToFetch) {
            if (o == null) {
                throw new UnsupportedClassException("You can not use null as object parameter in this case");
            } else if (!(o instanceof Attribute)) {
                throw new UnsupportedClassException(
                    "You can only use javax.persistence.metamodel.Attribute as object parameter in this case and not "
                        + o.getClass().getSimpleName());
            }
        }
    }

    private void fetchLazies(
        final E entity,
        final Object... collectionsToFetch)
    {
        if (collectionsToFetch != null) {
            for (Object o : collectionsToFetch) {
                if (o != null) {
                    this.fetchLazy(entity, (Attribute<?, ?>) o);
                }
            }
        }
    }

    /**
     * Fetches a lazy collection or map eagerly by calling its getter and touching its size.
     * Reflection errors are logged.
     *
     * @param entity     The entity.
     * @param attribute  The attribute whose getter ('get' + capitalized attribute name) is called.
     */
    private void fetchLazy(final E entity, final Attribute<?, ?> attribute) {
        // The getter name follows the bean convention: attribute 'devices' becomes 'getDevices'.
        // An attribute whose getter is named differently is logged and left unloaded.
        try {
            // get the collection
            String getterMethodName = "get";
            getterMethodName += StringUtils.capitalize(attribute.getName());

            // getMethod finds only public getters, including inherited ones.
            Method method = entity.getClass().getMethod(getterMethodName);
            // Calling size() on a returned Collection or Map forces the lazy load. Other return
            // types are only read through the getter.
            Object result = method.invoke(entity);

            // fetch eagerly
            if (result instanceof Collection) {
                ((Collection) result).size();
            } else if (result instanceof Map) {
                ((Map) result).size();
            }

        } catch (ReflectiveOperationException e) {
            // Reflection failures, including exceptions thrown inside the getter, are logged and
            // swallowed, and the caller still gets the entity.
            LOGGER.error("Trying to fetch a collection that does not exist: "
                + entity.getClass().getSimpleName() + "->" + attribute, e);
        }
    }

    /**
     * Internal method that throws a no results exception.
     *
     * @param id The object id.
     */
    protected void throwNoResultException(final Object id) {
        // This always throws. The message carries the type's simple name and the id as given, or
        // 'unknown' for query lookups.
        throw new NoResultException("The object of type " + getType().getSimpleName() + " with id " + id
            + " has already been deleted");
    }

    /**
     * Assigns both the updateDate ({@link Date}) and the updatedBy ({@link String})
     * properties. After that merges all changes into the persistence context.
     *
     * @param entity The object.
     * @param modifier The user/system/groupware name who/which has initiated this operation.
     * @return The updated object.
     * @throws ConcurrentModificationException If a concurrent modification was detected.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    protected E setUpdateInfoAndMerge(
        final E entity,
        final String modifier)
        throws ConcurrentModificationException
    {
        // The update info is set before merge so that the merged state includes it.
        setUpdateInfo(entity, modifier);

        // merge returns the managed instance, and a detached argument does not become managed, so
        // callers must use the return value.
        return em.merge(entity);
    }

    /**
     * Sets the modifier's information ({@link Base#updateDate} and {@link Base#updatedBy}).
     * @see #setUpdateInfoAndMerge(Base, String) setUpdateInfoAndMerge
     * @param modifier The user/system/groupware name who/which has initiated this operation.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    protected void setUpdateInfo(
            final E entity,
            final String modifier)
    {
            // Both fields are set on whatever instance is passed, and nothing is flushed here.
            // Base.preUpdateBase may replace this date when the change is flushed.
            entity.setUpdatedBy(modifier);
            entity.setUpdateDate(new Date());
    }

    /**
     * Sets the insertor's information ({@link Base#insertDate} and {@link Base#insertedBy})

     * @param modifier The user/system/groupware name who/which has initiated this operation.
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    protected void setInsertInfo(final E entity, final String modifier) {
        // The date set here is replaced by Base.prePersistBase during persist.
        entity.setInsertedBy(modifier);
        entity.setInsertDate(new Date());
    }

    /**
     * Deletes an entity from the database. The object is read again via its {@link HasId} id, its update
     * information is set and merged, and it is then removed via
     * {@link javax.persistence.EntityManager#remove(Object)}.
     *
     * @param entityWithId The object that uses the generic id.
     * @param modifier     The exact name of the modifying user. If the entity is deleted by an automated task or
     *                     the system, use {@link Base#UPDATED_BY_SYSTEM}.
     * @throws PersistenceOperationException Superclass of all runtime persistence exceptions and
     *                                       structural persistence exceptions.
     * @throws ConcurrentModificationException    If a concurrent modification was detected.
     * @throws ObjectNotFoundException       If the object with the given id has already been deleted in another
     *                                       thread/transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(
        final HasId entityWithId,
        @ModifierParamater final String modifier)
        throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException
    {
        // 'getById()' throws an exception if the entity no longer exists
        E entity = this.getById(entityWithId.getId());
        // remove accepts only a managed instance, so the merge result is removed, not the loaded
        // or passed object. The update info is written to it first.
        em.remove(setUpdateInfoAndMerge(entity, modifier));
    }

    /**
     * Use this method for an undefined object. Persist one if the id is 'NULL' or merge it into the database if the
     * id is not 'NULL'.
     *
     * @param entity The entity, it must implement the {@link HasId} class because of checking the object.
     * @param modifier The user/system/groupware name who/which has initiated this operation.
     *
     * @return The object persisted / merged.
     * @throws PersistenceOperationException Superclass of all runtime persistence exceptions and
     *                                       structural persistence exceptions.
     * @throws ObjectNotFoundException If the object with the given id has already been deleted in another
     *                                       thread/transaction.
     * @throws ConcurrentModificationException If a concurrent modification was detected.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public E persistOrMerge(
        final E entity,
        final String modifier)
        throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {

        // A null id marks a new entity. It gets insert info and is persisted, and the passed
        // instance itself becomes managed and is returned.
        if (entity.getId() == null) {
            setInsertInfo(entity, modifier);
            em.persist(entity);

            return entity;
        }

        // Any non-null id is treated as existing. An id that no longer exists fails in getById's
        // existence check instead of being inserted.
        return mergeWithUpdateInfoAndExceptionHandling(entity, modifier);
    }

    /**
     * Checks if the object was deleted in another thread/transaction, then sets the update information and merges it.
     * <p/>
     * This method throws an exception if the {@link Base} was deleted in another thread/transaction.
     *
     * @param entityToMerge The object.
     * @param modifier The user/system/groupware name who/which has initiated this operation.
     * @return The updated object.
     * @throws ConcurrentModificationException If a concurrent modification was detected.
     * @throws ObjectNotFoundException       If the object with the given id has already been deleted in another
     *                                       thread/transaction
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    protected E mergeWithUpdateInfoAndExceptionHandling(
            final E entityToMerge,
            final String modifier)
        throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException
    {
        // make sure the entity still exists
        this.getById(entityToMerge.getId());

        // merge returns the managed instance
        return setUpdateInfoAndMerge(entityToMerge, modifier);
    }

    /**
     * Replaces the injected context; every method of this DAO uses the instance set last.
     */
    public void setEntityManager(EntityManager em) {
        this.em = em;
    }
}
