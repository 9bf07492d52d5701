/*
 * Creates send-message transitions that carry the message text encrypted with a customer-specific
 * AES key. Three entry points share one private builder. The first is a single-device call in its
 * own new transaction. The second is a synchronous call that handles a list in the caller's
 * transaction and stops at the first exception. The third is an asynchronous call that feeds the
 * synchronous one a single device at a time. The builder checks the customer, encrypts, creates
 * the transition in STATE_NEW, marks it completely failed when the platform, managed state or
 * enrollment mode rules it out, then persists it and hands it to the TransitionStateHandler.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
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
 * The MessageWizard is responsible for creating transitions that send a message
 * to a device.
 * 
 */
@Stateless
@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
@Interceptors({ DebugMethodCallInterceptor.class })
public class MessageWizard
{
    private static final Logger LOGGER = Logger.getLogger( MessageWizard.class );

    @PersistenceContext
    private EntityManager em;

    // Receives a HIGH-severity JPA error event whenever persisting fails.
    @Inject
    private Event<ErrorEvent> errorEvents;

    // Source of the per-customer AES key used to encrypt each message.
    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    // Every exception, checked or not, is caught and only logged, so the asynchronous caller never
    // sees a failure. A failing device does not stop the others. The synchronous method is called
    // on this, so the work runs in this method's new transaction.
    @Asynchronous
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public void sendMessageToDevices(
            List<Long> deviceIds,
            String message,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator )
    {
        for( Long deviceId : deviceIds )
        {
            try
            {
                // Each device is wrapped in a one-element list, so the catch below isolates that
                // device from the others.
                sendMessageToDevicesSynchronously(Collections.singletonList( deviceId ), message, 
                        scheduledDate, customerId, createdBy, transitionCreator );
            }
            catch( Exception e )
            {
                String msg = "could not create sending message transition for device with id " + deviceId;
                LOGGER.error( msg, e );
            }
        }
    }
    
    /**
     * creates send-message transitions synchronously
     * @param deviceIds
     * @param message
     * @param scheduledDate
     * @param customerId
     * @param createdBy
     * @param transitionCreator
     * @throws PersistenceOperationException
     * @throws UnsupportedEncodingException
     * @throws EncryptionException 
     */
    @TransactionAttribute( TransactionAttributeType.REQUIRED )
    public void sendMessageToDevicesSynchronously(
            List<Long> deviceIds,
            String message,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator )
        throws PersistenceOperationException, UnsupportedEncodingException, EncryptionException 
    {
        for( Long deviceId : deviceIds )
        {
            createSendMessageTransition( deviceId, message, scheduledDate, customerId, createdBy, transitionCreator );
        }
    }
    
    /**
     * Creates a single send-message transition.
     * 
     * @param deviceId
     * @param message
     * @param scheduledDate
     * @param customerId
     * @param createdBy
     * @param transitionCreator
     * @return the created transition
     * @throws PersistenceOperationException
     * @throws UnsupportedEncodingException 
     * @throws EncryptionException 
     */
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public Transition sendMessageToDevice(
            Long deviceId,
            String message,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator ) 
        throws PersistenceOperationException, UnsupportedEncodingException, EncryptionException
    {
        return createSendMessageTransition( deviceId, message, scheduledDate, 
                customerId, createdBy, transitionCreator );
    }
    
    /**
     * Creates a single send-message transition.
     * 
     * @param deviceId
     * @param message
     * @param scheduledDate
     * @param customerId
     * @param createdBy
     * @param transitionCreator
     * @return the created transition
     * @throws PersistenceOperationException
     * @throws UnsupportedEncodingException 
     * @throws EncryptionException 
     */
    private Transition createSendMessageTransition(
            Long deviceId,
            String message,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator )
        throws PersistenceOperationException, UnsupportedEncodingException, EncryptionException
    {
        LOGGER.debug( "createSendMessageTransition()" );
        Transition transition = null;
        byte[] aesKey = null;
        try
        {
            Device device = em.find( Device.class, deviceId );
            // A missing device is reported as ObjectNotFoundException naming the id, before any
            // customer lookup.
            if( device == null )
            {
                throw new ObjectNotFoundException( "device with id " + deviceId + " not found" );
            }
            // Checked before the key is generated, so no key material is produced for a device of
            // another customer.
            if( !customerId.equals( device.getDeviceGroup().getCustomer().getCustomerId() ) )
            {
                throw new SecurityException( "could not create sending message transition for " + device + " with session customer id" + customerId );
            }
            
            // The key exists only in this local array, which the finally block overwrites on every
            // path once it has been generated.
            aesKey = config.generateCustomerSpecificKey( customerId );
            // The text is encoded as UTF-8 before encryption, so "Grüße" becomes 7 bytes. A null
            // message throws NullPointerException here.
            String encryptedMsg = AES.encryptAndEncode( message.getBytes( StandardCharsets.UTF_8 ), aesKey);
            

            // Only the encrypted, encoded string is passed on; the plain text never reaches the
            // transition.
            transition = TransitionUtils.createSendMessageTransition( device,
                encryptedMsg, scheduledDate, createdBy, transitionCreator );
            transition.updateTransitionState(
                    TransitionState.STATE_NEW,
                    0,
                    createdBy );

            //only Android, Android IoT, iOS and Windows Phone devices support send message
            if( !device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()
                   && !device.getOs().isWinPhonePlatform() && !device.getOs().isAndroidIotPlatform() )
            {
                LOGGER.info( "cancelling transition because "+device+" has wrong OsPlatform" );
                transition.updateTransitionState(
                        TransitionState.STATE_COMPLETELY_FAILED,
                        -64,
                        "system" );
            }
            else if( device.getManagedState() != ManagedState.managed )
            {
                LOGGER.info( "cancel sending message to device because "+device+" is not managed" );
                transition.updateTransitionState(
                        TransitionState.STATE_COMPLETELY_FAILED,
                        -55,
                        "system" );
            }
            else if( !TransitionUtils.validateTransitionForCurrentEnrollmentMode(
                    transition,
                    device,
                    false,
                    createdBy )) {
                LOGGER.info( MessageFormat.format( "cancelling transition because {0} does not support the action due to its enrollment mode", device ));
                transition.updateTransitionState(
                        TransitionState.STATE_COMPLETELY_FAILED,
                        -115,
                        "system" );
            }
            // Persisted whether new or failed, so a refused message remains stored with its
            // failure state.
            em.persist( transition );
            transitionStateHandler.handleTransitionState( transition );

        }
        catch( PersistenceException e )
        {
            // The same random id appears in the fired event and as the "[id=...]" prefix of the
            // thrown exception's message, which ties the two together.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create sending message transition for device with id " + deviceId;
            errorEvents.fire( new ErrorEvent(
                e,
                new Date(),
                null,
                createdBy,
                null,
                ErrorEvent.Severity.HIGH,
                msg,
                ErrorEvent.ErrorCategory.JPA,
                errid ) );
            throw new PersistenceOperationException( "[id=" + errid + "] " + msg, e );
        }
        finally
        {
            // Skipped when the failure came before key generation, since aesKey is still null
            // then.
            if( aesKey != null )
                Arrays.fill( aesKey, (byte) 0 );
        }
        return transition;
    }
}
