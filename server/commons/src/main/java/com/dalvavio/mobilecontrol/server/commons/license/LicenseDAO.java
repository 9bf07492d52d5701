package com.dalvavio.mobilecontrol.server.commons.license;

import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystem;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Provides attributes needed to provide license status.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = { DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class LicenseDAO
{

    // Matched as a case-sensitive substring anywhere in the stored license comment.
    private static final String SMC_TRIAL_CUSTOMER = "CU=AUTOMATIC TRIAL";
    private static final String LIC_COMMENT = "lic_comment";

    @PersistenceContext
    private EntityManager em;

    public LicenseDAO()
    {
        super();
    }

    public boolean isTrial() throws PersistenceOperationException, NonUniqueException
    {
        // Reads the license comment row by name. If more than one row matches, getSingleResult
        // throws rather than picking one.
        TypedQuery<MdmSystem> tq = em.createNamedQuery("MdmSystem.getByName", MdmSystem.class);
        tq.setParameter("param1", LIC_COMMENT);

        try
        {
            MdmSystem comment = tq.getSingleResult();

            // A stored comment without the marker means a full license, while a missing row counts
            // as trial.
            return comment.getValue().contains(SMC_TRIAL_CUSTOMER);
        }
        catch (NoResultException nre)
        {
            // no license comment stored: treat as trial
            return true;
        }
    }

    /**
     * Count devices with license usage by criteria
     * 
     * @return The count of currently used devices. 
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public int countUsedLicenses(Long customerId)
    {
    	// all devices of the customer
        TypedQuery<Number> tq = em.createNamedQuery("Device.count", Number.class);
        // Runs with SUPPORTS, joining a caller's transaction if there is one. Parameter names must
        // match each named query: this one uses param1, the next two use customerId.
        tq.setParameter("param1", customerId);
        int allDevices = tq.getSingleResult().intValue();
        	
        // count devices that have at least one user
        tq = em.createNamedQuery("Device.countAssignedToUser", Number.class);
        tq.setParameter("customerId", customerId);
        int allDevicesWithUser = tq.getSingleResult().intValue();
        
        // now count the number of distinct users       
        tq = em.createNamedQuery("Device.countDistinctUsers", Number.class);
        tq.setParameter("customerId", customerId);
        // Each user counts once however many devices they have, and each device without a user
        // counts once. Example: 10 devices, 7 with users, held by 3 users, gives 3 + (10 - 7) = 6.
        int distinctUsers = tq.getSingleResult().intValue();
        
        // sum up the number of devices without user and the number of users
        return  distinctUsers + (allDevices - allDevicesWithUser);    
    }
    
    /**
     * Take all devices and users into account that are the license usage
     * 
     * @return The count of currently used devices of all customers. 
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public int countUsedLicenses()
    {
    	// all devices
        TypedQuery<Number> tq = em.createNamedQuery("Device.countAll", Number.class);
        // Same formula as the per-customer count, taken over all customers, and the queries take
        // no parameters.
        int allDevices = tq.getSingleResult().intValue();
        
        // count all devices that have at least one user
        tq = em.createNamedQuery("Device.countAssignedToUserAll", Number.class);
        int allDevicesWithUser = tq.getSingleResult().intValue();
        
        // now count the number of distinct users of all possible customers
        tq = em.createNamedQuery("Device.countDistinctUsersAll", Number.class);
        int distinctUsers = tq.getSingleResult().intValue();
        
        // sum up the number of devices without user and the number of users
        return  distinctUsers + (allDevices - allDevicesWithUser);
    }
}
