/*
 * Data access bean for CloudUser rows, always scoped to one customer. It offers named-query
 * lookups by cloud id, display name or id lists, counts, a substring search on display name and
 * email, a paged and filtered listing with a matching count, and a delete that removes the user's
 * devices first. All queries go through the inherited entity manager em, and helpers from
 * AbstractUserDAO such as getById and getByTypedQuery turn results into entities. The filtered
 * list and count share generateListCloudUserPredicate, so a page and its total use the same
 * filter.
 */
package com.dalvavio.mobilecontrol.server.commons.user.cloud;

import com.dalvavio.mobilecontrol.server.commons.afw.AFWUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.commons.central.FilterAndPaginationOptions;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.user.AbstractUserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.User_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Every business method passes through the debug and exception interceptors. Unless a method
 * declares otherwise, calls run without a transaction (NOT_SUPPORTED), while lookups that fetch
 * collections, setProperty and both deletes use REQUIRED.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class CloudUserDAO extends AbstractUserDAO<CloudUser>{
	// Used only by the filtered list, the filtered count and getOrderBy to log failures before
	// they are rethrown or swallowed.
	public static final Logger LOGGER_SUB = Logger.getLogger(CloudUserDAO.class);

	// Placed on both sides of a search term so list(customerId, displayName, email) matches
	// substrings; for example "ann" becomes "%ann%" and matches "Joanna".
	private static final String WILDCARD = "%";

	private static final String COULD_NOT_DELETE_CLOUD_USER_BECAUSE_DELETION_OF_USERS_DEVICE_FAILED = "could not delete cloud user because deletion of users device failed";
	
	// Needed by the three-argument delete to remove each device before its user; the setter lets a
	// caller supply it without container injection.
	@Inject
	DeviceDAO deviceDao;
	
	public DeviceDAO getDeviceDao() {
		return deviceDao;
	}

	public void setDeviceDao(DeviceDAO deviceDao) {
		this.deviceDao = deviceDao;
	}

	/**
	 * Searches database for a user with given {@link CloudUser#getCloudId()}
	 * and {@link CloudUser#getCustomer()}.
	 * 
	 * @param cloudId {@link CloudUser#getCloudId()}
	 * @param customerId identification number of customer
	 * @return cloud user if found
	 * @throws PersistenceOperationException 
	 * @throws ObjectNotFoundException 
	 * @throws NonUniqueException 
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public CloudUser findByCloudId(String cloudId, Long customerId, Object... collectionsToFetch) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException{
		// Parameter names follow the named query: param1 is the cloud id and param2 the customer
		// id. getByTypedQuery also fetches the given collections and reduces the result to one
		// entity, with the declared not-found and non-unique exceptions.
		TypedQuery<CloudUser> tq = em.createNamedQuery(CloudUser.NQ_GET_BY_CLOUD_ID, CloudUser.class);
		tq.setParameter("param1", cloudId);
		tq.setParameter("param2", customerId);
		return getByTypedQuery(tq, collectionsToFetch);
	}
	
	/**
	 * Searches for number of users with given
	 * cloud identification number.
	 * 
	 * @param cloudId - cloud identification number
	 * @param customerId - customer identification number
	 * @return number of found users.
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public Long countByCloudId(String cloudId, Long customerId) {
		// A JPQL count always returns exactly one row, so getSingleResult yields 0 rather than
		// failing when nothing matches.
		TypedQuery<Long> tq = em.createNamedQuery(CloudUser.NQ_COUNT_BY_CLOUD_ID, Long.class);
		tq.setParameter("param1", cloudId);
		tq.setParameter("param2", customerId);
		return tq.getSingleResult();
	}
	
	/**
	* Searches for number of users with given
	* customer identification number.
	* 
	* @param customerId - customer identification number
	* @return number of found users.
	*/
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public Long countByCustomer(Long customerId) {
	// Counts all cloud users of the customer; like countByCloudId it returns 0, not an exception,
	// for a customer without users.
	TypedQuery<Long> tq = em.createNamedQuery(CloudUser.NQ_COUNT_BY_CUSTOMER, Long.class);
	tq.setParameter("param1", customerId);
	return tq.getSingleResult();
}
	
	/**
	 * @param customerId - customer identification number
	 * @return list of all users of customer
	 * @throws PersistenceOperationException
	 */
	public List<CloudUser> list(Long customerId) throws PersistenceOperationException{
		// The named query sorts by display name ascending; a customer without users gives an empty
		// list.
		TypedQuery<CloudUser> tq = em.createNamedQuery(CloudUser.NQ_SELECT_ALL,CloudUser.class);
		tq.setParameter("param1", customerId);
		return tq.getResultList();
	}
	
	public List<Object[]> listForIntegrityList(Long customerId) throws PersistenceOperationException{
		// Loads no entities: each row is a two-element array with the cloud id at index 0 and the
		// centralUpdateDate string at index 1.
		TypedQuery<Object[]> tq = em.createNamedQuery(CloudUser.NQ_SELECT_ALL_FOR_INTEGRITY_LIST,Object[].class);
		tq.setParameter("param1", customerId);
		return tq.getResultList();
	}
	
	/**
	 * @param customerId  - customer identification number
	 * @param displayName - user display name
	 * @param email       - user e-mail address
	 * @return list of all users of customer with matching display name and e-mail
	 * @throws PersistenceOperationException
	 */
	public List<CloudUser> list(Long customerId, String displayName, String email)
			throws PersistenceOperationException {

		CriteriaBuilder cBuilder = em.getCriteriaBuilder();
		CriteriaQuery<CloudUser> cQuery = cBuilder.createQuery(CloudUser.class);
		Root<CloudUser> cloudUser = cQuery.from(CloudUser.class);
		List<Predicate> predicates = new ArrayList<>();

		// The customer restriction is always present; the name and email patterns are added only
		// when their argument is neither null nor empty.
		predicates.add(cBuilder.equal(cloudUser.get(User_.customer).get(Customer_.customerId), customerId));

		if ( StringUtils.isNotEmpty(displayName) )
			predicates.add(cBuilder.like(cloudUser.get(User_.displayName), WILDCARD + displayName + WILDCARD));
		
		if ( StringUtils.isNotEmpty(email) )
			predicates.add(cBuilder.like(cloudUser.get(User_.email), WILDCARD + email + WILDCARD));


		// Several predicates passed to where are combined with AND; for example customer 7, empty
		// displayName and email "x" gives the customer test AND email LIKE "%x%".
		cQuery.where(predicates.toArray(new Predicate[] {}));
		cQuery.orderBy(cBuilder.asc(cloudUser.get(User_.displayName)));

		// Create query
		TypedQuery<CloudUser> query = em.createQuery(cQuery);

		return query.getResultList();
	}
	
	/**
	 * 
	 * @param currentCustomerId customer id as {@link Long}
	 * @param names {@link Collection} of {@link String}s.
	 * @return list of users
	 */
	public List<CloudUser> listByNamesInDisplayNames(Long currentCustomerId,
			Collection<String> names) {
		
		// Unlike the criteria search, names are matched exactly through IN, not as patterns.
		final TypedQuery<CloudUser> tq = em
				.createNamedQuery(CloudUser.NQ_SELECT_BY_NAME_IN_DISPLAY_NAMES, CloudUser.class);
		
		tq.setParameter("param1", currentCustomerId);
		tq.setParameter("param2", names);
		
		return tq.getResultList();
	}	
	
	/**
	 * Searches database for a user with given display name and {@link CloudUser#getCustomer()}.
	 * @param customerId identification number of customer
	 * @param displayName display name in {@link CloudUser} table
	 * @return cloud user if found
	 * @throws PersistenceOperationException
	 */
	public CloudUser getByDisplayName(Long customerId, String displayName) throws PersistenceOperationException,ObjectNotFoundException,NonUniqueException {
		// Exact equality on display name; if two users of the customer share the name,
		// getByTypedQuery reports it as non-unique.
		TypedQuery<CloudUser> tq = em.createNamedQuery(CloudUser.NQ_GET_BY_DISPLAY_NAME,CloudUser.class);
		tq.setParameter("param1", customerId);
		tq.setParameter("param2", displayName);
		return getByTypedQuery(tq);
	}
	
	// Loads the user with userProperties fetched so the property map can be changed, then merges
	// it inside the REQUIRED transaction so the change is written at commit.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void setProperty(Long userId, String propertyKey, String propertyValue){
		CloudUser user = getById(userId, User_.userProperties);
		user.setProperty(propertyKey, propertyValue);
		em.merge(user);
	}
	

	/**
	 * Gets users which exist in local database.
	 * 
	 * @param customerId
	 * @param userIds
	 * @return list of cloudUser.
	 */
	public List<CloudUser> listByCustomerIdAndInUserIds(Long customerId, List<Long> userIds){
	
		// userIds are the local primary ids; ids that belong to another customer drop out because
		// of the param1 restriction.
		final TypedQuery<CloudUser> tq = em.createNamedQuery(CloudUser.NQ_SELECT_BY_CUSTOMER_AND_IN_USER_IDS, CloudUser.class);

		tq.setParameter("param1", customerId);
		tq.setParameter("param2", userIds);

		return tq.getResultList();
	}
	
	/**
	 * Gets users which exist in local database.
	 * 
	 * @param customerId
	 * @param cloudUserIds
	 * @return list of cloudUser.
	 */
	public List<CloudUser> listByCustomerIdAndInCloudUserIds(Long customerId, List<String> cloudUserIds){
	
		// Same as listByCustomerIdAndInUserIds, but compares against the cloud-side ids.
		final TypedQuery<CloudUser> tq = em.createNamedQuery(CloudUser.NQ_SELECT_BY_CUSTOMER_AND_IN_CLOUD_USER_IDS, CloudUser.class);

		tq.setParameter("param1", customerId);
		tq.setParameter("param2", cloudUserIds);

		return tq.getResultList();
	}
	
	// The inner call is a plain Java call, so the interceptors and transaction attribute on the
	// three-argument method do not run a second time; the ones declared here cover the whole
	// deletion, devices included.
	@Override
	@Interceptors({AppleVppUserDeleteInterceptor.class, AFWUserDeleteInterceptor.class })
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void delete(CloudUser user, @ModifierParamater String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
		delete(user, modifier, true );
	}

	// The user is reloaded by id so the device list comes from the database rather than from the
	// caller's instance.
	@Interceptors({AppleVppUserDeleteInterceptor.class, AFWUserDeleteInterceptor.class })
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void delete(CloudUser user, @ModifierParamater String modifier, boolean deleteDevices) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
		/*
		 * Retrieve the user to be deleted
		 */
		CloudUser userToBeDeleted = getById(user.getId());
		
		// With deleteDevices false and devices present, nothing is deleted and the method returns
		// without error, because the final emptiness check fails.
		if( ! userToBeDeleted.getDevices().isEmpty() && deleteDevices ) {

			for (Device device : userToBeDeleted.getDevices()) {
				try {
					// Flushing after each device makes a failure appear here, inside the try,
					// instead of at commit.
					deviceDao.delete(device, modifier);
					em.flush();
				} catch (ObjectNotFoundException e) {
					// device has already been deleted
				} catch (Exception cme) {
					// retry the deletion once
					try {
						// A single retry for any failure other than not-found; a second failure
						// that is not a not-found case becomes a PersistenceOperationException,
						// which stops the loop and leaves the user in place.
						deviceDao.delete(device, modifier);
						em.flush();
					} catch (NoResultException | ObjectNotFoundException nre) {
						//device has already been deleted
					} catch (Exception e) {
						throw new PersistenceOperationException(COULD_NOT_DELETE_CLOUD_USER_BECAUSE_DELETION_OF_USERS_DEVICE_FAILED, e);
					}
				}
			}
		}

		/*
		 * Delete the user only if the devices have been deleted successfully  
		 */
		if ( userToBeDeleted.getDevices().isEmpty() ) {
			// Runs only if the reloaded user's device collection is empty at this point; otherwise
			// the user is kept and no exception is raised.
			super.delete(userToBeDeleted, modifier);
		}
	}
	
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public List<CloudUser> listByCustomerAndUserAndFilterOptions(final Customer customer, final FilterAndPaginationOptions filterOptions) {

		List<CloudUser> resultList = new ArrayList<>();

		final CriteriaBuilder builder = em.getCriteriaBuilder();

		try {
			final CriteriaQuery<CloudUser> criteria = builder.createQuery( CloudUser.class );
			final Root<CloudUser> root = criteria.from( CloudUser.class );

			// Computed before the where clause; null when no sort field is given or the name
			// cannot be resolved, and then no ORDER BY is added, so JPA gives no defined order.
			final Order orderBy = getOrderBy(root, filterOptions, builder);

			criteria.select(root);

			Predicate predicate = generateListCloudUserPredicate(customer, filterOptions, builder, root);
			criteria.where(predicate);

			if(orderBy != null) {
				criteria.orderBy( orderBy );
			}

			// Paging uses the offset and limit from filterOptions. Any exception is logged and
			// passed on.
			resultList = em.createQuery( criteria )
						   .setFirstResult(filterOptions.getOffset())
						   .setMaxResults(filterOptions.getLimit())
						   .getResultList();

		} catch (Exception e) {
			LOGGER_SUB.error(String.format(
					"%s: %s",
					"could not list cloud users, customer and filterAndPaginationOptions",
					e.getMessage()));
			LOGGER_SUB.debug("Stacktrace of caught error", e);
			// Rethrowing compiles without a throws clause because the try block can throw only
			// unchecked exceptions, so callers get the original exception after it is logged.
			throw e;
		}

		return resultList;
	}

	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public Long countByCustomerAndUserAndFilterOptions(final Customer customer, final FilterAndPaginationOptions filterOptions) {

		Long result = 0L;

		final CriteriaBuilder builder = em.getCriteriaBuilder();

		try {
			final CriteriaQuery<Long> criteria = builder.createQuery( Long.class );
			final Root<CloudUser> root = criteria.from( CloudUser.class );

			// No ordering or paging is applied, so the count covers all pages of the matching
			// listing.
			criteria.select(builder.count(root));

			final Predicate predicate = generateListCloudUserPredicate(customer, filterOptions, builder, root);
			criteria.where(predicate);

			result = em.createQuery(criteria).getSingleResult();

		} catch (Exception e) {
			LOGGER_SUB.error(String.format(
					"%s: %s",
					"could not count cloud users, customer and filterAndPaginationOptions",
					e.getMessage()));
			LOGGER_SUB.debug("Stacktrace of caught error", e);
			throw e;
		}

		return result;
	}

	Predicate generateListCloudUserPredicate(Customer customer,
			final FilterAndPaginationOptions filterOptions, CriteriaBuilder builder, Root<CloudUser> root) {

		// The conjunction is an always-true start that later conditions are ANDed onto.
		Predicate predicate = builder.conjunction();

		predicate = builder.and(predicate, builder.equal(root.get(User_.customer), customer));

		// isNotBlank means whitespace-only text adds no filter, unlike list(), which uses
		// isNotEmpty. For example, filter "mail" becomes "%mail%" and matches if any of the four
		// columns contains it.
		if(org.apache.commons.lang3.StringUtils.isNotBlank(filterOptions.getFilterText())) {
			String searchString = "%" + filterOptions.getFilterText() + "%";
			// centralUpdateDate is stored as a string, so it can be matched with LIKE directly.
			Predicate predicate1 = builder.like(root.get(CloudUser_.centralUpdateDate), searchString);
			Predicate predicate2 = builder.like(root.get(CloudUser_.exchangeLogin), searchString);
			Predicate predicate3 = builder.like(root.get(User_.email), searchString);
			Predicate predicate4 = builder.like(root.get(User_.displayName), searchString);
			predicate = builder.and(predicate, builder.or( predicate1, predicate2, predicate3, predicate4 ));
		}
		return predicate;
	}
	
	// The sort field is an attribute name resolved at runtime with root.get; if a name is not an
	// attribute, the exception is caught, logged as a warning, and null is returned so the listing
	// proceeds unsorted. Sorting is case-insensitive through lower(), and isSortDirection true
	// means ascending.
	Order getOrderBy(Root<CloudUser> root, final FilterAndPaginationOptions filterOptions, CriteriaBuilder builder) {

		Order orderBy = null;

		final String fieldName = filterOptions.getSortField();

		if (fieldName != null) {
			try {
				final Expression<String> lower = builder.lower(root.get(fieldName));
				orderBy = filterOptions.isSortDirection() ? builder.asc(lower) : builder.desc(lower);
			} catch (Exception e) {
				LOGGER_SUB.warn(String.format(
						"%s: %s",
						"could not list cloud users, customer and filterAndPaginationOptions with sort field '"
								+ filterOptions.getSortField() + "'",
						e.getMessage()));
				LOGGER_SUB.debug("Stacktrace of caught error", e);
			}
		}

		return orderBy;
	}
	
	// Supplies the entity class that AbstractUserDAO's generic helpers such as getById use.
	@Override
	protected Class<CloudUser> getType() {
		return CloudUser.class;
	}
}
