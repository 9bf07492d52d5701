/*
 * Serves the REST operations on the iOS configuration profiles of the caller's customer: listing,
 * reading details, downloading the stored file, creating, updating metadata, replacing the file
 * and deleting. Each request method first turns the auth token into cached login data, and every
 * profile lookup goes through findOwnedProfile or the list beans with that customer id. Uploads
 * are multipart form data with a JSON "profile" part and a "content" part holding a plist.
 * createMobileConfigFromMultipartDataInput checks that plist, reads its payload identifier and
 * stores the bytes encrypted with a per-customer key. Failures become HTTP codes: 400 for bad
 * input, 404 for a missing object, 409 for other errors, and 500 for encryption errors while
 * storing a file.
 */
package com.dalvavio.mobilecontrol.server.rs.iosprofile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileGateway;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileList;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.OsList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.PListUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * NOT_SUPPORTED suspends any caller transaction, so the lookups, uniqueness check and save below
 * do not run inside one transaction opened by this bean.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class RSIosProfileBean implements Serializable {
    private static final long serialVersionUID = 1866005335412460627L;
    /**
     * Media type sent on downloads and recorded on every file stored from an upload.
     */
    public static final String MEDIA_TYPE_APPLE_CONFIG = "application/x-apple-aspen-config";
    /**
     * Form part holding the raw mobileconfig plist bytes; read by
     * createMobileConfigFromMultipartDataInput.
     */
    public static final String MULTIPART_FORM_DATA_CONTENT = "content";
    /**
     * Form part holding the profile metadata as JSON; only createIosProfile reads it.
     */
    public static final String MULTIPART_FORM_DATA_PROFILE = "profile";

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @EJB
    private MdmSystemConfiguration mdmSystemConfiguration;

    @EJB
    private IosProfileList managedIosProfileList;

    @EJB
    private IosProfileGateway managedIosProfileGateway;

    @EJB
    private OsList osList;

    /**
     * Resolves an auth token to the cached LoginData that supplies the customer id and user name
     * used for scoping and auditing.
     */
    @Inject
    private LoginBean login;

    @PostConstruct
    public void init() {
        logger.debug("init()");
    }

    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        // The bean's removal also triggers the gateway's own destroy.
        managedIosProfileGateway.destroy();
    }

    /**
     * A failing list query is logged and gives 409, so callers can tell it from having no
     * profiles.
     */
    public List<RSIosProfileResult> getList(String authToken) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        List<IosProfile> tmpList;
        try {
            tmpList = managedIosProfileList.list(loginData.getCustomerId());
        } catch (Exception e) {
            logger.error("An error occured while retrieving a managedIosProfileList", e);
            throw new WebApplicationException(409);
        }

        // Presized to the query result, because each entity maps to exactly one result.
        List<RSIosProfileResult> result = new ArrayList<>(tmpList.size());
        for (IosProfile rcsMoIosProfile : tmpList) {
            // The customer id is passed in so each result can mark itself editable only when the
            // caller's customer owns the profile.
            result.add(new RSIosProfileResult(rcsMoIosProfile, loginData.getCustomerId()));
        }

        return result;
    }

    /**
     * Same as getList(String), filtered by one property name and value. Errors also give 409.
     */
    public List<RSIosProfileResult> getList(String authToken, String propName, String propValue) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        List<ManagedObject> tmpList;
        try {
            // listByProperty yields plain ManagedObjects, so the ManagedObject constructor of the
            // result is used rather than an IosProfile-specific one.
            tmpList = managedIosProfileList.listByProperty(loginData.getCustomerId(), propName, propValue);
        } catch (Exception e) {
            logger.error("An error occured while retrieving a managedIosProfileList", e);
            throw new WebApplicationException(409);
        }

        List<RSIosProfileResult> result = new ArrayList<>(tmpList.size());
        for (ManagedObject managedObjectProfile : tmpList) {
            result.add(new RSIosProfileResult(managedObjectProfile, loginData.getCustomerId()));
        }

        return result;
    }

    /**
     * Returns one owned profile with its audit fields and its properties flattened into key/value
     * pairs; a missing or foreign profile gives 404, any other failure gives 409.
     */
    public RSIosProfileDetailedResult getDetailed(String authToken, Long id) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        try {
            IosProfile profile = managedIosProfileGateway.findOwnedProfile(id, loginData.getCustomerId());
            RSIosProfileDetailedResult result = new RSIosProfileDetailedResult(profile, loginData.getCustomerId());

            // A null property map leaves properties null in the response, while an empty map gives
            // an empty list.
            if (profile.getManagedObjectProperties() != null) {
                result.setProperties(new ArrayList<>());
                for (ManagedObjectProperty prop : profile.getManagedObjectProperties().values()) {
                    RSMoProperty rsProp = new RSMoProperty();
                    rsProp.setPropertyKey(prop.getPropertyKey());
                    rsProp.setPropertyValue(prop.getValue());
                    result.getProperties().add(rsProp);
                }
            }

            return result;
        } catch (ObjectNotFoundException e) {
            logger.error("could not find ios profile with id " + id + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not find ios profile with id " + id + ", and customer id " + loginData.getCustomerId() + " -  database error", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Decrypts the stored file with the customer-specific key and the system AES init vector,
     * buffers it all in memory and returns it as an attachment.
     */
    public Response getDetailedFile(String authToken, Long id) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        InputStream in = null;
        // The key is made before the try so the finally block can always wipe it, whether the
        // lookup or decryption fails.
        byte[] decryptionKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
        try {
            IosProfile profile = managedIosProfileGateway.findOwnedProfile(id, loginData.getCustomerId());
            in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, this.mdmSystemConfiguration.getAesInitVector());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 2048-byte chunks until read returns -1; the whole decrypted file is held
            // in the byte array before the response is built.
            byte[] buffer = new byte[2048];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            Response.ResponseBuilder builder = Response.ok(out.toByteArray(), MEDIA_TYPE_APPLE_CONFIG);
            // Control characters, double quotes and backslashes in the file name become
            // underscores so they cannot break the header, e.g. a"b.mobileconfig turns into
            // a_b.mobileconfig; a null name is written as "null".
            builder.header("Content-Disposition", "attachment; filename=" + String.valueOf(profile.getMdmFile().getFileName()).replaceAll("[\\p{Cntrl}\"\\\\]", "_"));
            return builder.build();
        } catch (ObjectNotFoundException e) {
            logger.error("could not find ios profile with id " + id + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not get profile file with id " + id, e);
            throw new WebApplicationException(409);
        } finally {
            if (decryptionKey != null) {
                // Zeroes the key bytes so the key does not stay in memory after the request.
                Arrays.fill(decryptionKey, (byte) 0);
            }
            // closeQuietly accepts the null stream left when the lookup fails before the stream is
            // opened.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Creates a profile from a multipart upload: the JSON "profile" part gives name, description,
     * version and optional properties, and the "content" part gives the plist file. The caller's
     * customer becomes owner and sole assigned customer.
     */
    public RSIosProfileDetailedResult createIosProfile(String authToken, MultipartFormDataInput input) {

        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> profileInputParts = uploadForm.get(MULTIPART_FORM_DATA_PROFILE);

        if (profileInputParts == null) {
            logger.error("could not find profile parameter in multipartform data request");
            throw new WebApplicationException(400);
        }

        // Exactly one profile part is accepted; two parts with the same name are rejected rather
        // than one being picked.
        if (profileInputParts.size() != 1) {
            logger.error("found " + profileInputParts.size() + " profile parameter, but should be exactly one");
            throw new WebApplicationException(400);
        }
        RSIosProfile profile = null;
        InputStream profileIn = null;
        try {
            profileIn = profileInputParts.get(0).getBody(InputStream.class, null);
            ObjectMapper om = new ObjectMapper();
            // A body that is not valid JSON for RSIosProfile ends here as 400.
            profile = om.readValue(profileIn, RSIosProfile.class);
        } catch (Exception e) {
            logger.error("could not read ios profile from request", e);
            throw new WebApplicationException(400);
        } finally {
            IOUtils.closeQuietly(profileIn);
        }

        // Name, description and version must each be non-blank; they are checked in this order, so
        // only the first missing one is logged.
        if (StringUtils.isBlank(profile.getName())) {
            logger.error("given profile has no name");
            throw new WebApplicationException(400);
        }

        if (StringUtils.isBlank(profile.getDescription())) {
            logger.error("given profile has no description");
            throw new WebApplicationException(400);
        }

        if (StringUtils.isBlank(profile.getVersion())) {
            logger.error("given profile has no version");
            throw new WebApplicationException(400);
        }

        Customer customer = null;

        try {
            customer = em.find(Customer.class, loginData.getCustomerId());
            // This 404 is thrown inside the try and passes out unchanged through the
            // WebApplicationException catch below instead of becoming 409.
            if (customer == null) {
                logger.error("could not create ios profile");
                throw new WebApplicationException(404);
            }

            IosProfile newProfile = new IosProfile();

            newProfile.setName(profile.getName());
            newProfile.setVersion(profile.getVersion());
            newProfile.setDescription(profile.getDescription());

            if (profile.getProperties() != null) {
                for (RSMoProperty prop : profile.getProperties()) {
                    newProfile.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
                }
            }

            // The plist is parsed only after the metadata is valid; the stored file takes the
            // profile name as its file name.
            IosMobileConfig config = createMobileConfigFromMultipartDataInput(input, loginData, newProfile.getName());

            newProfile.setMdmFile(config.getMdmFile());
            newProfile.setIosProfileIdentifier(config.getProfileIdentifier());
            // Every profile made from an upload is typed as an imported configuration, as is every
            // profile whose file is replaced in updateIosProfileFile.
            newProfile.setIosProfileType(IosProfileType.importedConfiguration);
            newProfile.setCustomer(customer);
            // The owning customer is also the only assigned customer of a new profile.
            List<Customer> assignedCustomers = new ArrayList<>();
            assignedCustomers.add(customer);
            newProfile.setAssignedCustomers(assignedCustomers);
            // The profile is linked to every OS entry the OS list returns for the iOS platform.
            newProfile.setOss(osList.list(OsPlatform.ios));
            // The checksum is computed once name, file, identifier, type, customers and OS list
            // are set.
            newProfile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(newProfile));
            newProfile.setInsertedBy(loginData.getUserName());

            // The uniqueness check runs before save; if it throws anything other than
            // ObjectNotFoundException or WebApplicationException, the result is 409.
            managedIosProfileGateway.validateUniqueness(newProfile);
            managedIosProfileGateway.save(newProfile, loginData.getUserName());

            return new RSIosProfileDetailedResult(newProfile, loginData.getCustomerId());

        } catch (ObjectNotFoundException e) {
            logger.error("could not create ios profile");
            throw new WebApplicationException(404);
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not create ios profile", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Partial update of metadata: blank or null name, version or description keep the stored
     * values, and each given property is passed to setProperty. Properties absent from the request
     * are not touched by this method, and the stored file is left alone.
     */
    public void updateIosProfile(String authToken, Long id, RSIosProfile profile) {

        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        IosProfile iosProfile = null;

        try {
            // Looked up in its own try so a missing or foreign profile gives 404 before any field
            // is changed.
            iosProfile = managedIosProfileGateway.findOwnedProfile(id, loginData.getCustomerId());
        } catch (ObjectNotFoundException e) {
            logger.error("could not find ios profile with id " + id + " and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not update ios profile with id " + id + " and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(409);
        }

        if (StringUtils.isNotBlank(profile.getName())) {
            iosProfile.setName(profile.getName());
        }

        if (StringUtils.isNotBlank(profile.getVersion())) {
            iosProfile.setVersion(profile.getVersion());
        }

        if (StringUtils.isNotBlank(profile.getDescription())) {
            iosProfile.setDescription(profile.getDescription());
        }

        // A null property list skips this step; an empty list changes nothing.
        if (profile.getProperties() != null) {
            for (RSMoProperty prop : profile.getProperties()) {
                iosProfile.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
            }
        }

        try {

            // Recomputed after the field changes so the stored checksum reflects the new values.
            iosProfile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(iosProfile));
            iosProfile.setUpdatedBy(loginData.getUserName());

            managedIosProfileGateway.validateUniqueness(iosProfile);
            managedIosProfileGateway.save(iosProfile, loginData.getUserName());

        } catch (ObjectNotFoundException e) {
            logger.error("could not create ios profile with id " + id + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not update ios profile", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Replaces only the stored file and the payload identifier taken from it, keeping name,
     * version and properties; the new file is named after the existing profile name.
     */
    public void updateIosProfileFile(String authToken, Long id, MultipartFormDataInput input) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        try {
            IosProfile profile = managedIosProfileGateway.findOwnedProfile(id, loginData.getCustomerId());
            IosMobileConfig config = createMobileConfigFromMultipartDataInput(input, loginData, profile.getName());
            profile.setMdmFile(config.getMdmFile());
            profile.setIosProfileIdentifier(config.getProfileIdentifier());
            profile.setIosProfileType(IosProfileType.importedConfiguration);
            profile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(profile));
            profile.setUpdatedBy(loginData.getUserName());
            managedIosProfileGateway.validateUniqueness(profile);
            // Saved with the updater's user name, as in updateIosProfile.
            managedIosProfileGateway.save(profile, loginData.getUserName());
        } catch (ObjectNotFoundException e) {
            logger.error("could not create ios profile", e);
            throw new WebApplicationException(404);
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not update ios profile with id " + id + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(409);
        }
    }

    public void deleteIosProfile(String authToken, Long id) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        try {

            // The owned-profile lookup makes deleting another customer's profile a 404, not a
            // deletion.
            IosProfile profile = managedIosProfileGateway.findOwnedProfile(id, loginData.getCustomerId());
            managedIosProfileGateway.delete(profile, loginData.getUserName());

        } catch (ObjectNotFoundException e) {
            logger.error("could not create ios profile", e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not update ios profile with id " + id + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Reads the single "content" part, rejects data that is not a valid plist, takes the payload
     * identifier from it and stores the same bytes encrypted as an MDM file. IO problems and
     * unreadable data give 400, encryption errors give 500, and a WebApplicationException passes
     * through unchanged.
     */
    IosMobileConfig createMobileConfigFromMultipartDataInput(MultipartFormDataInput input, LoginData loginData, String fileName) {

        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> contentInputParts = uploadForm.get(MULTIPART_FORM_DATA_CONTENT);

        // A missing content part and a repeated one are both rejected with 400 before any key is
        // made.
        if (contentInputParts == null) {
            logger.error("could not find content parameter in multipartform data request");
            throw new WebApplicationException(400);
        }

        if (contentInputParts.size() != 1) {
            logger.error("found " + contentInputParts.size() + " content parameter, but should be exactly one");
            throw new WebApplicationException(400);
        }

        InputStream in = null;
        // Made outside the try so the finally block wipes it on every path.
        byte[] encryptionKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());

        try {
            in = contentInputParts.get(0).getBody(InputStream.class, null);
            // The upload is read fully into memory once; the same bytes are then checked, parsed
            // and wrapped in a new stream for encryption.
            byte[] content = IOUtils.toByteArray(in);

            // Anything that is not a plist stops here; this 400 is kept by the
            // WebApplicationException catch below.
            if (!PListUtils.isValidPlist(content)) {
                logger.error("given data is not a valid plist");
                throw new WebApplicationException(400);
            }

            MobileConfig mobileConfig = MobileConfig.fromPlist(content);
			// Pairs the plist's payload identifier with the encrypted file, which is encrypted
			// with the customer key and the system init vector and tagged with the Apple config
			// media type.
			return new IosMobileConfig(mobileConfig.getPayloadIdentifier(), 
			                           MdmFileUtilities.getMdmFileFromInputStream(
			                                   new ByteArrayInputStream(content), 
					                           fileName, 
					                           MEDIA_TYPE_APPLE_CONFIG, 
					                           encryptionKey, this.mdmSystemConfiguration.getAesInitVector()));
        } catch (IOException e) {
            logger.error("could read mobile config from multpart form data request", e);
            throw new WebApplicationException(400);
        } catch (EncryptionException | NoSuchAlgorithmException e) {
            logger.error("could not encrypt mobileconfig file", e);
            throw new WebApplicationException(500);
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not read mobile config from data", e);
            throw new WebApplicationException(400);
        } finally {
            if (encryptionKey != null) {
                // Zeroes the key bytes after use, on success and on every failure alike.
                Arrays.fill(encryptionKey, (byte) 0);
            }
            IOUtils.closeQuietly(in);
        }
    }
}
