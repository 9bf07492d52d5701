/*
 * Creates app uninstall transitions for a single device, a list of devices, or the devices of a
 * given platform within a list of device groups, each checked against the calling customer. Every
 * path ends in createUninstallAppTransition. It derives a container flag from the installed app's
 * status and builds the transition from the app identifier. It fails the transition for devices
 * outside Android and iOS or in the notManaged state, then persists it and hands it to
 * TransitionStateHandler. The list and group variants only log a PersistenceOperationException
 * instead of passing it on.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.jboss.logging.Logger;

/**
 * Methods without their own attribute run with no transaction; each public method here opens its
 * own with REQUIRES_NEW.
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({ DebugMethodCallInterceptor.class })
public class AppUninstallWizard implements Serializable {

    private static final long serialVersionUID = -3786837395477317324L;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Logger logger;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * {@link Asynchronous} so the caller returns immediately while the transitions are created.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void uninstallAppForGroups(List<Long> deviceGroupIds, InstalledApp installedApp, Date scheduledDate,
                                      Long customerId, String createdBy, TransitionCreator transitionCreator, OsPlatform platform) {

        try {

            List<Device> selectedDeviceFromGroup = new ArrayList<>();

            // Unlike app install, the platform is supplied by the caller rather than read from the
            // app; with a null platform no device is selected and only the log line below is
            // written.
            for (Long groupId : deviceGroupIds) {

                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                //create transitions only for devices that have the selected platform
                for (Device device : deviceGroup.getDevices()) {
                    if (device.getOs().getPlatform().equals(platform))
                        selectedDeviceFromGroup.add(device);
                }

            }

            // Nothing is persisted when no device is selected, which includes an empty group list.
            if (selectedDeviceFromGroup.isEmpty()) {
                logger.info("cancelling uninstall app transition because selected groups do not contain any devices");
            } else {
                // create transitions
                for (Device device : selectedDeviceFromGroup) {

                    // All devices share the single REQUIRES_NEW transaction of this call, since
                    // the private helper is called directly; the first failure ends the loop and
                    // is logged below.
                    createUninstallAppTransition(device.getDeviceId(), installedApp, scheduledDate, customerId, createdBy,
                            transitionCreator);

                }
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create uninstall app transitions for multiple devices";
            logger.error(msg, e);
        }

    }

    // Synchronous: a PersistenceOperationException from the helper reaches the caller, and the
    // created transition is not returned.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void uninstallAppForDevice(Long deviceId, InstalledApp installedApp, Date scheduledDate, Long customerId,
                                      String createdBy, TransitionCreator transitionCreator) {

        createUninstallAppTransition(deviceId, installedApp, scheduledDate, customerId, createdBy, transitionCreator);

    }

    /**
     * {@link Asynchronous} so the caller returns immediately while the transitions are created.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void uninstallAppForDevices(List<Long> deviceIds, InstalledApp installedApp, Date scheduledDate,
                                       Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {

        try {

            // Ids are processed in list order; the first failure skips the remaining ids and is
            // only logged below, so the asynchronous caller sees no exception.
            for (Long deviceId : deviceIds) {

                createUninstallAppTransition(deviceId, installedApp, scheduledDate, customerId, createdBy, transitionCreator);

            }

        } catch (PersistenceOperationException e) {

            String msg = "could not create uninstall app transitions for multiple devices";
            logger.error(msg, e);

        }

    }

    private Transition createUninstallAppTransition(Long deviceId, InstalledApp installedApp, Date scheduledDate,
                                                    Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {

        logger.debug("createUninstallAppTransition()");

        Transition transition = null;

        try {
            Device device = em.find(Device.class, deviceId);

            // safety measure: the device must belong to the session's customer
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create uninstall app transition for " + device
                        + " with session customer id" + customerId);
            }

            // The flag is passed as a string: status "container" gives "true", and any other
            // status, null included, gives "false".
            String isContainerApp = "container".equals(installedApp.getStatus()) ? "true" : "false";

            // Only the app identifier and this flag reach the transition, not the InstalledApp
            // object itself.
            transition = TransitionUtils.createUninstallAppTransition(device, installedApp.getIdentifier(), isContainerApp, scheduledDate,
                    createdBy, transitionCreator);

            // execute state change
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // Platform is checked first, so an unsupported device gets -64 whatever its managed
            // state. Only ManagedState.notManaged leads to -55; any other state lets the
            // transition proceed.
            if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");

                // execute state change
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() == ManagedState.notManaged) {
                logger.info("cancelling uninstall app transition because " + device + " is not managed");

                // execute state change
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55,
                        "system");

            }

            // Persisted in every branch, failed or not, before the state handler sees it.
            em.persist(transition);
            transitionStateHandler.handleTransitionState(transition);

            return transition;

        } catch (PersistenceException e) {

            // One random id links the fired ErrorEvent, of severity HIGH and category JPA, to the
            // thrown message, which starts with "[id=<uuid>] ".
            String errid = UUID.randomUUID().toString();
            String msg = "could not create uninstall app transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);

        }

    }

}
