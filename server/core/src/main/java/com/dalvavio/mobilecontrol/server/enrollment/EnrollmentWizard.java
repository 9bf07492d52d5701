/*
 * Creates and persists enrollment and SMC-app reconfiguration transitions for devices, one
 * transition per device, each tagged with a random enrollment token that no stored transition
 * already carries. The bean keeps a container proxy of itself in me, which init sets, so calls
 * made through it get their own transaction attributes. enrollDevices relies on this to give each
 * device a separate transaction, and both creators use it for the token lookup. A transition that
 * fails a precondition is still persisted, but in the completely failed state with a status code.
 * Data flows from a device id through em.find, then checks on customer, platform, managed state
 * and email, then em.persist.
 */
package com.dalvavio.mobilecontrol.server.enrollment;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.RandomStringUtils;
import org.jboss.logging.Logger;

/**
 * Service bean for the device enrolment jobs and creation of enrollment transitions. <br>
 * 
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class EnrollmentWizard implements Serializable {

    private static final long serialVersionUID = -5367047382988180084L;

    // The 22 lowercase letters from which the six letters of each token and the eight-letter
    // Windows enrollment passwords are drawn; changing this set changes both.
    private static final char[] PASSWORD_CHARS = {
            'a',
            'b',
            'c',
            'd',
            'e',
            'f',
            'g',
            'h',
            'k',
            'm',
            'n',
            'p',
            'q',
            'r',
            's',
            't',
            'u',
            'v',
            'w',
            'x',
            'y',
            'z'
    };

    // cryptographically strong source for enrollment tokens and passwords
    private static final SecureRandom RANDOM = new SecureRandom();

    // The class default is NOT_SUPPORTED, so this context only takes part in a transaction inside
    // the REQUIRED or REQUIRES_NEW methods.
    @PersistenceContext
    private EntityManager em;

    @Inject
    private Logger logger;

    // Supplies the name of a random active cluster node, which is stored on each new transition.
    @Inject
    private ClusterNodeController clusterNodeController;

    @Resource
    private SessionContext sc;

    // Container proxy of this bean, set by init. Calls through it pass through the container,
    // which applies the callee's transaction attribute and interceptors; a plain call on this
    // would not.
    private EnrollmentWizard me;

    /**
     * Create a self reference after a new instance of this class was constructed
     */
    @PostConstruct
    public void init() {
        // Runs after injection, so sc is available; if me were never set, every token lookup
        // through it would throw NullPointerException.
        me = sc.getBusinessObject(EnrollmentWizard.class);
    }

    /**
     * Create enrollment transitions for all given devices; failures are logged per device.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void enrollDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {

        // A null list throws NullPointerException and an empty list does nothing. A failure for
        // one device, such as a SecurityException or a failed commit, is logged and the loop goes
        // on; because the method is asynchronous and void, the caller never sees it.
        for (Long deviceId : deviceIds) {
            try {
                // Called through me, so each device gets its own transaction and a failure rolls
                // back only that device.
                me.enrollDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create enrollment transitions for multiple devices";
                logger.error(msg, e);
            } catch (RuntimeException e) {
                // This also catches the SecurityException from a customer mismatch, or whatever
                // system exception the proxy raises in its place.
                String msg = "could not create enrollment transitions for multiple devices";
                logger.error(msg, e);
            }
        }
    }

    /**
     * Generate an enrollment token consisting of 6 characters and two decimal digits
     */
    public static String generateEnrollmentToken() {
        // Six characters from PASSWORD_CHARS, then two digits. With no char array and start and
        // end both 0, RandomStringUtils uses its default range and keeps only digits because
        // numbers is true. A token thus looks like kmpqrs07, eight characters long.
        return RandomStringUtils.random(6, 0, PASSWORD_CHARS.length, false, false, PASSWORD_CHARS, RANDOM)
                + RandomStringUtils.random(2, 0, 0, false, true, null, RANDOM);
    }

    /**
     * Create a transition to enroll the given device for management.
     * 
     * @throws PersistenceOperationException if the transition could not be persisted.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Transition enrollDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {

        try {
            // An unknown id gives null here, and the customer check below then throws
            // NullPointerException, which the PersistenceException catch does not handle.
            Device device = em.find(Device.class, deviceId);

            logger.info("starting enrollment of " + device);

            // Only devices whose group belongs to the caller's customer may be enrolled.
            // SecurityException is unchecked, so it escapes the catch and the container rolls back
            // this transaction.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create enrollment transition for " + device + " with session customer id" + customerId);
            }

            String enrollmentToken = null;

            boolean alreadyExists = false;
            // Draws tokens until one is found that no stored transition has as its enrollmentToken
            // property; the lookup goes through me and, being REQUIRED, joins the current
            // transaction.
            do {
                enrollmentToken = EnrollmentWizard.generateEnrollmentToken();
                alreadyExists = !me.getTransitionsForEnrollmentToken(enrollmentToken).isEmpty();
            } while (alreadyExists);

            Transition transition = TransitionUtils.createEnrollmentTransition(device, enrollmentToken, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);

            // Windows phone and desktop devices also get an eight-letter password and a user name.
            // The name is the device user's display name or, when there is no user, six random
            // digits.
            if (device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform()) {
                transition.setProperty("enrollmentPassword", RandomStringUtils.random(8, 0, EnrollmentWizard.PASSWORD_CHARS.length, false, false, EnrollmentWizard.PASSWORD_CHARS, RANDOM));

                if (device.getUser() != null) {
                    transition.setProperty("enrollmentUser", device.getUser().getDisplayName());
                } else {
                    transition.setProperty("enrollmentUser", RandomStringUtils.randomNumeric(6));
                }
            }

            // Every transition starts as new; the checks below may then move it to completely
            // failed before it is stored.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // Do not continue enrollment if the device is already managed
            if (device.getManagedState() == ManagedState.managed) {
                logger.info("cancelling device enrollment because " + device + " is already managed");
                // The managed check comes first, so a managed device with no email is recorded
                // with -54, not -52. This failure is credited to createdBy, the email failure to
                // system.
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -54, createdBy);
            } else if (device.getEmail() == null || device.getEmail().isEmpty()) {
                logger.info("cancelling device enrollment because " + device + " has no email address");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -52, "system");
            }

            // Failed transitions are persisted too. persist may defer the insert until commit, so
            // some persistence errors surface only after this method returns, outside the catch.
            em.persist(transition);
            return transition;
        } catch (PersistenceException e) {
            throw new PersistenceOperationException("could not create enrollment transition for device with id " + deviceId, e);
        }
    }

    /**
     * Create a transition to reconfigure the SMC app on the given device.
     * 
     * @throws PersistenceOperationException if the transition could not be persisted.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Transition reconfigureSmcApp(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {

        try {
            Device device = em.find(Device.class, deviceId);

            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create reconfigure smc app transition for " + device + " with session customer id" + customerId);
            }

            String enrollmentToken = null;
            boolean alreadyExists = false;
            do {
                enrollmentToken = EnrollmentWizard.generateEnrollmentToken();
                alreadyExists = !me.getTransitionsForEnrollmentToken(enrollmentToken).isEmpty();
            } while (alreadyExists);

            Transition transition = TransitionUtils.createReconfigureSMCAppTransition(device, enrollmentToken, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // Check if all requirements are met to continue
            if (!device.getOs().isWinPhonePlatform() && !device.getOs().isIosPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                // Checks run as platform, then managed state, then email. A managed device with an
                // email on any platform other than Windows Phone or iOS still fails here with -64.
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                logger.info("cancel reconfigure smc app because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            } else if (device.getEmail() == null || device.getEmail().isEmpty()) {
                logger.info("cancel reconfigure smc app because " + device + " has no email address");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -52, "system");
            }

            em.persist(transition);

            return transition;
        } catch (PersistenceException e) {
            throw new PersistenceOperationException("could not create reconfigure smc app transition for device with id " + deviceId, e);
        }
    }

    /**
     * Create reconfigure smc app transitions for all given devices; failures are logged per device.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void reconfigureSmcAppForDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {

        // reconfigureSmcApp is called on this, not through me, so all devices share the one
        // transaction this method opens. Only PersistenceOperationException is caught, so a
        // RuntimeException such as the customer-mismatch SecurityException ends the loop for the
        // remaining devices.
        for (Long deviceId : deviceIds) {
            try {
                reconfigureSmcApp(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create enrollment transition for device " + deviceId;
                logger.error(msg, e);
            }
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<Transition> getTransitionsForEnrollmentToken(String enrollmentToken) {
        // The named query takes a property name and value; here it selects transitions whose
        // enrollmentToken property equals the token, and an empty result means the token is free.
        // A null token throws NullPointerException at toString.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectAllWithProps", Transition.class);
        tq.setParameter("param1", "enrollmentToken");
        tq.setParameter("param2", enrollmentToken.toString());
        return tq.getResultList();
    }
}
