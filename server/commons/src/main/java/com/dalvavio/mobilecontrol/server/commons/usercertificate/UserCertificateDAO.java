package com.dalvavio.mobilecontrol.server.commons.usercertificate;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class UserCertificateDAO extends AbstractDAO<UserCertificate> {

    /**
     * save the UserCertificate. Checks that no UserCertificate exists for the same user name and system id within the
     * customer. Sets insertInfo if the UserCertificate was not persisted before, else updates all update fields.
     *
     * @param userCertificate
     * 
     * @param modifier
     * 
     * @throws PersistenceOperationException
     * @throws {@link ConcurrentModificationException} if the UserCertificate was modified concurrently
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(UserCertificate userCertificate, String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {

        // A missing insert date, not a missing id, marks the certificate as new. An entity with an
        // id but no insert date takes the insert path.
        if (userCertificate.getInsertDate() == null) {
            //new insert, check if the UserCertificate is unique within this system
            Integer result = checkForExistingCertificateForUserInCustomer(userCertificate);

            // The count covers user name, system id and customer. One existing row is enough to
            // reject the insert.
            if (result > 0) {
                throw new NonUniqueException("a user certificate for user \"" + userCertificate.getUserName()
                        + "\" and system id \"" + userCertificate.getSystemId() + "\" and customer id "
                        + userCertificate.getCustomer().getCustomerId() + " already exists");
            }
            userCertificate.setCustomer(userCertificate.getCustomer());
            setInsertInfo(userCertificate, modifier);
            em.persist(userCertificate);
        } else {
            // Every certificate with an insert date is merged, without the uniqueness count.
            mergeWithUpdateInfoAndExceptionHandling(userCertificate, modifier);
        }
    }

    /**
     * Find the UserCertificate for this user in the given customer; the systemId is not used
     *
     * @param userGuid
     * 
     * @param systemId
     * 
     * @param customerId
     * 
     * @return
     * @throws PersistenceOperationException
     * @throws ObjectNotFoundException if the user certificate for user was not found
     */
    public UserCertificate find(String userGuid, String systemId, Long customerId)
            throws PersistenceOperationException, ObjectNotFoundException {

        // The query name is a literal here and must match the named query declared on
        // UserCertificate. Only user and customer are bound, so systemId has no effect on the
        // result.
        TypedQuery<UserCertificate> tq = em.createNamedQuery("UserCertificate.selectByUserName", UserCertificate.class);
        tq.setParameter("param1", userGuid);
        tq.setParameter("param2", customerId);

        return getByTypedQuery(tq);
    }

    /**
     * List all the UserCertificates in the given customer
     * 
     * @param customerId
     * @return
     * @throws PersistenceOperationException
     */
    public List<UserCertificate> list(Long customerId) throws PersistenceOperationException {

        TypedQuery<UserCertificate> tq = em.createNamedQuery("UserCertificate.selectAll", UserCertificate.class);
        tq.setParameter("param1", customerId);

        return tq.getResultList();
    }

    /**
     * List all the UserCertificates in the given customer; the system id is not used
     * 
     * @param sytemId
     * 
     * @param customerId
     * 
     * @return
     * @throws PersistenceOperationException
     */
    public List<UserCertificate> list(String sytemId, Long customerId) throws PersistenceOperationException {

        // Same query and binding as list(Long); sytemId is not bound.
        TypedQuery<UserCertificate> tq = em.createNamedQuery("UserCertificate.selectAll", UserCertificate.class);
        tq.setParameter("param1", customerId);

        return tq.getResultList();
    }

    /**
     * Look if a UserCertificate with the given userName and systemId already exists within the given customer id.
     *
     * @param userCertificate
     * 
     *
     * @return number of entries with the given userName and systemId within the given customer id
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Integer checkForExistingCertificateForUserInCustomer(UserCertificate userCertificate)
            throws PersistenceOperationException {

        // Typed as Number so that whichever numeric type the provider returns for the count can be
        // read. A count query always yields exactly one row, so getSingleResult does not hit the
        // no-result case.
        TypedQuery<Number> tq = em.createNamedQuery("UserCertificate.countByUserNameAndSystemId", Number.class);
        tq.setParameter("param1", userCertificate.getUserName());
        tq.setParameter("param2", userCertificate.getSystemId());
        tq.setParameter("param3", userCertificate.getCustomer().getCustomerId());

        // The caller only tests the value against zero.
        return tq.getSingleResult().intValue();
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO#getType()
     */
    @Override
    protected Class<UserCertificate> getType() {
        return UserCertificate.class;
    }

    /**
     * Bulk delete of all user certificates of a customer.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(Long customerId) {
        em.createQuery("DELETE FROM UserCertificate uc WHERE uc.customer.customerId=:customerId")
                .setParameter("customerId", customerId).executeUpdate();
    }

}
