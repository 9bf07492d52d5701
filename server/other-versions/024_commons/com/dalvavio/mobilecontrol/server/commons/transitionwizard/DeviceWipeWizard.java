/*
 * Creates the transition that ends management of a device, choosing by management type between a
 * decommission, a secondary-app decommission and a wipe. A public single-device call and an
 * asynchronous list call both run the private builder in a new transaction; the list call handles
 * all its devices in that one transaction. The builder checks the customer, gives the transition
 * status 0, and runs platform, managed-state and enrollment-mode checks. Only when all checks pass
 * does it update the device's unfinished transitions, before persisting the new one and handing it
 * to the TransitionStateHandler.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.text.MessageFormat;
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

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class DeviceWipeWizard
{
    private static final Logger LOGGER = Logger .getLogger( DeviceWipeWizard.class );

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    // No exception is caught here, so the first failing device ends the loop and the devices after
    // it get no transition.
    @Asynchronous
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public void wipeDevices(
            List<Long> deviceIds,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator )
        throws PersistenceOperationException
    {
        for( Long deviceId : deviceIds )
        {
            wipeSingleDevice( deviceId, scheduledDate, customerId, createdBy, transitionCreator );
        }
    }
    
    // Each call runs in its own new transaction, separate from the caller's.
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public Transition wipeDevice(
            Long deviceId,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator )
        throws PersistenceOperationException
    {
        return wipeSingleDevice( deviceId, scheduledDate, customerId, createdBy, transitionCreator );
    }
    
    private Transition wipeSingleDevice(
            Long deviceId,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator )
        throws PersistenceOperationException
    {
        LOGGER.debug( "wipeSingleDevice()" );
        Transition transition;
        try
        {
            Device device = em.find(Device.class, deviceId );
            
            // Checked before any transition is built, so a device of another customer gets none.
            if( !customerId.equals( device.getDeviceGroup().getCustomer().getCustomerId() ) )
            {
                throw new SecurityException(
                        "could not create wipe transition for " + device +" with session customer id"+ customerId );
            }
    
            // Container-only devices get a decommission, SMSEC-only devices a secondary-app
            // decommission of type decommission_smsec. Every other type, including null, gets a
            // wipe.
            if( ManagementType.DALVAVIO_CONTAINER_ONLY.equals( device.getManagementType()))
            {
                transition = TransitionUtils.createDecommissionTransition(
                        device, scheduledDate, createdBy, transitionCreator );
            }
            else if( ManagementType.SMSEC_ONLY.equals( device.getManagementType()))
            {
                transition = TransitionUtils.createDecommissionSecondaryAppTransition(
                        device, scheduledDate, createdBy, transitionCreator, TransitionType.decommission_smsec );
            }
            else
            {
                transition = TransitionUtils.createWipeTransition(
                        device, scheduledDate, createdBy, transitionCreator );
            }

            // Starts with 0 for both the status and the second argument; a cancelling check below
            // replaces the status with -3.
            transition.updateTransitionState( 
                    0, 
                    0, 
                    createdBy );

            // This check starts the chain below, so a device that fails it runs none of the other
            // checks.
            if( !device.getOs().isAndroidPlatform() 
                    && !device.getOs().isIosPlatform() 
                    && !device.getOs().isWinPhonePlatform()
                    && !device.getOs().isWinDesktopPlatform())
            {
                LOGGER.info(
                        "cancelling transition because "+device+" has wrong OsPlatform" );
                transition.updateTransitionState(
                        -3,
                        -64, 
                        "system" );
            }
            else if( device.getManagedState() != ManagedState.managed )
            {
                LOGGER.info( "cancelling device wipe because "+device+" is not managed" );
                transition.updateTransitionState( 
                        -3, 
                        -55, 
                        "system" );
            }
            else if( !TransitionUtils.validateTransitionForCurrentEnrollmentMode(
                        transition,
                        device,
                        false,
                        createdBy )
                    && !TransitionType.decommission.equals(transition.getTransitionType()))
            {
                LOGGER.info( MessageFormat.format( "cancelling transition because {0} does not support the action due to its enrollment mode", device ));
                transition.updateTransitionState(
                        -3,
                        -115,
                        "system" );
            }
            else
            {
                // supersede all pending transitions of the device
                device.getTransitions().stream().forEach(tranTmp -> {
                    // Only transitions whose status is outside FINAL_TRANSITON_STATES are changed.
                    // They are left untouched when any check above cancelled the new transition.
                    if( !TransitionUtils.FINAL_TRANSITON_STATES.contains( tranTmp.getStatus()))
                    {
                        tranTmp.updateTransitionState( 
                                -3, 
                                -83, 
                                "system" );
                    }
                });
            }

            // Persisted whether cancelled or not, so a refused wipe remains stored with status -3.
            em.persist( transition );
            transitionStateHandler.handleTransitionState( transition );
        }
        catch( PersistenceException e )
        {
            // The error id is written to the log line and the event, but not to the thrown
            // exception's message.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create wipe transition for device with id "+deviceId;
            LOGGER.error( "[id="+ errid +"] "+msg, e );
            errorEvents.fire( new ErrorEvent(
                    e, 
                    new Date(), 
                    null,
                    createdBy,
                    null,
                    ErrorEvent.Severity.HIGH, 
                    msg, 
                    ErrorEvent.ErrorCategory.JPA, 
                    errid ));
            throw new PersistenceOperationException( msg, e );
        }
        return transition;
    }
}
