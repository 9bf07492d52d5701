/*
 * Serves the REST operations on a customer's Android profiles: listing, detail views, downloading
 * the stored configuration file, creating, updating and deleting. Each public entry point first
 * resolves the auth token to LoginData through LoginBean, then works only on profiles owned by
 * that customer. Uploaded configuration XML is parsed to get its identifier and type, then stored
 * encrypted with a key derived from the customer id. Downloads decrypt with a key derived the same
 * way. Persistence and domain failures are logged and turned into WebApplicationException with
 * 400, 404, 409 or 500, and existing WebApplicationExceptions are passed on unchanged so the
 * status chosen deeper in the call is kept.
 */
package com.dalvavio.mobilecontrol.server.rs.androidprofile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileGateway;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileList;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.OsList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The bean's methods are not run inside a container-managed transaction, because the class-level
 * attribute is NOT_SUPPORTED.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSAndroidProfileBean {

    /**
     * Names of the multipart form fields: "content" carries the profile XML and "profile" carries
     * the JSON metadata on create.
     */
    public static final String MULTIPART_FORM_DATA_CONTENT = "content";
    public static final String MULTIPART_FORM_DATA_PROFILE = "profile";
    /**
     * Used both as the MIME type stored with the encrypted file and as the content type of the
     * download response.
     */
    public static final String MIMETYPE_SMCPROFILE = "application/xml";

    @Inject
    private Logger logger;

    /**
     * Used here only to look up the owning Customer when a profile is created.
     */
    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @EJB
    private AndroidProfileList managedAndroidProfileList;

    @EJB
    private AndroidProfileGateway managedAndroidProfileGateway;

    @EJB
    private OsList osList;

    /**
     * Resolves an auth token to the caller's LoginData, which supplies the customer id used for
     * every ownership check and the user name written to audit fields.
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
        // Releases the gateway together with this bean when the container destroys it.
        managedAndroidProfileGateway.destroy();
    }

    /**
     * ************************************************************************
     * Helper*
     * **************************************************************************
     */
    public AndroidProfile loadOwnedAndroidProfile(Long id, Long customerId) {
        // Only a profile owned by customerId is returned. A missing one maps to 404 and any other
        // lookup failure to 409, so callers can use the result directly or let the HTTP error
        // propagate.
        try {
            return managedAndroidProfileGateway.findOwnedProfile(id, customerId);
        } catch (ObjectNotFoundException e) {
            logger.error("could not load android profile with id " + id + ", and customer id " + customerId, e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not load android profile with id " + id + ", and customer id " + customerId, e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * ************************************************************************
     * Get List*
     * **************************************************************************
     */
    public List<RSAndroidProfileResult> getList(String authToken) {
        List<RSAndroidProfileResult> result;

        // Every operation starts by turning the token into LoginData; the customer id taken from
        // it scopes every query below.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of android profiles");

        List<AndroidProfile> tmpList;
        try {
            // Persistence and concurrency failures are logged with their cause and reported as 409,
            // so a client can tell a failure apart from having no profiles.
            tmpList = managedAndroidProfileList.list(loginData.getCustomerId());
        } catch (PersistenceOperationException e) {
            logger.error("a database error occured while retrieving managedAndroidProfileList", e);
            throw new WebApplicationException(409);
        } catch (ConcurrentModificationException e) {
            logger.error("a concurrency issue occured while retrieving managedAndroidProfileList", e);
            throw new WebApplicationException(409);
        }

        // Each entity is wrapped together with the caller's customer id, and the list is presized
        // to the number of entities found.
        result = new ArrayList<>(tmpList.size());
        for (AndroidProfile rcsMoAndroidProfile : tmpList) {
            result.add(new RSAndroidProfileResult(rcsMoAndroidProfile, loginData.getCustomerId()));
        }

        return result;
    }

    /**
     * This is the filtered variant: it returns ManagedObject rather than AndroidProfile, so the
     * result wrapper is built through its ManagedObject constructor.
     */
    public List<RSAndroidProfileResult> getList(String authToken, String propName, String propValue) {
        List<RSAndroidProfileResult> result;

        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of android profiles");

        List<ManagedObject> tmpList;
        try {
            // Same as the unfiltered list, but restricted to profiles whose property propName
            // equals propValue. Failures again give 409.
            tmpList = managedAndroidProfileList.listByProperty(loginData.getCustomerId(), propName, propValue);
        } catch (PersistenceOperationException e) {
            logger.error("a database error occured while retrieving managedAndroidProfileList", e);
            throw new WebApplicationException(409);
        } catch (ConcurrentModificationException e) {
            logger.error("a concurrency issue occured while retrieving managedAndroidProfileList", e);
            throw new WebApplicationException(409);
        }

        result = new ArrayList<>(tmpList.size());
        for (ManagedObject managedObjectProfile : tmpList) {
            result.add(new RSAndroidProfileResult(managedObjectProfile, loginData.getCustomerId()));
        }

        return result;
    }

    /**
     * ************************************************************************
     * Get Detailed*
     * **************************************************************************
     */
    public RSAndroidProfileDetailedResult getDetailed(String authToken, Long id) {
        // Builds the detailed view of one owned profile; lookup failures surface as 404 or 409
        // from loadOwnedAndroidProfile.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get android profile with id " + id);

        AndroidProfile profile = loadOwnedAndroidProfile(id, loginData.getCustomerId());
        RSAndroidProfileDetailedResult result = new RSAndroidProfileDetailedResult(profile, loginData.getCustomerId());

        // When the entity has no property map, the result's properties stay null rather than
        // becoming an empty list. Otherwise there is one key/value pair per map entry, in the
        // map's iteration order.
        if (profile.getManagedObjectProperties() != null) {
            result.setProperties(new ArrayList<RSMoProperty>());
            for (ManagedObjectProperty prop : profile.getManagedObjectProperties().values()) {
                RSMoProperty rsProp = new RSMoProperty();
                rsProp.setPropertyKey(prop.getPropertyKey());
                rsProp.setPropertyValue(prop.getValue());
                result.getProperties().add(rsProp);
            }
        }
        return result;
    }

    /**
     * Returns the decrypted configuration file of an owned profile as an XML attachment, with the
     * whole file held in memory.
     */
    public Response getDetailedFile(String authToken, Long id) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get android profile file with id " + id);

        InputStream in = null;
        // The key is derived before the try block so the finally block can always wipe it. It is
        // derived from the customer id just as when the file was stored, so only the owning
        // customer's key decrypts it.
        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
        try {
            AndroidProfile profile = loadOwnedAndroidProfile(id, loginData.getCustomerId());

            in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());

            // The decrypting stream is copied in 2048-byte chunks into an in-memory buffer until
            // read() returns -1.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];

            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            Response.ResponseBuilder builder = Response.ok(out.toByteArray(), MIMETYPE_SMCPROFILE);
            // Control characters, double quotes and backslashes in the stored file name are
            // replaced with underscores before the name goes into the header, so a name like
            // a"b.xml is sent as a_b.xml. A null name becomes the text "null".
            builder.header("Content-Disposition", "attachment; filename=" + String.valueOf(profile.getMdmFile().getFileName()).replaceAll("[\\p{Cntrl}\"\\\\]", "_"));
            return builder.build();
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.info("could not get profile file with id " + id, e);
            throw new WebApplicationException(404);
        } finally {
            // The key bytes are zeroed and the stream closed whether the download succeeded or
            // failed.
            Arrays.fill(decryptionKey, (byte) 0);
            IOUtils.closeQuietly(in);
        }
    }


    /**
     * ************************************************************************
     * Create*
     * **************************************************************************
     */

    public RSAndroidProfileDetailedResult createAndroidProfile(String authToken,
                                                               MultipartFormDataInput input) {
        // A create request must carry exactly one JSON "profile" part and exactly one XML
        // "content" part. The metadata is validated first, then the XML is parsed and encrypted,
        // and finally the new profile is saved.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " create new android profile");

        // Having no "profile" part, or having two or more, is rejected with 400 before anything is
        // parsed.
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> profileInputParts = uploadForm.get(MULTIPART_FORM_DATA_PROFILE);
        if (profileInputParts == null) {
            logger.error("could not find profile parameter in multipartform data request");
            throw new WebApplicationException(400);
        }

        if (profileInputParts.size() != 1) {
            logger.error("found " + profileInputParts.size() + " profile parameter, but should be exactly one");
            throw new WebApplicationException(400);
        }

        RSAndroidProfile profile = null;
        InputStream profileIn = null;
        try {
            // The single part is deserialized from JSON with Jackson. Any read or mapping failure
            // becomes 400, and the part's stream is closed in either case.
            profileIn = profileInputParts.get(0).getBody(InputStream.class, null);
            ObjectMapper om = new ObjectMapper();
            profile = om.readValue(profileIn, RSAndroidProfile.class);
        } catch (Exception e) {
            logger.error("could not read android profile from request", e);
            throw new WebApplicationException(400);
        } finally {
            IOUtils.closeQuietly(profileIn);
        }

        // Name, description and version are all mandatory. StringUtils.isBlank counts null, empty
        // and whitespace-only text as missing.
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
            // The owning customer is loaded from the logged-in customer id. A customer that does
            // not exist gives 409.
            customer = em.find(Customer.class, loginData.getCustomerId());
            if (customer == null) {
                logger.error("Could not find customer " + loginData.getCustomerId());
                throw new WebApplicationException(409);
            }

            AndroidProfile newProfile = new AndroidProfile();
            newProfile.setName(profile.getName());
            newProfile.setVersion(profile.getVersion());
            newProfile.setDescription(profile.getDescription());

            // Properties are optional. Each given key/value pair is set on the new entity in
            // request order.
            if (profile.getProperties() != null) {
                for (RSMoProperty prop : profile.getProperties()) {
                    newProfile.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
                }
            }

            // The "content" part is parsed and encrypted here, and the stored file takes the
            // profile name as its file name. Any 400 or 500 thrown inside reaches the client
            // unchanged through the rethrow below.
            AndroidSmcConfig config = createAndroidSmcConfigFromMultipartDataInput(input, loginData,
                    newProfile.getName());

            newProfile.setMdmFile(config.getMdmFile());
            newProfile.setAndroidProfileIdentifier(config.getProfileIdentifier());
            newProfile.setAndroidProfileType(config.getProfileType());

            // The creating customer becomes both the owner and the single assigned customer.
            newProfile.setCustomer(customer);

            List<Customer> assignedCustomers = new ArrayList<>();
            assignedCustomers.add(customer);
            newProfile.setAssignedCustomers(assignedCustomers);

            // The profile is linked to every OS entry that OsList returns for the Android
            // platform.
            newProfile.setOss(osList.list(OsPlatform.android));
            // The checksum is computed only after every other field, including the encrypted file,
            // has been set.
            newProfile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(newProfile));

            // An entity without an id gets insertedBy; one that already has an id gets updatedBy.
            if (newProfile.getManagedObjectId() == null) {
                newProfile.setInsertedBy(loginData.getUserName());
            } else {
                newProfile.setUpdatedBy(loginData.getUserName());
            }
            // The uniqueness check runs before save. A failure there, or in save itself, ends in
            // the generic catch as 409.
            managedAndroidProfileGateway.validateUniqueness(newProfile);
            managedAndroidProfileGateway.save(newProfile, loginData.getUserName());
            return new RSAndroidProfileDetailedResult(newProfile, loginData.getCustomerId());
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not create android profile", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * ************************************************************************
     * Update*
     * **************************************************************************
     */
    public void updateAndroidProfile(String authToken,
                                     Long id,
                                     RSAndroidProfile profile) {
        // This is a partial update of metadata only. A field that is blank or null in the request
        // leaves the stored value unchanged, so a request with only a new version changes nothing
        // else.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update android profile with id " + id);

        AndroidProfile androidProfile = loadOwnedAndroidProfile(id, loginData.getCustomerId());

        if (StringUtils.isNotBlank(profile.getName())) {
            androidProfile.setName(profile.getName());
        }

        if (StringUtils.isNotBlank(profile.getVersion())) {
            androidProfile.setVersion(profile.getVersion());
        }

        if (StringUtils.isNotBlank(profile.getDescription())) {
            androidProfile.setDescription(profile.getDescription());
        }

        // Only the keys sent in the request are set; other existing properties are not touched by
        // this loop.
        if (profile.getProperties() != null) {
            for (RSMoProperty prop : profile.getProperties()) {
                androidProfile.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
            }
        }

        try {
            // The checksum is recomputed after the edits, and then the same audit, uniqueness and
            // save steps as on create follow.
            androidProfile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(androidProfile));
            if (androidProfile.getManagedObjectId() == null) {
                androidProfile.setInsertedBy(loginData.getUserName());
            } else {
                androidProfile.setUpdatedBy(loginData.getUserName());
            }
            managedAndroidProfileGateway.validateUniqueness(androidProfile);
            managedAndroidProfileGateway.save(androidProfile, loginData.getUserName());
        } catch (WebApplicationException e) {
            throw e;
        } catch (ObjectNotFoundException e) {
            logger.error("could not update android profile with id " + id + ", and customer id " + loginData
                    .getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not update android profile with id " + id + ", and customer id " + loginData
                    .getCustomerId(), e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Replaces the encrypted configuration file and profile identifier of an owned profile. The
     * stored file is named after the profile's current name.
     */
    public void updateAndroidProfileFile(String authToken,
                                         Long id,
                                         MultipartFormDataInput input) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update android profile smc android config with id " + id);

        try {
            AndroidProfile profile = loadOwnedAndroidProfile(id, loginData.getCustomerId());
            AndroidSmcConfig config = createAndroidSmcConfigFromMultipartDataInput(input, loginData, profile.getName());

            profile.setMdmFile(config.getMdmFile());
            profile.setAndroidProfileIdentifier(config.getProfileIdentifier());

            // The new XML must give the same profile type as the stored one. For example, a
            // DEVICE_CONFIGURATION profile given a container XML is rejected with 400, and save is
            // never reached.
            if (!profile.getAndroidProfileType().equals(config.getProfileType())) {
                logger.error("delivered profile payload type does not match original android profile type, " +
                                "that would cause inconsistency.");
                throw new WebApplicationException(400);
            }

            // The checksum is recomputed over the new file and identifier before the profile is
            // validated and saved.
            profile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(profile));
            if (profile.getManagedObjectId() == null) {
                profile.setInsertedBy(loginData.getUserName());
            } else {
                profile.setUpdatedBy(loginData.getUserName());
            }
            managedAndroidProfileGateway.validateUniqueness(profile);
            managedAndroidProfileGateway.save(profile, loginData.getUserName());
        } catch (WebApplicationException e) {
            throw e;
        } catch (ObjectNotFoundException e) {
            logger.error("could not update android profile with id " + id + ", and customer id " + loginData
                    .getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not update android profile with id " + id + ", and customer id " + loginData
                    .getCustomerId(), e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * ************************************************************************
     * Delete*
     * **************************************************************************
     */
    public void deleteAndroidProfileFile(String authToken, Long id) {
        // Fetches the profile owned by the caller's customer and deletes it. A missing profile
        // gives 404, and every other declared failure gives 409.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " delete android profile with id " + id);

        try {
            managedAndroidProfileGateway.delete(
                    managedAndroidProfileGateway.findOwnedProfile(id, loginData.getCustomerId()),
                    loginData.getUserName());
        } catch (ObjectNotFoundException e) {
            logger.error("could not delete android profile with id " + id, e);
            throw new WebApplicationException(404);
        } catch (PersistenceOperationException e) {
            logger.error("could not delete android profile with id " + id + " - database error", e);
            throw new WebApplicationException(409);
        } catch (ConcurrentModificationException e) {
            logger.error("could not delete android profile with id " + id + " - concurrency issue", e);
            throw new WebApplicationException(409);
        } catch (NonUniqueException e) {
            logger.error("could not delete android profile with id " + id + " - conflicting multiple results", e);
            throw new WebApplicationException(409);
        } catch (ManagedObjectPartOfTaskBundleException e) {
            logger.error("could not delete android profile with id " + id + " - is part of task bundle", e);
            throw new WebApplicationException(409);
        } catch (ManagedObjectHasAssignedObjectsException e) {
            logger.error("could not delete android profile with id " + id + " - is assigned to a device", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Reads the single "content" part as SMCProfile XML and returns its identifier, the encrypted
     * file and the profile type derived from its container flag.
     */
    public AndroidSmcConfig createAndroidSmcConfigFromMultipartDataInput(MultipartFormDataInput input,
                                                                         LoginData loginData,
                                                                         String fileName) {
        // Having no "content" part, or having more than one, is rejected with 400.
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> contentInputParts = uploadForm.get(MULTIPART_FORM_DATA_CONTENT);
        if (contentInputParts == null) {
            logger.error("could not find content parameter in multipartform data request");
            throw new WebApplicationException(400);
        }

        if (contentInputParts.size() != 1) {
            logger.error("found " + contentInputParts.size() + " content parameter, but should be exactly one");
            throw new WebApplicationException(400);
        }

        InputStream in = null;
        // The encryption key is derived from the caller's customer id and is zeroed in the finally
        // block once it is no longer needed.
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
        try {
            in = contentInputParts.get(0).getBody(InputStream.class, null);

            // The body is buffered in full because it is read twice: once to parse the XML and
            // once to encrypt and store the unchanged bytes.
            byte[] content = org.apache.commons.io.IOUtils.toByteArray(in);

            Serializer serializer = new Persister();
            SMCProfile smcProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(content));
            // A container profile maps to CONTAINER_CONFIGURATION; any other profile maps to
            // DEVICE_CONFIGURATION.
            AndroidProfileType profileType = smcProfile.getIsContainerProfile() ? AndroidProfileType
                    .CONTAINER_CONFIGURATION : AndroidProfileType.DEVICE_CONFIGURATION;

            return new AndroidSmcConfig(smcProfile.getIdentifier(), MdmFileUtilities
                    .getMdmFileFromInputStream(
                    new ByteArrayInputStream(content),
                    fileName, MIMETYPE_SMCPROFILE,
                    encryptionKey, mdmSystemConfiguration.getAesInitVector()),
                    profileType
            );
        } catch (IOException e) {
            logger.error("could not read android profile from multpart form data request", e);
            throw new WebApplicationException(400);
        } catch (EncryptionException | NoSuchAlgorithmException e) {
            logger.error("could not encrypt android profile file", e);
            throw new WebApplicationException(500);
        } catch (Exception e) {
            logger.error("could not read android profile from data", e);
            throw new WebApplicationException(400);
        } finally {
            Arrays.fill(encryptionKey, (byte) 0);
            IOUtils.closeQuietly(in);
        }
    }
}
