package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.util.List;

/**
 * Listing queries for one customer's profiles. list returns the profile type, while listByOsId and
 * listByProperty return plain ManagedObject, so their results may include other kinds. A null
 * propertyValue matches any value.
 */
public interface ProfileListInterface<ProfileType extends ManagedObject> 
{
    /**  Returns a list of profiles
     * @param customerId
     * @return list of profiles
     * @throws PersistenceOperationException
     * @throws ConcurrentModificationException
     */
    public List<ProfileType> list(Long customerId) throws PersistenceOperationException, ConcurrentModificationException;

    /**  Returns a list of managed objects assigned to the OS.
     * @param customerId
     * @param osId
     * @return list of managed objects
     * @throws PersistenceOperationException
     * @throws ConcurrentModificationException
     */
    public List<ManagedObject> listByOsId(Long customerId, Long osId) throws PersistenceOperationException, ConcurrentModificationException;


    /**  Returns a list of managed objects with specified property
     * @param customerId
     * @param propertyName
     * @param propertyValue null if any value should match
     * @return list matching managed objects
     * @throws PersistenceOperationException
     * @throws ConcurrentModificationException
     */
    public List<ManagedObject> listByProperty(final Long customerId, final String propertyName, final String propertyValue)
            throws PersistenceOperationException, ConcurrentModificationException;
}
