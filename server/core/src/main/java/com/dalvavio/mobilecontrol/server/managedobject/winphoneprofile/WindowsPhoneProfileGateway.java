/*
 * Stores and copies Windows Phone profiles in a stateful bean whose extended persistence context
 * keeps loaded entities across calls until destroy clears it. Methods run outside a transaction
 * except save and duplicate, which each run in a fresh one. Both of those first run the same
 * name-and-version uniqueness check and then ask the handler bean to record a revision.
 * Duplication decrypts the original's configuration file with the original customer's key, gives
 * payloads new UUIDs by reflection, and re-encrypts the result with the target customer's key.
 */
package com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectGateway;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.ProfileGatewayInterface;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Payload;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ejb.LocalBean;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;

@Stateful
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class WindowsPhoneProfileGateway extends AbstractManagedObjectGateway<WindowsPhoneProfile> implements Serializable, ProfileGatewayInterface<WindowsPhoneProfile> {
	
	private static final long serialVersionUID = 3970383292461147214L;
	
	@Inject
	private Logger logger;
	
	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;
	
	@PersistenceContext(type=PersistenceContextType.EXTENDED)
	public void setEm(final EntityManager em) {
		this.em = em;
	}

	@Inject
	public void setManagedObjectHandlerBean(final ManagedObjectHandlerBean managedObjectHandlerBean) {
		this.managedObjectHandlerBean = managedObjectHandlerBean;
	}

	@Override
	public void validateUniqueness(WindowsPhoneProfile profile) {
		// Uses the same named query as save and duplicate, so all three apply one uniqueness rule.
		validateUniqueness(em, profile, WindowsPhoneProfile.class, "WindowsPhoneProfile.get_by_name_version");
	}

    /**
	 * Persists a new Windows Phone profile or updates an existing one,
	 * and records a revision for it.
	 * 
	 * @param windowsPhoneProfile - the profile to save
	 * @param modifier - modifier
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void save(WindowsPhoneProfile windowsPhoneProfile, String modifier) {
		// Runs before either branch, so inserts and updates go through the same check.
		validateUniqueness(em, windowsPhoneProfile, WindowsPhoneProfile.class, "WindowsPhoneProfile.get_by_name_version");
		// A null id marks a profile that was never persisted, and the insert branch starts its
		// revision at 0. The update branch stamps the date and modifier and bumps the revision,
		// e.g. 3 becomes 4, and calls neither persist nor merge.
		if (windowsPhoneProfile.getManagedObjectId()==null){
			logger.info("saving new " + windowsPhoneProfile);
			windowsPhoneProfile.setInsertedBy(modifier);
			windowsPhoneProfile.setRevision(0L);
			em.persist(windowsPhoneProfile);
			managedObjectHandlerBean.createPersistRevision(windowsPhoneProfile);
		} else {
            logger.info("updating " + windowsPhoneProfile);
            windowsPhoneProfile.setUpdateDate(new Date());
            windowsPhoneProfile.setUpdatedBy(modifier);
            windowsPhoneProfile.setRevision(windowsPhoneProfile.getRevision()+1);
			managedObjectHandlerBean.createUpdateRevision(windowsPhoneProfile);
        }
	}

	@Override
	public WindowsPhoneProfile find(final Long managedObjectId, final Long customerId) {
		// getSingleResult throws when no row or more than one row matches, so callers get an
		// exception rather than null.
		final TypedQuery<WindowsPhoneProfile> tq = em.createNamedQuery("WindowsPhoneProfile.get", WindowsPhoneProfile.class);
		tq.setParameter("param1", managedObjectId);
		tq.setParameter("param2", customerId);
		return tq.getSingleResult();
	}
	
	public WindowsPhoneProfile findOwnedProfile(final Long managedObjectId, final Long customerId) {
		// Same contract as find, but it uses the owned-only named query, so any difference lies in
		// that query's filter.
		final TypedQuery<WindowsPhoneProfile> tq = em.createNamedQuery("WindowsPhoneProfile.get_owned", WindowsPhoneProfile.class);
		tq.setParameter("param1", managedObjectId);
		tq.setParameter("param2", customerId);
		return tq.getSingleResult();
	}
	
	@Override
	@Remove
	public void destroy() {
		// Detaches every managed entity. As a @Remove method, it also makes the container discard
		// the bean afterwards, which ends its extended context.
		em.clear();
	}

	/**
	 * Duplicate the given profile, but with the given customer
	 * @param original - the original profile
	 * @param customerId - customer of the duplicate
	 * @param modifier - modifier
	 * @return - the duplicate managed object
	 * @throws EncryptionException 
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public WindowsPhoneProfile duplicate(WindowsPhoneProfile original, Long customerId, String modifier) throws NoSuchAlgorithmException, IOException, EncryptionException {
		// getReference may return an unloaded proxy, so an unknown customer id may surface only
		// later, when the entity is used or flushed.
		final Customer customer = em.getReference(Customer.class, customerId);
		final WindowsPhoneProfile duplicate = new WindowsPhoneProfile();
		// Name, customer, description, type, version and audit fields are set before the
		// uniqueness check. Assigned customers, OSs and properties are added only after it.
		duplicate.setName("Copy of " + original.getName());
		duplicate.setCustomer(customer);
		duplicate.setDescription(original.getDescription());
		duplicate.setManagedObjectType(original.getManagedObjectType());
		duplicate.setVersion(original.getVersion());
		duplicate.setInsertedBy(modifier);
		duplicate.setInsertDate(new Date());
		duplicate.setInsertedBy(modifier);
		validateUniqueness(em, duplicate, WindowsPhoneProfile.class, "WindowsPhoneProfile.get_by_name_version");
		final List<Customer> customers = new ArrayList<Customer>();
		customers.add(customer);
		duplicate.setAssignedCustomers(customers);
		// OS entries are shared with the original rather than copied, and properties are copied by
		// value. A null property map is skipped.
		for (Os os : original.getOss()) {
			duplicate.addOs(os);
		}
		if (original.getManagedObjectProperties()!=null) {
			for (Map.Entry<String, ManagedObjectProperty> prop : original.getManagedObjectProperties().entrySet()) {
				duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
		    }	
		}
		MdmFileInputStream in = null;
		ByteArrayInputStream bis = null;
		
		// Keys are derived per customer: the old file is read with the owner's key and the new one
		// written with the target's, even when both ids are equal.
		byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer().getCustomerId());
		byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
		
		try {	
			byte[] initVector = mdmSystemConfiguration.getAesInitVector();
			in = new MdmFileInputStream(original.getMdmFile(), 
					decryptionKey, initVector);
			byte[] data = IOUtils.toByteArray(in);
			final WindowsPhoneConfig config = WindowsPhoneConfig.fromXml(new String(data, "UTF-8"));
			// The top-level UUID is replaced directly, and the loop below covers payload getters
			// found by reflection.
			config.setPayloadUUID(UUID.randomUUID().toString());
			// now update all uuids
			final Method[] methods = WindowsPhoneConfig.class.getMethods();
			for (Method method : methods) {
				if (method.getName().startsWith("get")) {
					// found a get- method, so check return type and try to cast to AbstractPayload
					// lookup setPayloadUUID method
					try {
						final Object returnType = method.getReturnType();
						// Matching is by exact declared return type. A getter returning List has
						// each Payload element updated, and one returning Payload is updated
						// itself. Getters typed as another collection or as a Payload subclass are
						// passed over.
						if (List.class.equals(returnType)) {
							// so handle special
							Object object = method.invoke(config, (Object[])null);
							
							@SuppressWarnings("unchecked")
							final List<Object> payloads = (List<Object>) object;
							
							if (payloads != null) {
								for (Object payload : payloads) {
									if (payload instanceof Payload) {
										setNewPayloadUUID(payload);
									}
								}
							}
						} else if (Payload.class.equals(returnType)) {
							// try to cast to a payload
							Object object = method.invoke(config, (Object[])null);
							setNewPayloadUUID(object);
						}
					} catch (Exception e) {
						// A failure on one getter is only logged, so the copy goes on and may keep
						// some old UUIDs.
						logger.error("could not update UUID for:" +method, e);
					}
				}
			}
			final byte[] profileData = WindowsPhoneConfig.toXml(config).getBytes("UTF-8");

			bis = new ByteArrayInputStream(profileData);
			// The file is named after the duplicate, e.g. a profile named Base yields Copy of
			// Base.windowsphoneconfig, and is encrypted for the target customer.
			final MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName() + ".windowsphoneconfig", "application/xml",
							encryptionKey, initVector);
			mdmFile.setInsertedBy(modifier);
			duplicate.setMdmFile(mdmFile);
		} catch (Exception e) {
			logger.error("could not duplicate profile: ", e);
			// Any failure from decryption through re-encryption is rethrown as IOException before
			// persist, so no duplicate is stored.
			throw new IOException("could not duplicate profile", e);
		} finally {
			// Runs on success and on failure, so both streams close and both key arrays are
			// overwritten either way. Neither key is used after this point.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(bis);
			
			// for security reasons: set keys to zero
			Arrays.fill(decryptionKey, (byte) 0);
			Arrays.fill(encryptionKey, (byte) 0);
		}
		
		duplicate.setRevision(0L);
		// Computed only after every field, including the new file, has been set.
		duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));
		em.persist(duplicate);
		// Unlike the call in save, this revision call also passes the modifier.
		managedObjectHandlerBean.createPersistRevision(duplicate, modifier);
		return duplicate;
	}

	private void setNewPayloadUUID(Object obj) throws NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		final String uuid = UUID.randomUUID().toString();
		// Looks the setter up on the runtime class, so any payload class that declares
		// setPayloadUUID(String) works. Each call draws a fresh UUID.
		final Method methodToInvoke = obj.getClass().getMethod("setPayloadUUID", String.class);
		if (methodToInvoke != null) {
			methodToInvoke.invoke(obj,  uuid);
		}
	}
	public List<Customer> getListOfSSPCustomerReferences(WindowsPhoneProfile profile) {
		// An unsaved profile has no id to match, so the query is skipped.
		if (profile.getManagedObjectId()==null) {
			return Collections.emptyList();
		} 
		TypedQuery<Customer> tqCustomer = em.createNamedQuery("WindowsPhoneProfile.select_all_customers_using_propkey_like", Customer.class);
		// The key pattern uses % wildcards for LIKE matching, and the id is bound as text, e.g. id
		// 42 becomes "42".
		tqCustomer.setParameter("param1", "ssp.%.winphone.profileid.%");
		tqCustomer.setParameter("param2", String.valueOf(profile.getManagedObjectId()));
		return tqCustomer.getResultList();
	}

}
