package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dalvavio.mobilecontrol.server.applevpp.OndemandLicenseAssigner;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.clientapi.FillPlaceholdersException;
import com.dalvavio.mobilecontrol.server.clientapi.MissingPlaceholderException;
import com.dalvavio.mobilecontrol.server.clientapi.ProfileTools;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentWizard;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestination;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ExtendedConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfiguration;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Creates the iOS MDM command responses for the active transitions of iOS devices.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class IOSMDMPreProcessorBean {
    // The class default is NOT_SUPPORTED. Methods that use the EntityManager declare MANDATORY or
    // REQUIRED themselves.
    @Inject
    private Logger logger;
    @PersistenceContext
    private EntityManager em;
    @Inject
    private MdmSystemConfiguration config;
    @Inject
    ClusterNodeController clusterController;
    @Inject
    private ProfileTools profileTools;
    @Inject
    private OndemandLicenseAssigner ondemandLicenseAssigner;

    // init replaces this map, so the initializer only matters before @PostConstruct has run.
    protected Map<TransitionType, Method> transitonPreProcessors = new HashMap<>();

    /**
     * Adds the methods annotated with {@link TransitionPreProcessMethod TransitionPreProcessMethod} to a map. The map matches {@link TransitionType}s
     * to the methods that can pre process this transition type.
     */
    @PostConstruct
    protected void init() {
        // The map is rebuilt from scratch, so calling init again drops stale entries.
        transitonPreProcessors = new HashMap<>();

        // getDeclaredMethods also returns the private handlers below, but not inherited methods.
        // Private handlers can still be invoked reflectively because the caller is the declaring
        // class.
        for(Method m : IOSMDMPreProcessorBean.class.getDeclaredMethods()) {
            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);

            if(preProcess != null) {
                // If two methods carry the same type, the one returned later replaces the earlier
                // one. The order of getDeclaredMethods is unspecified, so each type must have
                // exactly one annotated method.
                transitonPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    /**
     * This method handles the idle check in state for iOS MDM.
     *
     * @param device ios device that checked in
     * @return payload for ios check in
     * @throws ClientApiOperationNoRollbackException if the operation failed
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Response handleIdleState(Device device) throws ClientApiOperationNoRollbackException {
        // This is reset on every idle check-in, before the transition lookup, whichever command is
        // returned.
        device.setProperty("Last Sync Trigger", "0", DevicePropertyType.server);
        
        Transition transition = findActiveTransition(device);

        if(transition == null) {
            //check if device needs smc app install
            if(!BooleanParser.isValueTrue(device.getPropertyValue("iOS auto enrolled device needs smc app"))) {
                //no transition: migrate legacy ssw settings or request device information
                logger.debug(device + " has no active ios mdm transition");

                String commandPlist = "";

                if(BooleanParser.isValueTrue(device.getPropertyValue("IosMdmMigrateSsw"))) {
                    //migrate ssw control settings
                    commandPlist = IOSMDMTools.createRemoveSswManagedSettingsPlist();
                    logger.info("created command to migrate legacy ssw settings for " + device);
                }
                else {
                    // No transition backs this command, so -1L is passed where the other handlers
                    // pass a transition id.
                    commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
                    logger.info("created command to request device information for " + device);
                }

                return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
            }

            //generate install smc app transition
            transition = generateInstallSmcAppTransition(device);
        }

        Response response = null;
        if(isIOSMDMTransition(transition)) {
            response = createResponseFromTransition(transition, device);
        }
        else {
            // An active transition whose type has no handler here is not processed. The device is
            // asked for its information instead.
            logger.debug(transition + " from " + device + " is not an ios mdm transition");

            String commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
            response = Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
            logger.info("created command to request device information for " + device);
        }

        return response;
    }

    /**
     * This method initiates smc installation for an auto enrolled device.
     *
     * @param device ios device that checked in
     * @return transition to install smc
     * @throws ClientApiOperationNoRollbackException if the operation failed
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Transition generateInstallSmcAppTransition(Device device) throws ClientApiOperationNoRollbackException {
        Transition transition = null;

        //get user email and generate config url for smc app
        String email = device.getEmail();

        // A fixed fallback address is used so the enrollment URL always gets a non-empty email.
        if(email == null || email.isEmpty()) {
            email = "emtpy@emtpy.com";
        }

        String enrollmentToken = EnrollmentWizard.generateEnrollmentToken();
        Customer customer = device.getDeviceGroup().getCustomer();
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
        String configUrl = "";

        try {
            configUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, email, config.getCoreServerSSLCertificateHashes());
        }
        catch(UnsupportedEncodingException e) {
            throw new ClientApiOperationNoRollbackException("could not create auto enrollment check in url", e, Response.serverError().build());
        }

        // The parameter is appended with '&', which relies on the generated URL already having a
        // query string.
        configUrl += "&configuratorAutoEnrollmentDevice=" + device.getDeviceId();
        logger.info("created url to install smc app for auto enrolled " + device);

        //create smc app revision & install smc app transition
        try {
            AppRevision appRevision = IOSMDMTools.createSmcAppRevision(device, configUrl, config);

            // The app revision is persisted before the transition that references it.
            em.persist(appRevision);

            transition = TransitionUtils.createInstallAppTransition(device, appRevision, false, new Date(), clusterController.getRandomActiveNodeName(), "system", TransitionCreator.system);
            em.persist(transition);

            // The state update comes after persist, so it applies to the managed transition.
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
        }
        catch(Exception e) {
            String errorMsg = "could not create auto enrollment install smc app transition";
            logger.error(errorMsg + " for device " + device, e);
            throw new ClientApiOperationNoRollbackException(errorMsg, e, Response.serverError().build());
        }

        logger.info("created smc app install transition for auto enrolled " + device);

        return transition;
    }

    /**
     * This method returns the pre process method for the {@link Transition Transition} and returns the result of the method call.
     *
     * @param transition The transition to pre process.
     * @param device     The device.
     * @return The result of the pre process method.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Response createResponseFromTransition(Transition transition, Device device) throws ClientApiOperationNoRollbackException {
        Response response = null;

        try {
            Method preProcessTransitionMethod = transitonPreProcessors.get(transition.getTransitionType());
            // The handler is invoked on this instance, not through the container proxy, so
            // annotations on the handlers would not apply. A type with no handler gives a null
            // Method and a NullPointerException here. Callers check isIOSMDMTransition first.
            // Exceptions thrown inside a handler arrive wrapped in InvocationTargetException and
            // are caught below.
            Object resultObj = preProcessTransitionMethod.invoke(this, transition, device);

            response = (Response)resultObj;

            // A response with no entity keeps the status its handler set. That covers the error
            // paths returning Response.ok() or serverError() and the HTTP 401 decommission
            // response. Status 11 is excluded so that an install_app transition in that status
            // keeps it while only the installed apps are requested.
            if(response.getEntity() != null && 11 != transition.getStatus().intValue()) {
                transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
            }

            logger.info("created " + transition.getTransitionType() + "command for " + device);
            return response;
        }
        catch(Exception e) {
            logger.error("could not create response from " + transition + " for " + device, e);
            throw new ClientApiOperationNoRollbackException("could not handle idle state for " + device, e, Response.serverError().build());
        }
    }

    /**
     * Pre processes the transition with type {@link TransitionType#install_app}. Depending on the transition status the
     * method returns an iOS MDM command, to request the installed apps, or an iOS MDM command, to install the app.
     *
     * @param transition The transition to pre process.
     * @return The response containing the iOS MDM command to request the installed apps, or the iOS MDM command to install the app.
     */
    @TransitionPreProcessMethod(type = TransitionType.install_app)
    private Response preProcessInstallAppTransition(Transition transition, Device device) {
        logger.debug("preProcessInstallAppTransition()");
        // In status 11 or 8 only the installed apps are requested.
        if(TransitionState.STATE_WAITS_FOR_USER_INTERACTION == transition.getStatus().intValue() || TransitionState.STATE_RESULT_RECEIVED == transition.getStatus().intValue()) {
            String commandPlist = IOSMDMTools.createRequestInstalledAppsCommand(transition.getTransitionId());
            logger.info("created command to request installed apps for " + device);

            return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
        }
        else {
            // The revision is loaded again as AppRevision by its id, because
            // getManagedObjectRevision returns the base revision type.
            AppRevision revisionObject = em.find(AppRevision.class, transition.getManagedObjectRevision().getManagedObjectRevisionId());

            //send only the managed settings if requested
            String settingsOnly = transition.getPropertyValue("appInstallSendManagedSettingsOnly");           

            // When only managed settings are requested, the app is not installed again. This
            // branch always returns before the install command below.
            if(BooleanParser.isValueTrue(settingsOnly)) {
                //create command to update managed settings only for device
                String configString = revisionObject.getPropertyValue("iOSManagedAppConfiguration");
                String vpnUUID = revisionObject.getPropertyValue("iOSManagedAppVpnUUID");
                // A new customer key is created for each call and zeroed in the finally block
                // below.
                byte[] decryptionKey = config.generateCustomerSpecificKey(revisionObject.getCustomer().getCustomerId());

                try {
                    //get managed settings for app
                    byte[] tmpContent = AES.decodeAndDecrypt(configString, decryptionKey, config.getAesInitVector());
                    StringBuilder personalized = new StringBuilder(new String(tmpContent, "UTF-8"));
                    profileTools.personalizeData(personalized, device, transition);
                    // The personalized text is converted back to UTF-8 bytes for the managed
                    // config parser.
                    IOSManagedAppConfiguration appConfig = ManagedObjectUtils.createManagedAppConfigFromProperties(personalized.toString().getBytes("UTF-8"), vpnUUID);

                   
                    //create and return command
                    String commandPlist = IOSMDMTools.createSettingsCommandForAppSettings(transition.getTransitionId(), revisionObject.getIdentifier(), appConfig);                  

                    logger.info("created command for managed settings of " + revisionObject + " for " + device);
                    return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
                }
                catch (FillPlaceholdersException e) {
                    logger.error("could not personalize managed app settings, a placeholder is in wrong format", e);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");

                    // Returning 200 with no entity keeps the -3 status set above, because
                    // createResponseFromTransition only overwrites the status when there is an
                    // entity.
                    return Response.ok().build();
                }
                catch (MissingPlaceholderException e) {
                    logger.error("could not personalize managed app settings, a placeholder value is missing", e);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");

                    return Response.ok().build();
                }
                catch(LdapLookupException e) {
                    logger.error("could not look up user details for " + device, e);
                    // LDAP failures here use error code -34, whereas placeholder failures use -42.
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -34, "system");

                    return Response.ok().build();
                }
                catch(Exception e) {
                    // Any other failure, such as decryption or config parsing, gives status -3/-27
                    // and a 500 response.
                    logger.error("could not read managed app settings", e);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                    return Response.serverError().build();
                }
                finally {
                    //clear sensitive data
                    if(decryptionKey != null) {
                        Arrays.fill(decryptionKey, (byte)0);
                    }
                }
            }

            String commandPlist = createInstallAppCommand(transition, revisionObject);
            logger.info("created command to install app " + revisionObject + " for " + device);

            return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
        }
    }

    /**
     * Creates the install ios app command.
     *
     * @param transition    install ios app transition
     * @param revisionObject    app revision
     * @return Returns the command plist.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public String createInstallAppCommand(Transition transition, AppRevision revisionObject) {
        String commandPlist;

        // Reference to the app in AppStore.
        if(revisionObject.getFileUrl() != null && !revisionObject.getFileUrl().isEmpty()){
            Long appStoreId = IOSMDMTools.extractAppStoreIdFromLink(revisionObject.getFileUrl());
            
            //check app licenses
            boolean isVppLicense = ondemandLicenseAssigner.handleAppleVppLicenseAssignment(transition.getDevice(), transition, revisionObject);
                       
            // True when the device already reports this app as installed, so the command asks to
            // take over management of the existing app.
            boolean changeManagementState = shouldChangeManagementState(transition, revisionObject.getIdentifier());
          
            commandPlist = IOSMDMTools.createInstallAppCommand(transition.getTransitionId(), appStoreId, isVppLicense, changeManagementState);
        }
        else {
            // App without store link, installed via manifest url of the server
            Customer customer = transition.getCustomer();
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            // The manifest URL always uses https and is keyed by the transition id. This path
            // never uses a VPP license and always asks to change the management state.
            String manifestUrl = "https://" + customerFqdn + "/client-api/ios-mdm/ipa-manifest/" + transition.getTransitionId();
            commandPlist = IOSMDMTools.createInstallAppCommand(transition.getTransitionId(), manifestUrl, false, true);
        }

        return commandPlist;
    }
    
    private boolean shouldChangeManagementState(Transition transition, String appIdentifier) {
        TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_by_device_and_identifier", InstalledApp.class);
        tq.setParameter("param1", transition.getDevice().getDeviceId());
        tq.setParameter("param2", appIdentifier);

        // Any matching installed-app row counts, and duplicates do not matter.
        return tq.getResultList().size() > 0;
    }

    /**
     * Pre processes the transition with type {@link TransitionType#install_profile}. Depending on the profile type the
     * method returns an iOS MDM command, to install a profile, or an iOS MDM command, to install extended settings.
     *
     * @param transition The transition to pre process.
     * @return The response depending on the profile type.
     */
    @TransitionPreProcessMethod(type = TransitionType.install_profile)
    private Response preProcessInstallProfileTransition(Transition transition, Device device) {
        logger.debug("preProcessInstallProfileTransition()");
        // The managed object revision contains the profile revision.
        ManagedObjectRevision revisionObject = transition.getManagedObjectRevision();

        // A transition that points at a non-profile revision fails with status -3/-13 and a 500
        // response.
        if(revisionObject.getManagedObjectType() != ManagedObjectType.iosProfile) {
            logger.error("wrong managed object type for install ios profile transition, object type is " + revisionObject.getManagedObjectType());
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -13, "system");
            return Response.serverError().build();
        }

        // The profile revision contains the profile that has to be send to the device and its properties.
        IosProfileRevision profileRevision = null;

        byte[] profileData = null;


        try {
            profileRevision = em.find(IosProfileRevision.class, revisionObject.getManagedObjectRevisionId());

            profileData = profileTools.getProfileData(profileRevision);
        }
        catch(PersistenceException e) {
            logger.error("could not load ios profile revision with id " + revisionObject.getManagedObjectRevisionId(), e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
            return Response.serverError().build();
        }
        catch(IOException e) {
            logger.error("could not read profile data from " + profileRevision, e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
            return Response.serverError().build();
        }

        // Creates an iOS MDM command to install a provisioning profile.
        if(profileRevision.getIosProfileType() == IosProfileType.provisioning) {
            logger.debug("sending provisioning profile to device");

            try {
                String commandPlist = IOSMDMTools.createInstallProvisioningProfileCommand(transition.getTransitionId(), Base64.encodeBase64String(profileData));
                transition.setProperty("profileContainsPlainSettings", BooleanParser.parseStringNumber(true));

                logger.info("created command to install provisioning profile " + profileRevision + " for " + device);

                return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
            }
            finally {
                //clear sensitive data
                if(profileData != null) {
                    // The finally block runs after the Base64 string for the return value has been
                    // built. Zeroing the bytes therefore does not affect the command already
                    // created.
                    Arrays.fill(profileData, (byte)0);
                }

                profileData = null;
            }
        }

        //create and sign mobile config
        Customer customer = transition.getCustomer();      
        // The key is created before the try so the finally block can zero it on every exit,
        // including the early returns.
        byte[] customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());  

        try {
        	// The customer PKI must exist before signing below. A failure surfaces as a
        	// CertificateException.
        	CustomerUtils.createPkiIfNecessary(customer, config);
        	
            StringBuilder profile = new StringBuilder(new String(profileData, "UTF-8"));
            profileTools.personalizeData(profile, device, transition);

            // From here on, profileData holds the personalized bytes, not the stored profile.
            profileData = profile.toString().getBytes("UTF-8");

            //process mobileconfig
            MobileConfig mobileConfig = null;

            try {
                mobileConfig = MobileConfig.fromPlist(profileData);
            }
            catch(Exception e) {
                logger.error("could not parse ios profile to mobile config", e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                return Response.serverError().build();
            }

            boolean profileContainsExtendedSettings = false;
            ExtendedConfiguration extConfig = null;

            //check for extended config
            if(mobileConfig.getExtendedConfiguration() != null) {

                profileContainsExtendedSettings = true;
                extConfig = mobileConfig.getExtendedConfiguration();
                
                // Removes the extended settings from the mobile configuration file, it is not part of the profile data which will be send to the device.
                mobileConfig.setExtendedConfiguration(null);
            }

              
            //Sign profiles without extended configuration                	
               if(!profileContainsExtendedSettings) {
         
               	//sign profile if device has client certificate
               	if(device.getPropertyValue("Client iOS MDM certificate") != null && !device.getPropertyValue("Client iOS MDM certificate").isEmpty()) {
                     profileData = SignatureTools.signDataWithCustomerCa(profileData, customer, customerKey);
                     logger.info("profile " + profileRevision + " signed with customer ca");
                 } 
                   
                   String commandPlist = IOSMDMTools.createInstallProfileCommand(transition.getTransitionId(), Base64.encodeBase64String(profileData));
                   transition.setProperty("profileContainsPlainSettings", BooleanParser.parseStringNumber(true));

                   logger.info("created command to install profile (iOS settings) " + profileRevision + " for " + device);

                   return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();               
               }            
            
               //Profiles with extended configuration
               if(profileContainsExtendedSettings && !mobileConfig.isEmpty()) {

                   // With extended settings present, the profile is re-serialized after the
                   // extended part was removed. Only the remaining iOS payloads reach the device.
                   profileData = mobileConfig.toPlist().getBytes("UTF-8");
                   
                     //sign profile if device has client certificate
                     if(device.getPropertyValue("Client iOS MDM certificate") != null && !device.getPropertyValue("Client iOS MDM certificate").isEmpty()) {
                         profileData = SignatureTools.signDataWithCustomerCa(profileData, customer, customerKey);
                         logger.info("profile " + profileRevision + " signed with customer ca");
                     }
                     
                     String commandPlist = IOSMDMTools.createInstallProfileCommand(transition.getTransitionId(), Base64.encodeBase64String(profileData));
                     transition.setProperty("profileContainsPlainSettings", BooleanParser.parseStringNumber(true));
                     // Only this path records the extended settings flag alongside the plain
                     // settings flag.
                     transition.setProperty("profileContainsExtendedSettings", BooleanParser.parseStringNumber(profileContainsExtendedSettings));
                 
                     logger.info("created command to install profile (iOS settings and extended settings) " + profileRevision + " for " + device);
                 
                     return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
               }
            
               //Profiles that contain only extended configuration (no plain ios settings)
               if(profileContainsExtendedSettings) {
                   String commandPlist = IOSMDMTools.createExtendedSettingsCommand(transition.getTransitionId(), extConfig.getDataRoaming(), extConfig.getVoiceRoaming(), extConfig.getPersonalHotspot());

                   logger.info("created command to install profile (extended settings) " + profileRevision + " for " + device);

                   return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
               }

               return null;
            
        }
        catch(UnsupportedEncodingException e) {
            logger.fatal("could not create utf-8 string from profile data", e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
            return Response.serverError().build();
        }
        catch(SignatureException e) {
            logger.error("could not sign profile for " + device, e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
            return Response.ok().build();
        }
        catch(CertificateException e) {
            logger.error("could not create customer pki for " + customer + " during mdm sync of " + device + " and " + transition, e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
            return Response.ok().build();
        }
        catch(FillPlaceholdersException e) {
            logger.error("could not personalize ios profile, a placeholder is in wrong format", e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");
            return Response.ok().build();
        }
        catch(MissingPlaceholderException e) {
            logger.error("could not personalize ios profile, a placeholder value is missing", e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");
            return Response.ok().build();
        }
        catch(LdapLookupException e) {
            logger.error("could not look up user details for " + device, e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");
            return Response.ok().build();
        }
        finally {
            //clear sensitive data
            if(customerKey != null) {
                Arrays.fill(customerKey, (byte)0);
            }

            if(profileData != null) {
                Arrays.fill(profileData, (byte)0);
            }

            profileData = null;
        }
    }

    /**
     * Pre processes the transition with type {@link TransitionType#sync}. The method returns an iOS MDM command, to request the
     * device information.
     *
     * @param transition The transition to pre process.
     * @return An iOS MDM command, to request the device information.
     */
    @TransitionPreProcessMethod(type = TransitionType.sync)
    private Response preProcessSyncTransition(Transition transition, Device device) {
        logger.debug("preProcessSyncTransition()");

        String commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        logger.info("created command to request device information for " + device);

        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Pre processes the transition with type {@link TransitionType#lock}. The method returns an iOS MDM command, to lock a device.
     *
     * @param transition The transition to pre process.
     * @return An iOS MDM command, to lock a device.
     */
    @TransitionPreProcessMethod(type = TransitionType.lock)
    private Response preProcessLockTransition(Transition transition, Device device) {
        logger.debug("preProcessLockTransition()");

        String message = transition.getPropertyValue("lockScreenMessage");
        String phonenumber = transition.getPropertyValue("lockScreenPhonenumber");

        String commandPlist = IOSMDMTools.createLockDeviceCommand(transition.getTransitionId(), message, phonenumber);

        // The handler sets status 7 itself. createResponseFromTransition sets it again because the
        // response has an entity.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        logger.info("created command to lock " + device);

        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Pre processes the transition with type {@link TransitionType#unlock}. The method returns an iOS
     * MDM command, to clear the passcode of a device.
     *
     * @param transition The transition to pre process.
     * @return An iOS MDM command, to clear the passcode of a device.
     */
    @TransitionPreProcessMethod(type = TransitionType.unlock)
    private Response preProcessClearPasscodeTransition(Transition transition, Device device) {
        logger.debug("preProcessClearPasscodeTransition()");

        String unlockToken = device.getPropertyValue("iOS MDM unlock token");

        if(unlockToken != null && !unlockToken.isEmpty()) {
            String commandPlist = IOSMDMTools.createClearPasscodeCommand(transition.getTransitionId(), unlockToken);

            transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
            logger.info("created command to clear passcode for " + device);

            return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
        }

        // Without an unlock token, no command is sent. The transition gets status -3 and the
        // device gets an empty XML body.
        transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, 0, "system");
        return Response.ok().type(MediaType.APPLICATION_XML).build();
    }

    /**
     * Pre processes the transition with type {@link TransitionType#enroll}. The method returns an iOS MDM command, to request the
     * device info.
     *
     * @param transition The transition to pre process.
     * @return An iOS MDM command, to request the device info.
     */
    @TransitionPreProcessMethod(type = TransitionType.enroll)
    private Response preProcessEnrollTransition(Transition transition, Device device) {
        logger.debug("preProcessEnrollTransition()");

        String commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());

        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        logger.info("created command to request device information for " + device);

        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Pre processes the transition with type {@link TransitionType#decommission}. The method returns the HTTP401 response,
     * to decommission an end point.
     *
     * @param transition The transition to pre process.
     * @return The HTTP401 response.
     */
    @TransitionPreProcessMethod(type = TransitionType.decommission)
    private Response preProcessDecommissionTransition(Transition transition, Device device) {
        logger.debug("preProcessDecommissionTransition()");

        // The 401 response has no entity, so this is the only place status 7 is set for a
        // decommission.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        logger.info("created HTTP401 response to decommission " + device);

        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    /**
     * Pre processes the transition with type {@link TransitionType#uninstall_profile}. The method returns an iOS MDM
     * command, to uninstall a profile.
     *
     * @param transition The transition to pre process.
     * @return An iOS MDM command, to uninstall a profile.
     */
    @TransitionPreProcessMethod(type = TransitionType.uninstall_profile)
    private Response preProcessUninstallProfile(Transition transition, Device device) {
        logger.debug("preProcessUninstallProfile()");

        // The status is set before the identifier is read, so it is updated even if building the
        // command fails.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        String profileIdentifier = transition.getPropertyValue("profileIdentifier");
        String commandPlist = null;

        if(BooleanParser.isValueTrue(transition.getPropertyValue("uninstallProvisioningProfile"))) {
            // Removes a provisioning profile.
            logger.info("created command to uninstall provisioning profile with identifier " + profileIdentifier + "for " + device);
            commandPlist = IOSMDMTools.createRemoveProvisioningProfileCommand(transition.getTransitionId(), profileIdentifier);
        }
        else {
            // Removes a profile.
            logger.info("created command to uninstall profile with identifier " + profileIdentifier + "for " + device);
            commandPlist = IOSMDMTools.createRemoveProfileCommand(transition.getTransitionId(), profileIdentifier);
        }

        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Pre processes the transition with type {@link TransitionType#uninstall_app}. The method returns an iOS MDM command, to
     * uninstall an app.
     *
     * @param transition The transition to pre process.
     * @return An iOS MDM command, to uninstall an app.
     */
    @TransitionPreProcessMethod(type = TransitionType.uninstall_app)
    private Response preProcessUninstallApp(Transition transition, Device device) {
        logger.debug("preProcessUninstallApp()");

        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        String appIdentfier = transition.getPropertyValue("appIdentifier");

        String commandPlist = IOSMDMTools.createRemoveAppCommand(transition.getTransitionId(), appIdentfier);
        logger.info("created command to uninstall app with identifier " + appIdentfier + "for " + device);

        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Pre processes the transition with type {@link TransitionType#wipe}. The method returns an iOS MDM command, to wipe the device.
     *
     * @param transition The transition to pre process.
     * @return The iOS MDM command, to wipe the device.
     */
    @TransitionPreProcessMethod(type = TransitionType.wipe)
    private Response preProcessWipeTransition(Transition transition, Device device) {
        logger.debug("preProcessWipeTransition()");

        String commandPlist = IOSMDMTools.createEraseDeviceCommand(transition.getTransitionId());

        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        logger.info("created command to wipe " + device);

        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Pre processes the transition with type {@link TransitionType#airplay}. The method returns an iOS MDM command, to request
     * AirPlay.
     *
     * @param transition The transition to pre process.
     * @return The iOS MDM command, to request AirPlay.
     */
    @TransitionPreProcessMethod(type = TransitionType.airplay)
    private Response preProcessRequestAirPlayTransition(Transition transition, Device device) {
        logger.debug("preProcessRequestAirPlayTransition()");

        String airPlayDestination = transition.getPropertyValue("airPlayDestination");

        try {
            // A missing airPlayDestination property causes a NullPointerException that is not
            // caught here. It is wrapped by the caller.
            IOSAirPlayDestination destination = IOSAirPlayDestination.readFromBytes(airPlayDestination.getBytes("UTF-8"));
            String commandPlist = IOSMDMTools.createRequestAirPlayCommand(transition.getTransitionId(), destination);

            transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

            logger.info("created command to request AirPlay for " + device);

            return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
        }
        catch(UnsupportedEncodingException e) {
            logger.fatal("could not create utf-8 string from AirPlay destination data", e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
            return Response.serverError().build();
        }
        catch(ParseException e) {
            logger.fatal("could not read IOSAirPlayDestination", e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
            return Response.serverError().build();
        }
    }

    /**
     * This method checks if a transition type is processed by the ios mdm pre processor.
     *
     * @param transition transition to check
     * @return true if the transition is processed by this pre processor
     */
    public boolean isIOSMDMTransition(Transition transition) {
        // Only transition types that have an annotated handler in this class count.
        return transitonPreProcessors.containsKey(transition.getTransitionType());
    }

    /**
     * This method finds the active transition of a device. It returns null unless exactly one active transition is found.
     * Calling method needs to have a transaction.
     *
     * @param device The {@link Device Device} to find the active transition for.
     * @return The active {@link Transition Transition} or null.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition findActiveTransition(Device device) {
        // Only transitions of the device's own customer that are in one of the active states are
        // returned.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_device_with_status", Transition.class);

        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", device.getDeviceGroup().getCustomer().getCustomerId());
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);

        List<Transition> result = tq.getResultList();

        // Zero results and several results both return null. A device with more than one active
        // transition is handled like one with none.
        if(result != null && result.size() == 1) {
            return result.get(0);
        }

        return null;
    }

    /**
     * The annotation to annotate the method to pre process transitions with the given type, using iOS MDM.
     *
     */
    @Retention(value = RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface TransitionPreProcessMethod {
        public TransitionType type();
    }
}
