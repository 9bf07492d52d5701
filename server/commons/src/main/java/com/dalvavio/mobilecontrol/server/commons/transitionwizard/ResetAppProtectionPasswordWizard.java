package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.jboss.logging.Logger;

/**
 * creates reset app protection password transitions
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
@SuppressWarnings("PMD.LawOfDemeter")
public class ResetAppProtectionPasswordWizard implements Serializable {

    /**
     * unique serialization id
     */
    private static final long serialVersionUID = 750528528982234013L;

    /**
     * entitymanager
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Logger
     */
    @Inject
    private Logger logger;

    /**
     * cluster node controller information
     */
    @Inject
    private TransitionStateHandler transitionStateHandler;

    /**
     * create device reset app protection password transition for given device
     *
     * @param deviceId           device to be updated
     * @param scheduledDate      date when the updates should be run
     * @param customerId         customer to which the devices belong to
     * @param createdBy          username who created the Transition
     * @param transitionCreator  origin of the transition
     * @return created transition for the device
     * @throws PersistenceOperationException errors occurred during persist operation
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition resetAppProtectionPassword(final Long deviceId, final Date scheduledDate,
            final Long customerId, final String createdBy,
            final TransitionCreator transitionCreator) throws PersistenceOperationException {
        // REQUIRES_NEW gives every call its own transaction, which commits when this method
        // returns, independent of the caller. The private helper is called directly, so it runs
        // inside that transaction.
        return resetAppProtectionPasswordForSingleDevice(deviceId, scheduledDate, customerId, createdBy,
                transitionCreator);
    }

    /**
     * create reset app protection password transition for given device
     *
     * @param deviceId          device to be updated
     * @param scheduledDate     date when the updates should be run
     * @param customerId        customer to which the devices belong to
     * @param createdBy         username who created the Transition
     * @param transitionCreator origin of the transition
     * @return created transition for the device
     * @throws PersistenceOperationException errors occurred during persist operation
     */
    private Transition resetAppProtectionPasswordForSingleDevice(final Long deviceId, final Date scheduledDate,
            final Long customerId, final String createdBy,
            final TransitionCreator transitionCreator) throws PersistenceOperationException {

        logger.debug("resetAppProtectionPasswordForSingleDevice()");

        try {
            // An unknown id makes em.find return null, so the next line throws
            // NullPointerException. That is not a PersistenceException, so it passes through
            // uncaught, as does a null customerId.
            final Device device = em.find(Device.class, deviceId);
            // The device's group must belong to the session customer. Otherwise SecurityException
            // is thrown before anything is persisted.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException(
                        "could not create reset app protection password transition for " + device
                                + " with session customer id" + customerId);
            }
            final Transition transition = TransitionUtils.createResetAppProtectionPasswordTransition(device,
                    scheduledDate, createdBy, transitionCreator);

            // The initial state is recorded with the requesting user first, so a cancellation
            // below overwrites it with "system" as author.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // check platform
            if (!device.getOs().isAndroidPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                // Rejected transitions are still persisted in status -3, so the rejection is
                // recorded. The platform is checked first: a non-Android device gets -64 even when
                // it is also unmanaged.
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                logger.info("cancelling device reset app protection password because "
                        + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }

            // Flush errors may only appear at commit, after this method has returned, and are then
            // not wrapped by the catch below.
            em.persist(transition);
            transitionStateHandler.handleTransitionState(transition);
            return transition;
        } catch (final PersistenceException e) {
            throw new PersistenceOperationException(
                    "could not create reset app protection password transition for device with id " + deviceId, e);
        }
    }
}
