package com.dalvavio.mobilecontrol.server.commons.user.external;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.NACState;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.commons.user.AbstractUserDAO;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * The class default NOT_SUPPORTED makes reads run without a transaction. Every writing method
 * declares its own REQUIRES_NEW or REQUIRED attribute, and a new writer needs one too.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class ExternalUserDAO extends AbstractUserDAO<ExternalUser> {

	/**
	 * Select External User by guid and customerId.
	 * 
	 * @param guid
	 * @param customerId
	 * @return
	 * @throws PersistenceOperationException
	 * @throws ObjectNotFoundException 
	 */
	public ExternalUser findByGuid(String guid, Long customerId) throws PersistenceOperationException, ObjectNotFoundException {
		final TypedQuery<ExternalUser> tq = this.em.createNamedQuery(ExternalUser.NQ_GET_BY_GUID, ExternalUser.class);
		tq.setParameter("param1", guid);
		tq.setParameter("param2", customerId);
		return this.getByTypedQuery(tq);
	}

	/**
	 * Finds an ExternalUser given by userName and customerName. If only one
	 * result was found return this user. If no result was found return null. If
	 * more than one result was found throw an Exception to indicate the error.
	 * 
	 * @param userName
	 * @param customerName
	 * @return The found ExternalUser or null if no exists.
	 * @throws PersistenceOperationException
	 * @throws NonUniqueException
	 *             if more than one result was found
	 */
	public ExternalUser findByName(String userName, String customerName) throws PersistenceOperationException,
			NonUniqueException {
		final TypedQuery<ExternalUser> tq = this.em.createNamedQuery(ExternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER,
				ExternalUser.class);
		tq.setParameter("param1", userName);
		tq.setParameter("param2", customerName);

		try {
			// A missing user gives null instead of an exception. More than one match still makes
			// getSingleResult throw, since user names are unique only by convention within a
			// customer.
			return tq.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}

	/**
	 * Updates an ExternalUser with given updated LdapLookupResult.
	 * 
	 * @param externalUser
	 * @param result
	 * @throws PersistenceOperationException
	 * @throws ObjectNotFoundException
	 * @throws ConcurrentModificationException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateExternalUserFromLdap(final ExternalUser externalUser, final LdapLookupResult result)
			throws PersistenceOperationException, ObjectNotFoundException, ConcurrentModificationException {

		// get externalUser to be updated
		final ExternalUser externalUserLoaded = getById(externalUser.getId());

		// Attributes missing from the LDAP result overwrite stored values with "" rather than
		// keeping the old value. The display name is taken from the LDAP user name, not from first
		// and last name.
		externalUserLoaded.setEmail((result.getEmail() == null ? "" : result.getEmail()));
		externalUserLoaded.setDistinguishedName((result.getDistinguishedName() == null ? ""
				: result.getDistinguishedName()));
		externalUserLoaded.setFirstName((result.getFirstname() == null ? "" : result.getFirstname()));
		externalUserLoaded.setLastName((result.getLastName() == null ? "" : result.getLastName()));
		externalUserLoaded.setUserName((result.getUsername() == null ? "" : result.getUsername()));
		externalUserLoaded.setDisplayName((result.getUsername() == null ? "" : result.getUsername()));

		// Because of REQUIRES_NEW, this merge commits when the method returns, whether or not the
		// caller's transaction later rolls back.
		this.em.merge(externalUserLoaded);
	}

	/**
	 * This method persists toBeSaved and deletes toBeDeleted.
	 * 
	 * This method runs in a new transaction to instantly delete and save the
	 * objects.
	 * 
	 * @param toBeDeleted
	 * @param toBeSaved
	 * @param modifier
	 * 
	 * @throws PersistenceOperationException
	 * @throws ConcurrentModificationException
	 * @throws ObjectNotFoundException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void saveAndDeleteOld(ExternalUser toBeDeleted, ExternalUser toBeSaved, String modifier)
			throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {

		// This is a direct call, so it shares this method's new transaction, and the delete and
		// the save commit or roll back together. It throws IllegalArgumentException if toBeDeleted
		// still has devices or a VPP user.
		delete(toBeDeleted, modifier);

		toBeSaved.setUpdatedBy(modifier);

		// The VPP user is detached so the user row is written on its own first, then reattached
		// and persisted against the saved user, if toBeSaved carries one.
		final AppleVppUser appleVppUser = toBeSaved.getAppleVppUser();
		toBeSaved.setAppleVppUser(null);

		if (toBeSaved.getUserId() == null) {
			this.em.persist(toBeSaved);
		} else {
			// merge returns a managed copy and leaves the argument detached. Reassigning makes the
			// VPP user reference the managed instance.
			toBeSaved = this.em.merge(toBeSaved);
		}
		toBeSaved.setAppleVppUser(appleVppUser);
		if (appleVppUser != null) {
			appleVppUser.setUser(toBeSaved);
			this.em.persist(appleVppUser);
		}
	}

	// REQUIRED overrides the class default, so a delete joins the caller's transaction or starts
	// one.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void delete(ExternalUser user, @ModifierParamater String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
		
		// deletion is not allowed for users with devices assigned or users with active vpp relation.
		if (user.getDevices().size() <= 0 && (user.getAppleVppUser() == null)) {
			super.delete(user, modifier);
		} else {
			// Any assigned device blocks the delete, including a single one.
			throw new IllegalArgumentException("One is not allowed to delete ExternalUsers with multiple devices assigned or with active VPP relation.");
		}
		
	}

	// Results are limited to one customer and sorted by display name, ascending.
	public List<ExternalUser> list(Long customerId) throws PersistenceOperationException {
		final TypedQuery<ExternalUser> tq = this.em.createNamedQuery(ExternalUser.NQ_SELECT_ALL, ExternalUser.class);
		tq.setParameter("param1", customerId);
		return tq.getResultList();
	}
	
	public List<ExternalUser> listDeniedNacUsers(final Long customerId) throws PersistenceOperationException{
		List<ExternalUser> result = null;
		TypedQuery<ExternalUser> tq;
		// The MTA customer id lists denied users of every customer. Any other id is restricted to
		// that customer.
		if(Customer.MTA_CUSTOMER_ID.equals(customerId)){
			tq = this.em.createNamedQuery(ExternalUser.NQ_SELECT_ALL_BY_NACSTATE, ExternalUser.class);
			tq.setParameter("param1", Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE));
			result = tq.getResultList();
		} else {
			tq = this.em.createNamedQuery(ExternalUser.NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER, ExternalUser.class);
			tq.setParameter("param1", Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE));
			tq.setParameter("param2", customerId);
			result = tq.getResultList();
		}
		
		return result;
	}

	@Override
	protected Class<ExternalUser> getType() {
		return ExternalUser.class;
	}

	// Each name must equal a whole distinguished name; partial matches are not found.
	public List<ExternalUser> listByNamesInDistinguishedNames(Long currentCustomerId, Collection<String> names) {
		final TypedQuery<ExternalUser> tq = this.em.createNamedQuery(ExternalUser.NQ_SELECT_BY_NAME_IN_DISTINGUISHEDNAMES, ExternalUser.class);
		tq.setParameter("param1", currentCustomerId);
		tq.setParameter("param2", names);
		return tq.getResultList();
	}

}
