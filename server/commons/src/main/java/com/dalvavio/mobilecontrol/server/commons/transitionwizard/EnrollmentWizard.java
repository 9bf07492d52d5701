/*
 * Creates enrollment transitions and SMC app reconfiguration transitions for devices, either one
 * device in the caller's transaction or a list of devices in an asynchronous background call.
 * enrollDevice and reconfigureSmcApp load the device and throw a SecurityException when its
 * customer differs from the given customer id. They then draw an enrollment token until the token
 * query finds no transition holding it, build the transition through TransitionUtils, and run a
 * chain of checks. Finally they persist the transition and hand it to the TransitionStateHandler.
 * A failed check does not throw: the transition is still persisted, marked completely failed.
 * autoEnrollAndroidDevice takes an already loaded device and skips the customer check and the
 * failure checks.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
@Interceptors({ DebugMethodCallInterceptor.class })
public class EnrollmentWizard 
{
    private static final Logger LOGGER = Logger.getLogger( EnrollmentWizard.class );
    
    // Lower-case letters used for the letter part of enrollment tokens and for Windows enrollment
    // passwords; the array holds 22 characters, so each letter position has 22 possibilities.
    private static final char[] PASSWORD_CHARS = new char[]{ 
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', /* no i, j */ 'k', /* no l */
        'm', 'n', /* no o */ 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    
    @PersistenceContext
    private EntityManager em;
    
    // Not read by any method of this class.
    @Inject
    protected MdmSystemConfiguration config;

    // Fires the missing-email event on a central backend; the two qualifiers select which
    // observers receive it.
    @Inject 
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;

    // Used to call this bean's own methods through the container proxy so that their transaction
    // attributes apply; a plain call on this bypasses them.
    @Resource
    private SessionContext sc;

    // Receives every transition this class persists, whether it is still new or already failed.
    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private SystemProperties systemProperties;
    
    // enrollDevice is called through the container proxy, so each device gets its own transaction
    // and a failure rolls back only that device. A failure for one device is logged and the loop
    // goes on.
    @Asynchronous
    @TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
    public void enrollDevices(
            List<Long> deviceIds,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator,
            boolean dalvavioContainerManagement )
    {
        for( Long deviceId : deviceIds )
        {
            try
            {
                sc.getBusinessObject(EnrollmentWizard.class).enrollDevice( deviceId, scheduledDate, customerId, createdBy, transitionCreator, dalvavioContainerManagement );
            } 
            catch( PersistenceOperationException e )
            {
                String msg = "could not create enrollment transitions for multiple devices";
                LOGGER.error( msg, e );
            }
            catch( RuntimeException e )
            {
                String msg = "could not create enrollment transitions for multiple devices";
                LOGGER.error( msg, e );
            }
        }
    }

    /**
     * generates a password with six letters and two digits.
     * 
     * @return the generated password
     */
    public static String generateEnrollmentToken()
    {
        // Always eight characters, six letters then two digits, for example kmpxab37; that gives
        // 22^6 × 100 = 11,337,990,400 possible tokens.
        return SecureRandomStringUtils.random( 6, PASSWORD_CHARS )+SecureRandomStringUtils.randomNumeric( 2 );
    }
    
    // Returns the persisted transition, which may already be in STATE_COMPLETELY_FAILED when a
    // check below fails. Only PersistenceException is translated into the checked
    // PersistenceOperationException; the SecurityException from the customer check is not caught
    // here.
    @TransactionAttribute( TransactionAttributeType.REQUIRED )
    public Transition enrollDevice( 
            Long deviceId, 
            Date scheduledDate, 
            Long customerId,
            String createdBy, 
            TransitionCreator transitionCreator, 
            boolean dalvavioContainerManagement )
        throws PersistenceOperationException
    {
        Transition transition;
        try
        {
            Device device = em.find(Device.class, deviceId );
    
            LOGGER.info("starting enrollment of "+device);            
            
            // Runs before any token is drawn, so a device of another customer gets no transition
            // at all.
            if( !customerId.equals( device.getDeviceGroup().getCustomer().getCustomerId() ) )
            {
                throw new SecurityException(
                        "could not create enrollment transition for " + device +" with session customer id"+ customerId );
            }
    
            String enrollmentToken = null;
            boolean alreadyExists = false;
            
            // Calling sc.getBusinessObject( EnrollmentWizard.class ) gives the possibility to get the session bean within its
            // own transaction context.  
            do
            {
                enrollmentToken = generateEnrollmentToken();
                // Prevent any collisions with existing enrollment tokens
                alreadyExists = !sc.getBusinessObject(EnrollmentWizard.class)
                        .getTransitionsForEnrollmentToken( enrollmentToken ).isEmpty();
            }
            while( alreadyExists );
    
            // The last argument passes only whether this server is a central backend.
            transition = TransitionUtils.createEnrollmentTransition( device, enrollmentToken,
                    scheduledDate, createdBy, transitionCreator, systemProperties.isCentralBackend());

            // Stores the flag as the string "1"; when the flag is false the property is left unset
            // rather than given another value.
            if( dalvavioContainerManagement )
            {
                transition.setProperty(
                        "isDalvavioContainerEnrollment", "1" );
            }
    
            // Windows phone, desktop and IoT devices also get generated credentials: an
            // eight-letter password from PASSWORD_CHARS (letters only, unlike the token), a user
            // name and a random UUID.
            if( device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform() 
                    || device.getOs().isWinIotPlatform() )
            {
                transition.setProperty( "enrollmentPassword", SecureRandomStringUtils.random( 8,  PASSWORD_CHARS  ));
                if( device.getUser() != null )
                {
                    transition.setProperty(  "enrollmentUser", device.getUser().getDisplayName()  );
                }
                else
                {
                    // Without an assigned user, the enrollment user name is six random digits, for
                    // example 418203.
                    transition.setProperty(  "enrollmentUser", SecureRandomStringUtils.randomNumeric( 6 )  );
                }
                transition.setProperty(
                    "windowsEnrollmentUUID",
                    UUID.randomUUID().toString());
            }

            // Every transition starts as STATE_NEW. Because the chain below is else-if, at most
            // one failure state overwrites it, and the first matching check wins.
            transition.updateTransitionState( TransitionState.STATE_NEW,
                    0, createdBy );
    
            // An already managed device is refused before any email check; this failure is
            // recorded under createdBy, while the later checks record "system".
            if( ManagedState.managed.equals( device.getManagedState() ))
            {
                LOGGER.info( "cancelling device enrollment because "+device+" is already managed" );
                transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED,
                        -54, createdBy );
            }
            else if( systemProperties.isCentralBackend() && ( device.getUser() == null || StringUtils.isBlank( device.getUser().getEmail()))) {
                LOGGER.info( "cancelling device enrollment because related user for device "+device+" has no email address" );
                if( device.getUser() != null )
                {
                    eventDataEvents.fire(EventGenerator.generatUserEmailMissingEventData( device.getDeviceGroup().getCustomer(), device.getUser()));
                }
                transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED,
                        -52, "system" );
            }
            else if( !systemProperties.isCentralBackend() && StringUtils.isBlank( device.getEmail())) {
                LOGGER.info( "cancelling device enrollment because "+device+" has no email address" );
                transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED,
                        -52, "system" );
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
    
            // Failed transitions are persisted too, so a refused enrollment remains stored with
            // its failure state.
            em.persist( transition );
            transitionStateHandler.handleTransitionState( transition );
        }
        catch( PersistenceException e )
        {
            throw new PersistenceOperationException( "could not create enrollment transition for device with id " + deviceId, e );
        }
        return transition;
    }
    
    /**
     * Creates and persists the enrollment transition of an android device that enrolls itself
     * (zero touch, KME, QR code); the device's customer is the session customer.
     */
    @TransactionAttribute( TransactionAttributeType.REQUIRED )
    public Transition autoEnrollAndroidDevice( Device device )
    {
        // Calls getTransitionsForEnrollmentToken on this rather than through sc, so the query runs
        // in this method's transaction without the container's interceptors.
        String enrollmentToken;
        do
        {
            enrollmentToken = generateEnrollmentToken();
        }
        while( !getTransitionsForEnrollmentToken( enrollmentToken ).isEmpty() );
        // Scheduled now and created by "system". The last argument is true only on a central
        // backend with an assigned user, whereas enrollDevice passes just the backend flag.
        Transition transition = TransitionUtils.createEnrollmentTransition( device, enrollmentToken, new Date(), "system",
                TransitionCreator.system, systemProperties.isCentralBackend() && device.getUser() != null );
        // No checks follow, so the transition is persisted in STATE_NEW even for a managed device
        // or one without an email. A PersistenceException is not wrapped here.
        transition.updateTransitionState( TransitionState.STATE_NEW, 0, "system" );
        em.persist( transition );
        transitionStateHandler.handleTransitionState( transition );
        return transition;
    }

    // Follows the same flow as enrollDevice, but requires the opposite managed state: the device
    // must already be managed.
    @TransactionAttribute( TransactionAttributeType.REQUIRED )
    public Transition reconfigureSmcApp(
            Long deviceId,
            Date scheduledDate,
            Long customerId,
            String createdBy,
            TransitionCreator transitionCreator ) 
        throws PersistenceOperationException
    {
        Transition transition;
        try
        {
            Device device = em.find( Device.class, deviceId );
            
            if( !customerId.equals( device.getDeviceGroup().getCustomer().getCustomerId() ) )
                throw new SecurityException(
                        "could not create reconfigure smc app transition for " + device +" with session customer id"+ customerId );
    
            String enrollmentToken = null;
            boolean alreadyExists = false;
    
            do
            {
                enrollmentToken = generateEnrollmentToken();
                //Prevent any collisions with existing enrollment tokens
                alreadyExists = !sc.getBusinessObject(EnrollmentWizard.class).getTransitionsForEnrollmentToken( enrollmentToken ).isEmpty();
            }
            while( alreadyExists );
            
            transition = TransitionUtils.createReconfigureSMCAppTransition(
                    device, enrollmentToken, scheduledDate, createdBy, transitionCreator, 
                    systemProperties.isCentralBackend());
            
            transition.updateTransitionState( TransitionState.STATE_NEW, 0, createdBy );
            
            // Only Windows Phone and iOS devices are accepted. This check comes first, so an
            // unmanaged Android device fails with -64, not -55.
            if( !device.getOs().isWinPhonePlatform() && !device.getOs().isIosPlatform() )
            {
                LOGGER.info("cancelling transition because "+device+" has wrong OsPlatform" );
                transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED, -64, "system" );
            }
            else if( device.getManagedState() != ManagedState.managed )
            {
                LOGGER.info( "cancel reconfigure smc app because "+device+" is not managed" );
                transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED, -55, "system" );
            }
            else if( systemProperties.isCentralBackend() && ( device.getUser() == null || StringUtils.isBlank( device.getUser().getEmail()))) {
                LOGGER.info( "cancelling reconfigure smc app because related user for device "+device+" has no email address" );
                if( device.getUser() != null )
                {
                    eventDataEvents.fire(EventGenerator.generatUserEmailMissingEventData( device.getDeviceGroup().getCustomer(), device.getUser()));
                }
                transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED,
                        -52, "system" );
            }
            else if( !systemProperties.isCentralBackend() && StringUtils.isBlank( device.getEmail())) {
                LOGGER.info( "cancelling reconfigure smc app because "+device+" has no email address" );
                transition.updateTransitionState( TransitionState.STATE_COMPLETELY_FAILED,
                        -52, "system" );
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
            
            em.persist(transition);
            transitionStateHandler.handleTransitionState( transition );
        }
        catch( PersistenceException e )
        {
            throw new PersistenceOperationException( "could not create reconfigure smc app transition for device with id " + deviceId, e );
        }
        return transition;
    }
    
    // Calls reconfigureSmcApp on this, so every device shares this method's single new transaction
    // and reconfigureSmcApp's own attribute is not applied. Only PersistenceOperationException is
    // caught; a SecurityException for a foreign device ends the loop, and the devices after it get
    // no transition.
    @Asynchronous
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public void reconfigureSmcAppForDevices( List<Long> deviceIds, 
            Date scheduledDate, Long customerId, String createdBy,
            TransitionCreator transitionCreator )
    {
        for( Long deviceId: deviceIds )
        {
            try
            {
                reconfigureSmcApp( deviceId, scheduledDate, customerId, createdBy, transitionCreator );
            }
            catch( PersistenceOperationException e )
            {
                String msg = "could not create enrollment transition for device "+ deviceId;
                LOGGER.error( msg, e );
            }
        }
    }

    /**
     * retrieves all {@link Transition} objects which have a property
     * with the key "enrollmentToken" and a given enrollmentToken.
     *
     * @param enrollmentToken the enrollmentToken to search for
     * @return the list of found {@link Transition} metadata.
     */
    @TransactionAttribute( TransactionAttributeType.REQUIRED )
    public List<Transition> getTransitionsForEnrollmentToken( String enrollmentToken )
    {
        // param1 is the property key and param2 its value; an empty result means no transition
        // holds the token.
        TypedQuery<Transition> tq = em.createNamedQuery( "Transition.selectAllWithProps", Transition.class );
        tq.setParameter( "param1", "enrollmentToken" );
        tq.setParameter( "param2", enrollmentToken );

        return tq.getResultList();
    }
}
