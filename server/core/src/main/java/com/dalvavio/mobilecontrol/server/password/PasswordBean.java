package com.dalvavio.mobilecontrol.server.password;

import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.UserUtils;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * stateful session bean to change the password for an internal ssp user or a mobile device user. 
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class PasswordBean implements Serializable {
	
	/** 
	 * generated serial version UID
	 */
	private static final long serialVersionUID = -6662063393033161633L;

	@Inject
	private Logger logger;

    // The extended context keeps loaded entities managed across calls to this stateful bean.
    // Changes to them are written when a REQUIRES_NEW method's transaction commits, because the
    // class default is NOT_SUPPORTED.
    @PersistenceContext(type=PersistenceContextType.EXTENDED)
    private EntityManager em;
	
    /**
     * cleanup
     */
    @Remove
	public void destroy() {
		// Every managed entity is detached, and changes not yet flushed are discarded.
		em.clear();
	}	

	/**
	 * change the password for an internal User
	 * 
	 * @param newPassword
	 * @param internalSSPUser
	 * @param customer
	 * @throws NoSuchAlgorithmException 
	 * @throws PasswordTooWeakException 
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void changePasswordForInternalUser(String newPassword, User internalSSPUser, Customer customer) throws NoSuchAlgorithmException, PasswordTooWeakException {	
		try {
			// The user must exist. find returns null for an unknown ID, and the property lookup
			// below would then throw.
			InternalUser internalUser = em.find(InternalUser.class, internalSSPUser.getUserId());
			final String hashedPassword = UserPasswordUtils.hashPasswordPBKDF2(newPassword);
			
			// check if the new password fulfills the complexity rules
			final String previousPasswords = internalUser.getPropertyValue("pwd_previous_passwords");
			// A rejected password throws PasswordTooWeakException before any property is set, so
			// the user is still unchanged at that point.
			UserPasswordUtils.checkPasswordComplexity(newPassword, customer, previousPasswords, true);
			
			//set new password and remove reset token
			UserUtils.addPreviousPassword(internalUser, hashedPassword);
			internalUser.setPassword(hashedPassword);
			// The value is milliseconds since the epoch, stored as a decimal string.
			internalUser.setProperty("pwd_last_change", String.valueOf(new Date().getTime()));
			internalUser.setProperty("pwd_needs_change", "0");
			// Without this token the reset link no longer matches in loadUser or loadMdmUser,
			// which both filter on it.
			internalUser.deleteProperty("resetToken");
			//delete failed attempts
			internalUser.setFailedLoginAttempts(0);
			// remove legacy migration data
			internalUser.deleteProperty("legacy_migration_login");
            // Both legacy migration properties are cleared only for internal users; the MDM user
            // path does not touch them.
            internalUser.deleteProperty("legacy_migration_salt");
			
		}
		catch(Exception e){
			throw e;
		}		
	}

    /**
     * change the password for an mobile device user
     * 
     * @param newPassword
     * @param user
     * @param customer
     * @throws NoSuchAlgorithmException 
     * @throws PasswordTooWeakException 
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void changePasswordForMdmUser(String newPassword, MdmUser user, Customer customer) throws NoSuchAlgorithmException, PasswordTooWeakException {	
        try {
            MdmUser mdmUser = em.find(MdmUser.class, user.getUserId());
            final String hashedPassword = UserPasswordUtils.hashPasswordPBKDF2(newPassword);

            // check if the new password fulfills the complexity rules
			final String previousPasswords = mdmUser.getPropertyValue("pwd_previous_passwords");
			// As above, the check runs before any change. mdmUser must have been found by find, or
			// this line throws.
			UserPasswordUtils.checkPasswordComplexity(newPassword, customer, previousPasswords, true);
            
            //set new password and remove reset token
            UserUtils.addPreviousPassword(mdmUser, hashedPassword);
            mdmUser.setPassword(hashedPassword);
            mdmUser.setProperty("pwd_last_change", String.valueOf(new Date().getTime()));
            mdmUser.setProperty("pwd_needs_change", "0");            
            mdmUser.deleteProperty("resetToken");
            //delete failed attempts
            mdmUser.setFailedLoginAttempts(0);
        }
        catch(Exception e){
            throw e;
        }        
    }
	
	/**
	 * load mdm user based on customerId, userId, resetToken
	 * 
	 * @param customerId
	 * @param userId
	 * @param resetToken
	 * @return mdmUser or null if not found
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public MdmUser loadMdmUser(Long customerId, Long userId, String resetToken){
		MdmUser user = null;
		//get mdm user
		TypedQuery<MdmUser> tq = em.createNamedQuery("MdmUser.GetByUserAndCustomerAndProperty", MdmUser.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", userId);
        // The query matches the stored resetToken property, so a token already removed by a
        // password change finds no user.
        tq.setParameter("param3", "resetToken");
        tq.setParameter("param4", resetToken);
        
        try{
        	// Only NoResultException is caught. If several rows match, getSingleResult throws
        	// NonUniqueResultException to the caller.
        	user = tq.getSingleResult();
        }
        catch(NoResultException e){
        	logger.info("could not find a user with id " + userId + " ,customerId " + customerId + " and the given passwordResetToken");
        	return null;
        }		
		
        return user;
	}
	
	   /**
     * load user based on customerId, userId, resetToken
     * 
     * @param customerId
     * @param userId
     * @param resetToken
     * @return user or null if not found
     */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public User loadUser(Long customerId, Long userId, String resetToken){
		User user = null;
		//get user
		TypedQuery<User> tq = em.createNamedQuery("User.getByUserAndCustomerAndProperty", User.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", userId);
        tq.setParameter("param3", "resetToken");
        tq.setParameter("param4", resetToken);
        
        try{
        	user = tq.getSingleResult();
        }
        catch(NoResultException e){
        	logger.info("could not find a user with id " + userId + " ,customerId " + customerId + " and the given passwordResetToken");
        	return null;
        }		
		
        return user;
	}
	
	/**
	 * load customer
	 * 
	 * @param customerId
	 * @return customer
	 * @throws NoResultException
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Customer loadCustomer(Long customerId) throws NoResultException {
		logger.debug("loadCustomer()");
		// find returns null instead of throwing, so a missing customer is turned into
		// NoResultException here, like the other single-ID loaders.
		Customer customer = em.find(Customer.class, customerId);
		if (customer == null) {
			logger.error("could not find customer with id " + customerId);
			throw new NoResultException("could not find customer with id " + customerId);
		}

		return customer;
	}
	
    /**
     * load mdm user based on userId
     * 
     * @param userId
     * @return mdmUser
     * @throws NoResultException
     *             If the user could not be found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public MdmUser loadMdmUser(Long userId) throws NoResultException {
        MdmUser mdmUser = em.find(MdmUser.class, userId);
        if (mdmUser == null) {
            logger.error("could not find user with id " + userId);
            throw new NoResultException("could not find user with id " + userId);
        }
        return mdmUser;
    }

    /**
     * Helper method to load the internal user entity. The user ID here is
     * identical to the user ID of the generalised User entity holding this user.
     * 
     * @param internalSSPUserId
     *            User ID of the entity
     * 
     * @return InternalUser of internal user
     * 
     * @throws NoResultException
     *             If the user could not be found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public InternalUser loadInternalSSPUser (Long internalSSPUserId) throws NoResultException {
        InternalUser internalUser = em.find(InternalUser.class, internalSSPUserId);
        if (internalUser == null) {
            logger.error("could not find internal SSP user with id " + internalSSPUserId);
            throw new NoResultException("could not find internal SSP user with id " + internalSSPUserId);
        }
        return internalUser;
    }
    
	
}
