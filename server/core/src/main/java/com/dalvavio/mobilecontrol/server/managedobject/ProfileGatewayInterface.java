package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Per-type gateway for a single profile, with lookups scoped by customer id. delete can refuse
 * while the profile belongs to a task bundle or still has assigned objects. duplicate makes a copy
 * for another customer and may fail on hashing, I/O or encryption.
 */
public interface ProfileGatewayInterface<ProfileType extends ManagedObject> 
{
	/**  Returns a profile for a given Id
	 * @param customerId
	 * @param profileId
	 * @return profile which is connected with profileId
	 */
	public ProfileType find(Long customerId, Long profileId);
	
	/** Validates if a profile is unique
	 * @param unsavedProfile to be validated
	 */
	public void validateUniqueness(final ProfileType unsavedProfile);
	
	/** Deleting a profile
	 * @param profileToDelete
     * @param userName
	 * @throws ManagedObjectPartOfTaskBundleException
	 * @throws ManagedObjectHasAssignedObjectsException
	 */
	public void delete(final ProfileType profileToDelete, final String userName)
	        throws ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException;
	
	/** Saves a profile
	 * @param profileToSave
     * @param userName
	 */
	public void save(final ProfileType profileToSave, final String userName);

    /** Duplicates a profile
     * @param profileToDuplicate
     * @param duplicatedCustomerId
     * @param userName
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws EncryptionException
     */
    public ProfileType duplicate(final ProfileType profileToDuplicate, Long duplicatedCustomerId, String userName) 
            throws NoSuchAlgorithmException, IOException, EncryptionException; 

    /**
     * Takes no arguments and has no documented contract; what it releases is left to each
     * implementation.
     */
    public void destroy();
}
