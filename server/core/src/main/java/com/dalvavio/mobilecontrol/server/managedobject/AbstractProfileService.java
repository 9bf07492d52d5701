package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.ejb.Remove;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Customer id and user name for reads, deletes and copies come from sessionInformation, not from
 * the caller.
 */
public abstract class AbstractProfileService<ProfileType extends ManagedObject> {

  /** logger for logging */
  protected Logger logger;
  
	/**
	 * Holds the session information object retrieved from session context
	 */
	protected SessionInformation sessionInformation;

  /** profile gateway */
  protected ProfileGatewayInterface<ProfileType> profileGateway;
  
  /** profile list without filter */
  protected ProfileListInterface<ProfileType> profileList;

	/**
	 * Returns a list of all objects for the current customer.
	 * @throws PersistenceOperationException
	 * @throws ConcurrentModificationException 
	 */
	public List<ProfileType> list() throws PersistenceOperationException, ConcurrentModificationException {
		return profileList.list(sessionInformation.getCustomerId());
	}
	
	public List<ManagedObject> listByOsId( Long osId ) throws PersistenceOperationException, ConcurrentModificationException {
		return profileList.listByOsId(sessionInformation.getCustomerId(), osId);
	}

  /**
   * returns a single object that matches the corresponding id
   */
  public ProfileType get(Long id) throws ObjectNotFoundException, PersistenceOperationException,
      ConcurrentModificationException, NonUniqueException {
    // The lookup is scoped to the session's customer, not to any customer id passed in.
    return profileGateway.find(id, sessionInformation.getCustomerId());
  }

	/**
	 * Deletes the given profile
	 * @param profile Profile to delete
	 * @throws PersistenceOperationException 
	 * @throws ConcurrentModificationException 
	 * @throws NonUniqueException 
	 * @throws ManagedObjectHasAssignedObjectsException 
	 * @throws ManagedObjectPartOfTaskBundleException 
	 */
	public void delete(ProfileType profile) throws PersistenceOperationException, ConcurrentModificationException, 
	    NonUniqueException, ManagedObjectHasAssignedObjectsException, ManagedObjectPartOfTaskBundleException	{
		// The deleting user is taken from the session, not passed in by the caller.
		profileGateway.delete(profile,	sessionInformation.getUserName());
	}

  /**
   * ChecksumCalculatorInterceptor wraps this whole call, including the uniqueness check.
   */
  @Interceptors(value={ChecksumCalculatorInterceptor.class})
	public void save(ProfileType profile, String modifyingUser) throws NonUniqueException, ConcurrentModificationException,
	PersistenceOperationException, NoSuchAlgorithmException {
	  // Runs before save, so a name and version clash raises before save is reached.
	  profileGateway.validateUniqueness(profile);
		profileGateway.save(profile, modifyingUser);
	}
  
  /**
   * Called when the bean is removed. profileGateway may be null if it was never set, so destroy is
   * passed on only when it exists.
   */
  @Remove
  public void destroy() {
    if (profileGateway != null) {
      profileGateway.destroy();
    }
  }


	/**
	 * create and save identical copy of given profile.
	 * 
	 * @param original
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws EncryptionException 
	 * @throws PersistenceOperationException 
	 * @throws NonUniqueException 
	 * @throws ConcurrentModificationException 
	 */
	public ProfileType duplicate(ProfileType original) throws NoSuchAlgorithmException, IOException, EncryptionException,
			NonUniqueException, PersistenceOperationException, ConcurrentModificationException {
	  // The copy gets the session's customer and user, not those of the original.
	  return profileGateway.duplicate(original, sessionInformation.getCustomerId(), sessionInformation.getUserName());
	}

}
