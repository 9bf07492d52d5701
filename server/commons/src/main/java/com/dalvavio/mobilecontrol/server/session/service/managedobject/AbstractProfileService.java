package com.dalvavio.mobilecontrol.server.session.service.managedobject;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ChecksumCalculatorInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Base for profile services. Every method reads sessionInformation and profileDAO, so a subclass
 * must set both before any call, as AndroidProfileService does through setter injection.
 */
public abstract class AbstractProfileService<ProfileType extends ManagedObject> extends AbstractManagedObjectService<ProfileType> {

	protected Logger LOGGER;
    protected SessionInformation sessionInformation;
    protected AbstractManagedObjectDAO<ProfileType> profileDAO;
    protected CustomerDAO customerDAO;

    /**
     * Gets a profile by id for the current customer.
     *
     * @param id ID of the requested Profile
     * @param withTaskBundlesRefAssignedCustomers Specifies whether assigned customers of referenced TaskBundles should be fetched
     * @param withMdmFileRefFileSegments Specifies whether files of referenced MdmFiles should be fetched
     * @param collectionsToFetch Name of all relevant collections references by Files, MdmFiles or TaskBunldes (or their assigned customers or fileSegments)
     * @return profile object
     */
    public ProfileType getByManagedObjectIdAndCustomerIdInAssignedCustomers(final Long id,
                                                                            final boolean withTaskBundlesRefAssignedCustomers,
                                                                            final boolean withMdmFileRefFileSegments,
                                                                            final Object ...collectionsToFetch){
        // The customer id always comes from the session, never from the caller, so lookups stay
        // scoped to the current customer.
        return profileDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id,
                sessionInformation.getCurrentCustomerId(),
                withTaskBundlesRefAssignedCustomers,
                withMdmFileRefFileSegments,
                collectionsToFetch);
    }

    /**
     * Gets all profiles for the current customer from the database
     *
     * @return list of profiles
     * @throws PersistenceOperationException
     */
    public List<ProfileType> list() throws PersistenceOperationException{
        return profileDAO.listByCustomerId(sessionInformation.getCurrentCustomerId());
    }

    /**
     * Delete a profile from the database.
     *
     * @param profile object to delete
     * @throws PersistenceOperationException
     * @throws ConcurrentModificationException
     * @throws ManagedObjectHasAssignedObjectsException
     * @throws ManagedObjectPartOfTaskBundleException
     */
    public void delete(ProfileType profile) throws PersistenceOperationException,
            ConcurrentModificationException, ManagedObjectHasAssignedObjectsException, ManagedObjectPartOfTaskBundleException {
        // Only the profile's id reaches the DAO, together with the logged-in user's name. Other
        // state on the passed object is not used here.
        profileDAO.delete(profile.getManagedObjectId(), sessionInformation.getLoggedInUserName());
    }

    /**
     * The checksum interceptor applies only when save is called through the container proxy, not
     * when it is called from inside this object.
     */
    @Interceptors(ChecksumCalculatorInterceptor.class)
    public void save(ProfileType profile, String modifier)
            throws NonUniqueException, ConcurrentModificationException,
            PersistenceOperationException, NoSuchAlgorithmException {
        // Uniqueness is checked first, so a NonUniqueException means save is never reached.
        profileDAO.validateUniqueness(profile);
        profileDAO.save(profile, modifier);
    }

    public ProfileType duplicate(ProfileType original)
            throws NoSuchAlgorithmException, NonUniqueException,
            PersistenceOperationException, ConcurrentModificationException,
            IOException, EncryptionException {
        // Only the original's id is used. The customer and user for the copy come from the
        // session.
        return profileDAO.duplicate(original.getManagedObjectId(), sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName());
    }

    public List<Long> getCustomerIdsWithReferencedProfiles(Long profileId) {
        return super.getCustomerIdsWithReferencedManagedObjects(this.profileDAO, profileId);
    }
}
