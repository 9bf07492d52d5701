/*
 * Produces a customer's central export in response to a message. It replaces any previous export
 * record, tracks progress in a CentralExportentity, gathers the requested profiles, policies and
 * app groups into a CentralExportJSON, encrypts its JSON text and stores it wrapped in a
 * container. onMessage drives the sequence, and buildExport fills the document per platform
 * through the generic getProfiles, which reads each stored profile file through
 * setProfileContentAsB64. Progress moves from STARTED to PROFILES_DONE, then APPGROUPS_DONE, then
 * saveFinal, or to FAILED when an error occurs after the entity exists.
 */
package com.dalvavio.mobilecontrol.server.worker.messaging;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAndroidIotPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAndroidProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAppGroupJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportContainerJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportIosProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportMacOsPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportManagedObjectJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportProgressState;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindesktopProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindowsIotPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindowsPhoneProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.IsProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.ExportMessage;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

@Stateless
@Interceptors({ DebugMethodCallInterceptor.class })
public class CentralExportMessageEventService {

    private static final Logger LOGGER = Logger.getLogger(CentralExportMessageEventService.class);

    // Supplies the customer-specific keys used to read stored profile files, and the version value
    // that is both passed to encryption and written into the container.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private CentralExportDAO centralExportDAO;

    @Inject
    private CustomerDAO customerDAO;

    // One DAO per profile or policy type; buildExport pairs each one with its JSON converter and
    // the matching id list from the message.
    @Inject
    private AndroidProfileDAO androidProfileDAO;

    @Inject
    private AndroidIotPolicyDAO androidIotPolicyDAO;

    @Inject
    private IosProfileDAO iosProfileDAO;

    @Inject
    private MacOsPolicyDAO macOsPolicyDAO;

    @Inject
    private WindowsDesktopProfileDAO windowsDesktopProfileDAO;

    @Inject
    private WindowsPhoneProfileDAO windowsPhoneProfileDAO;

    @Inject
    private WindowsIotPolicyDAO windowsIotPolicyDAO;
    
    // Looks up the app groups named in the message, which are stored as AppReputation entities.
    @Inject
    private AppReputationDAO appReputationDAO;

    // REQUIRES_NEW runs each message in its own transaction. Any exception is logged, marks the
    // export FAILED if one was created, and is then rethrown to the caller.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void onMessage(ExportMessage exportMessage) throws Exception {        
        LOGGER.debug("onMessage(");
        
        // initialize here for update purposes in catch-block if exception is thrown
        CentralExport exportEntity = null; 
        try {
            // Loaded before the old export is removed; the customer is linked to the new entity
            // and supplies the advanced-license flag.
            Customer customer = customerDAO.getById(exportMessage.getCustomerId());

            // Removes this customer's previous export so that the new one replaces it rather than
            // sitting beside it.
            deleteExistingExport(exportMessage.getCustomerId());
            
            exportEntity = createExportStarted(customer);
            
            // Also moves the progress state to PROFILES_DONE and then APPGROUPS_DONE.
            CentralExportJSON centralExportJSON = buildExport(exportMessage, exportEntity);
            
            centralExportJSON.setAdvancedLicense(customer.getAdvancedLicense());

            String export = JSONTools.toJsonString(centralExportJSON);

            // The whole JSON text is encrypted as UTF-8 bytes with the key carried in the message.
            // The version value is passed as the third argument and is also stored in the
            // container.
            String encrypted = AES.encryptAndEncodeWithAssociatedText(export.getBytes(StandardCharsets.UTF_8),
                    exportMessage.getEncryptKey(), mdmSystemConfiguration.getSmcVersionMajorMinor());
            
            CentralExportContainerJSON container = new CentralExportContainerJSON();
            // The salt from the message is stored unchanged beside the ciphertext, together with
            // the version.
            container.setSalt(exportMessage.getSalt());
            container.setEncrypted(encrypted);
            container.setVersion(mdmSystemConfiguration.getSmcVersionMajorMinor());
            
            LOGGER.debug("Getting CentralExport with id: " + exportEntity.getId() + " for finish");
            
            // saveFinal receives the container serialized as JSON, not the unencrypted export.
            centralExportDAO.saveFinal(exportEntity, JSONTools.toJsonString(container));
            
        } catch (Exception e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "Error consuming CentralExportMessage");
            
            // If the failure happened before createExportStarted returned, for example during the
            // customer lookup or the deletion, there is no entity to mark, so only the log entry
            // and the rethrow remain.
            if (exportEntity != null) {
                updateProgressState(exportEntity, CentralExportProgressState.FAILED);
            }
            
            throw e;
        }
    }

    // Persists a new STARTED record stamped with the current time through persistOrMergeOwnTx. It
    // returns the instance that call gives back, and later progress updates use that instance's
    // id.
    CentralExport createExportStarted(Customer customer) {
        //create own central export entity in own transaction
        CentralExport centralExportEntity = new CentralExport();
        centralExportEntity.setCustomer(customer);
        centralExportEntity.setStartedAt(new Date());
        centralExportEntity.setProgressState(CentralExportProgressState.STARTED);
        
        centralExportEntity = centralExportDAO.persistOrMergeOwnTx(centralExportEntity, "system");
        
        LOGGER.debug("Created CentralExport with id: " + centralExportEntity.getId());
        
        return centralExportEntity;
    }

    // Only the first export returned by listByCustomerId is deleted. A null or empty list leaves
    // nothing to delete.
    void deleteExistingExport(Long customerId) {
        List<CentralExport> exports = centralExportDAO.listByCustomerId(customerId);
        if (CollectionUtils.isNotEmpty(exports)) {
            //get first entry (expected only one)
            CentralExport centralExport = exports.get(0);
            LOGGER.debug("Deleting CentralExport with id: " + centralExport.getId());
            centralExportDAO.deleteOwnTx(centralExport, "system");
        }
    }

    // Two keys are derived before any profile is read, one for this customer and one for the MTA
    // customer, because the selected profiles may belong to either.
    CentralExportJSON buildExport(ExportMessage exportMessage, CentralExport exportEntity) throws IOException {
        CentralExportJSON centralExportJSON = new CentralExportJSON();
        
        // These start as empty arrays so the finally block has something to clear even if key
        // generation throws.
        byte[] customerKey = new byte[0];
        byte[] mtaKey = new byte[0];
        
        try {
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(exportMessage.getCustomerId());
            mtaKey = mdmSystemConfiguration.generateCustomerSpecificKey(Customer.MTA_CUSTOMER_ID);
            
            centralExportJSON
                    .setAndroidProfiles(getProfiles(customerKey, mtaKey, exportMessage.getAndoidProfileIds(), androidProfileDAO,
                            CentralExportAndroidProfileJSON::fromEntity));

            centralExportJSON
                    .setAndroidIotPolicies(getProfiles(customerKey, mtaKey, exportMessage.getAndroidIotPolicyIds(),
                            androidIotPolicyDAO, CentralExportAndroidIotPolicyJSON::fromEntity));

            centralExportJSON.setIosProfiles(getProfiles(customerKey, mtaKey, exportMessage.getIosProfileIds(), iosProfileDAO,
                    CentralExportIosProfileJSON::fromEntity));

            centralExportJSON
                    .setMacOsPolicies(getProfiles(customerKey, mtaKey, exportMessage.getMacosPolicyIds(), macOsPolicyDAO,
                            CentralExportMacOsPolicyJSON::fromEntity));

            centralExportJSON.setWindesktopProfiles(getProfiles(customerKey, mtaKey, exportMessage.getWindesktopProfileIds(),
                    windowsDesktopProfileDAO, CentralExportWindesktopProfileJSON::fromEntity));

            centralExportJSON.setWinphoneProfiles(getProfiles(customerKey, mtaKey, exportMessage.getWinphoneProfileIds(),
                    windowsPhoneProfileDAO, CentralExportWindowsPhoneProfileJSON::fromEntity));

            centralExportJSON.setWindowsIotPolicies(getProfiles(customerKey, mtaKey, exportMessage.getWindowsIotPolicyIds(),
                    windowsIotPolicyDAO, CentralExportWindowsIotPolicyJSON::fromEntity));
        } finally {
            // The keys are overwritten with zeros whether every profile loaded or one failed. The
            // null checks cover a generator that returns null.
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
            
            if (mtaKey != null) {
                Arrays.fill(mtaKey, (byte) 0);
            }
        }
        
        // This point is reached only after every profile list is built. A failure above skips it,
        // so the state stays STARTED until onMessage sets FAILED.
        updateProgressState(exportEntity, CentralExportProgressState.PROFILES_DONE);
        
        List<CentralExportAppGroupJSON> appGroups = new LinkedList<>();
        // Each id is loaded and converted on its own, and the resulting list keeps the message's
        // order.
        for (Long appGroupId : exportMessage.getAppGrouIds()) {
            AppReputation appReputation = appReputationDAO.getById(appGroupId);
            CentralExportAppGroupJSON json = CentralExportAppGroupJSON.fromEntity(appReputation);
            appGroups.add(json);
        }
        centralExportJSON.setAppGroups(appGroups);
        
        updateProgressState(exportEntity, CentralExportProgressState.APPGROUPS_DONE);

        return centralExportJSON;
    }

    void updateProgressState(CentralExport exportEntity, CentralExportProgressState state) {
        // The entity is reloaded by id and the state is written onto that copy, which is then
        // saved through the own-transaction DAO calls.
        CentralExport exportEntityReloaded = centralExportDAO.getByIdOwnTx(exportEntity.getId());
        
        exportEntityReloaded.setProgressState(state);
        
        centralExportDAO.persistOrMergeOwnTx(exportEntityReloaded, "system");
    }

    <T extends CentralExportManagedObjectJSON> List<T> getProfiles(byte[] customerKey, byte[] mtaKey, List<Long> profileIds, AbstractManagedObjectDAO<?> dao,
            Function<ManagedObject, T> jsonProducer) throws IOException {

        // The result follows the order of profileIds. The renames below change these same JSON
        // objects, so they appear in the returned list.
        List<T> jsonList = new LinkedList<>();
        
        //To handle duplicate names we first have to iterate all objects and check 
        //if there's already an object (with the same name) from another customer.
        //We cannot do this in one loop because it might be the case that there are two or more MTA-profiles with the same name,
        //but these MTA-profiles should stay unchanged.
        
        List<T> objectsFromMta = new LinkedList<>();
        List<T> objectsFromNonMta = new LinkedList<>();
        // Each profile's content is read and Base64-encoded right away. The profile is then sorted
        // by owner: the MTA customer or any other customer.
        for (Long profileId : profileIds) {
            ManagedObject profile = dao.getById(profileId);
            T json = jsonProducer.apply(profile);
            setProfileContentAsB64(customerKey, mtaKey, profile, json);
            
            jsonList.add(json);
            
            if (Customer.MTA_CUSTOMER_ID.equals(profile.getCustomer().getCustomerId())) {
                objectsFromMta.add(json);
            } else {
                objectsFromNonMta.add(json);
            }
        }
        
        //change name of MTA-object if there's a name conflict
        for (T objectFromMta : objectsFromMta) {
            // For example, an MTA profile 'Base' next to a customer profile 'Base' yields 'Base'
            // and 'Base (mta)'. Two MTA profiles both named 'Base', with no customer profile of
            // that name, keep their names. Matching uses String.equals, so it is exact and
            // case-sensitive.
            boolean hasNameConfilct = objectsFromNonMta.stream().anyMatch(nonMta -> objectFromMta.getName().equals(nonMta.getName()));
            if (hasNameConfilct) {
                String nameWithSuffix = new StringBuilder(objectFromMta.getName()).append(" ").append("(mta)").toString();
                objectFromMta.setName(nameWithSuffix);
            }
        }

        return jsonList;
    }

    // Chooses the key by the profile's owner, using the MTA key for MTA-owned profiles. It opens
    // the stored file through MdmFileInputStream with that key, reads it fully into memory and
    // stores it as standard Base64. The key arrays belong to buildExport, which clears them.
    void setProfileContentAsB64(byte[] customerKey, byte[] mtaKey, ManagedObject managedObject, CentralExportManagedObjectJSON json) throws IOException {
        IsProfile profile = (IsProfile) managedObject;

        MdmFileInputStream in = null;
        byte[] key = null;
        try {
            
            Long customerId = managedObject.getCustomer().getCustomerId();
            
            if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
                key = mtaKey;
            } else {
                key = customerKey;
            }
            
            in = new MdmFileInputStream(managedObject.getCustomer(), profile.getMdmFile(), key);

            byte[] data = IOUtils.toByteArray(in);
            json.setProfileContentB64(Base64.getEncoder().encodeToString(data));
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on both success and failure. closeQuietly ignores a null stream, which is what
            // remains when the constructor threw.
            IOUtils.closeQuietly(in);
        }
    }
}
