/*
 * Generic base for profile services that runs list, load, save, delete, duplicate and
 * referenced-customer lookups through one DAO held in profileDAO. Each query is scoped by the
 * customer and user in sessionInformation. Neither field is set here, so a subclass must fill both
 * before any method is called, as the Android profile service does through its injected setters.
 * Each method adds the session's customer id or logged-in user name and hands the call on.
 */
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
 * ProfileType ties the DAO and every returned profile to one managed-object subtype.
 */
public abstract class AbstractProfileService<ProfileType extends ManagedObject> extends AbstractManagedObjectService<ProfileType> {

    protected Logger LOGGER;
    /**
     * Supplies the current customer id and user name for every query; it is null until a subclass
     * sets it.
     */
    protected SessionInformation sessionInformation;
    /**
     * Must be a DAO for the same ProfileType, because the casts in the get and duplicate methods
     * rely on it returning that type.
     */
    protected AbstractManagedObjectDAO<ProfileType> profileDAO;
    protected CustomerDAO customerDAO;

    // #########################################
    // ###  list and search
    // #########################################

    public List<ProfileType> list() throws PersistenceOperationException {
        return this.profileDAO.listByCustomerId(this.sessionInformation.getCurrentCustomerId());
    }

    // #########################################
    // ###  create and get
    // #########################################

    public ProfileType getByManagedObjectIdAndCustomerIdInAssignedCustomers(Long managedObjectId,
                                                                            boolean fetchTaskBundleRefAssignedCustomers,
                                                                            boolean fetchMdmFileRefFileSegment,
                                                                            Object... collectionsToFetch) {
        // Erasure means the cast to ProfileType is not checked at run time; this class always
        // supplies the session customer id.
        return (ProfileType) this.profileDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(
                managedObjectId, this.sessionInformation.getCurrentCustomerId(),
                fetchTaskBundleRefAssignedCustomers, fetchMdmFileRefFileSegment, collectionsToFetch);
    }

    // #########################################
    // ###  update and delete
    // #########################################

    @Interceptors(ChecksumCalculatorInterceptor.class)
    public void save(ProfileType profile, String intendedUser) throws NonUniqueException,
            ConcurrentModificationException, PersistenceOperationException, NoSuchAlgorithmException {

        // Uniqueness is checked first, so a duplicate ends the call before save runs; the checksum
        // interceptor wraps the whole method.
        this.profileDAO.validateUniqueness(profile);
        this.profileDAO.save(profile, intendedUser);
    }

    public void delete(ProfileType profile) throws PersistenceOperationException,
            ConcurrentModificationException, ManagedObjectHasAssignedObjectsException,
            ManagedObjectPartOfTaskBundleException {

        // Only the id and the session user name reach the DAO, so unsaved edits on the passed
        // object play no part in the delete.
        this.profileDAO.delete(profile.getManagedObjectId(), this.sessionInformation.getLoggedInUserName());
    }

    public ProfileType duplicate(ProfileType profile) throws NoSuchAlgorithmException,
            NonUniqueException, PersistenceOperationException, ConcurrentModificationException,
            IOException, EncryptionException {

        // Only the profile's id reaches the DAO, with the session customer and user, so unsaved
        // field changes on the passed object are not handed over.
        return (ProfileType) this.profileDAO.duplicate(profile.getManagedObjectId(),
                this.sessionInformation.getCurrentCustomerId(), this.sessionInformation.getLoggedInUserName());
    }

    public List<Long> getCustomerIdsWithReferencedProfiles(Long profileId) {
        // Reuses the base helper with the profile DAO, so the customer ids come from that DAO's
        // query for this profile id.
        return super.getCustomerIdsWithReferencedManagedObjects(this.profileDAO, profileId);
    }

}
