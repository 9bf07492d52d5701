/*
 * Two flows meet here, and both need a running transaction, because MANDATORY makes the container
 * refuse calls that arrive without one. In the first, the transition overload of personalizeData
 * resolves the managed object revision and hands it to the revision overload. That overload
 * derives the customer specific key once, passes it to the private helpers for LDAP settings, user
 * certificates and the SME managed document credentials, and runs the placeholder kinds in a fixed
 * order on the same StringBuilder. In the second, the three public getProfileData overloads differ
 * only in the revision type. Each hands the revision's customer and MdmFile to one private reader,
 * which decrypts the file with a freshly derived key.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend;

import com.dalvavio.mobilecontrol.server.clientapi.FillPlaceholdersException;
import com.dalvavio.mobilecontrol.server.clientapi.MissingPlaceholderException;
import com.dalvavio.mobilecontrol.server.clientapi.ProfilePersonalizer;
import com.dalvavio.mobilecontrol.server.clientapi.ScepCaChallengeTools;
import com.dalvavio.mobilecontrol.server.clientapi.ScepChallengeNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.commons.usercertificate.UserCertificate;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.jboss.logging.Logger;

/**
 * Reads profile files and fills the placeholders in profile data for one device, working on the
 * commons entities. The text replacements come from {@link ProfilePersonalizer}; its exceptions are
 * turned into {@link PlaceholderFormatException} (malformed placeholder or value not obtainable) and
 * {@link MissingPlaceholderValueException} (no value for a placeholder).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
public class ProfileTools implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(ProfileTools.class);

    /**
     * Fired only when the LDAP lookup fails; the event carries the same error id that goes into
     * the thrown exception's message.
     */
    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * Loads internal and external users and the second Customer entity type, and runs the user
     * certificate query.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Source of the customer key, the AES init vector, the TLS key and trust stores used for LDAP,
     * and the customerized server URL.
     */
    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private ScepCaChallengeTools scepCaChallengeTools;

    /**
     * The revision is only needed for the user certificate placeholder; without that placeholder
     * the transition may be null.
     */
    public void personalizeData(StringBuilder data, Device device, Transition transition)
            throws PlaceholderFormatException, MissingPlaceholderValueException, LdapLookupException {
        // Stays null when there is no user certificate placeholder; only replaceUserCertificate
        // reads it, so null is harmless then.
        ManagedObjectRevision revision = null;
        // Checked here as well so that a transition without a revision fails early; the message
        // then shows the transition, which may print as null.
        if (ProfilePersonalizer.containsUserCertificatePlaceholder(data)) {
            if (transition == null || transition.getManagedObjectRevision() == null) {
                throw new MissingPlaceholderValueException("could not replace user certificate placeholder, because transition "
                        + transition + " is not linked to a managed object").setDevice(device);
            }
            revision = transition.getManagedObjectRevision();
        }
        personalizeData(data, device, revision);
    }

    /**
     * Replaces every kind of placeholder in data, in place. The customer specific key is zeroed on
     * every exit.
     */
    public void personalizeData(StringBuilder data, Device device, ManagedObjectRevision managedObjectRevision)
            throws PlaceholderFormatException, MissingPlaceholderValueException, LdapLookupException {
        // The customer, reached through the device group, decides the user management mode, the
        // key and the values of CUSTPROP placeholders.
        Customer customer = device.getDeviceGroup().getCustomer();
        String userManagementMode = CustomerUtils.getUserManagementMode(customer);
        // Created before the try so that the finally block zeroes it whichever way the method
        // ends.
        byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            // The steps run in sequence on the same buffer, so text inserted by an earlier step is
            // searched by later ones; a device property value containing "%_CUSTPROP(x)_%" would
            // be filled by the CUSTPROP step.
            if (ProfilePersonalizer.containsUserPropsPlaceholder(data)) {
                String[] nameAndEmail = lookupUser(device, customer, userManagementMode, key);
                ProfilePersonalizer.replaceUserPropsPlaceholder(data, nameAndEmail[0], nameAndEmail[1]);
            }
            // The method references make the shared scanner look names up on the device here and
            // on the customer in the next step.
            replacePropsPlaceholder(data, "%_DEVPROP(", device::getPropertyValue, device);
            replacePropsPlaceholder(data, "%_CUSTPROP(", customer::getPropertyValue, device);
            if (ProfilePersonalizer.containsUserCertificatePlaceholder(data)) {
                replaceUserCertificate(data, device, customer, userManagementMode, managedObjectRevision, key);
            }
            // Runs after the replacements above, so inserted text matching the legacy pattern also
            // ends the call; the exception passes through the catch blocks unchanged.
            if (ProfilePersonalizer.containsLegacyCaChallengePlaceholder(data)) {
                throw new PlaceholderFormatException("profile contains the now unsupported legacy SCEP CA challenge placeholder pattern \"%_CACHALLENGE(*)_%\"").setDevice(device);
            }
            // The challenge service takes the other Customer type, so that entity is loaded with
            // the same customer id.
            if (ProfilePersonalizer.containsCaChallengePlaceholder(data)) {
                // the challenge is fetched from the CA server on every call
                com.dalvavio.mobilecontrol.server.customer.Customer legacyCustomer =
                        em.find(com.dalvavio.mobilecontrol.server.customer.Customer.class, customer.getCustomerId());
                ProfilePersonalizer.replaceCaChallengePlaceholder(data, scepCaChallengeTools.retrieveCaChallenge(legacyCustomer));
            }
            if (ProfilePersonalizer.containsScepProxyUrlPlaceholder(data)) {
                // derived from the device, so the same device always gets the same proxy URL
                UUID uuid = new UUID(device.getDeviceId(), device.getInsertDate().getTime() / 1000);
                ProfilePersonalizer.replaceScepProxyUrlPlaceholder(data, "https://"
                        + config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn")) + "/scep/" + uuid + "/");
            }
            if (ProfilePersonalizer.containsSMEManagedDocPlaceholders(data)) {
                replaceSmeManagedDocPlaceholders(data, device, customer, key);
            }
            if (ProfilePersonalizer.containsSSEActiveSyncIdPlaceholder(data)) {
                ProfilePersonalizer.replaceSSEActiveSyncIdPlaceholder(data, device.getPropertyValue("ActiveSync ID SSE"));
            }
        } catch (MissingPlaceholderException e) {
            throw new MissingPlaceholderValueException(e.getMessage(), e).setDevice(device);
        } catch (FillPlaceholdersException | ScepChallengeNotFoundException e) {
            throw new PlaceholderFormatException(e.getMessage(), e).setDevice(device);
        } finally {
            // Runs on success and on every exception, including LDAP failures from lookupUser.
            Arrays.fill(key, (byte) 0);
        }
    }

    /** User name and email of the device's user, from LDAP (external) or the internal user. */
    private String[] lookupUser(Device device, Customer customer, String userManagementMode, byte[] key)
            throws MissingPlaceholderValueException, LdapLookupException {
        // Checked before the mode, so a device without a user fails even when no user management
        // is configured.
        if (device.getUser() == null) {
            throw new MissingPlaceholderValueException("data contains user placeholder, but " + device + " is not linked to an user").setDevice(device);
        }
        // For internal users the login name serves as the user name.
        if ("internal".equals(userManagementMode)) {
            InternalUser internalUser = em.find(InternalUser.class, device.getUser().getUserId());
            return new String[] { internalUser.getLoginName(), internalUser.getEmail() };
        }
        // Any mode other than internal or external, null included, ends here.
        if (!"external".equals(userManagementMode)) {
            throw new MissingPlaceholderValueException("data contains user placeholder, but " + customer + " has no user management configured").setDevice(device);
        }
        ExternalUser externalUser = em.find(ExternalUser.class, device.getUser().getUserId());
        // The customer key is needed to read the stored LDAP settings.
        LdapServerConfig ldapConfig = CustomerUtils.getLdapServerConfig(customer, key);
        // A new connection is made for each call and closed in the finally block below.
        LdapLookupService ldapLookup = new LdapLookupService();
        LdapLookupResult ldapResult;
        try {
            ldapLookup.connect(ldapConfig, config.getCoreSSLKeyStoreKeyStore(), config.getCoreSSLKeyStorePassword(), config.getCoreSSLTrustStoreKeyStore());
            ldapResult = ldapLookup.getDetailedByGuid(externalUser.getGuid(), ldapConfig.getAlternativeGUID());
        } catch (Exception e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not look up ldap user with guid \"" + externalUser.getGuid() + "\"";
            errorEvents.fire(new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.LDAP, errid));
            throw new LdapLookupException("[id=" + errid + "] " + msg, e);
        } finally {
            // A failing close is only logged, so it cannot replace the lookup result or the
            // exception already thrown.
            try {
                ldapLookup.close();
            } catch (LdapLookupException e) {
                LOGGER.error("could not close ldap connection", e);
            }
        }
        // No match for the GUID is treated as a missing value, not as an LDAP error.
        if (ldapResult == null) {
            throw new MissingPlaceholderValueException("could not find an user with guid " + externalUser.getGuid()).setDevice(device);
        }
        return new String[] { ldapResult.getUsername(), ldapResult.getEmail() };
    }

    /**
     * Replaces "start + name + )_%" placeholders with lookup(name); all placeholders are collected
     * before any value is inserted.
     */
    private static void replacePropsPlaceholder(StringBuilder data, String start, Function<String, String> lookup, Device device)
            throws PlaceholderFormatException, MissingPlaceholderValueException {
        final String end = ")_%";
        Map<String, String> placeholderToValue = new LinkedHashMap<>();
        // The scanner collects every complete placeholder first; it replaces only after the whole
        // scan, so lookups see the text before any change.
        int startPos = data.indexOf(start);
        while (startPos != -1) {
            // A start with no end after it stops the scan; that text is left as it is, and
            // placeholders collected before it are still replaced.
            int endPos = data.indexOf(end, startPos);
            if (endPos == -1) {
                break;
            }
            // Another start before the end means the first placeholder was never closed, as in
            // "%_DEVPROP(a%_DEVPROP(b)_%".
            int nextStartPos = data.indexOf(start, startPos + 1);
            if (nextStartPos != -1 && nextStartPos < endPos) {
                throw new PlaceholderFormatException("input is malformed, an end tag (\")_%\") is missing").setDevice(device);
            }
            String name = data.substring(startPos + start.length(), endPos);
            if (name.isEmpty()) {
                throw new PlaceholderFormatException("input is malformed, no property name is given inside placeholder").setDevice(device);
            }
            // A repeated placeholder is looked up again, but the map keeps a single entry for it.
            String value = lookup.apply(name);
            // The ampersand is escaped first so the entities from the later replacements are not
            // escaped again; "a<b&c" becomes "a&lt;b&amp;c".
            placeholderToValue.put(start + name + end, value == null ? null
                    : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            // The search resumes at the end tag of the placeholder just read.
            startPos = data.indexOf(start, endPos);
        }
        for (Map.Entry<String, String> entry : placeholderToValue.entrySet()) {
            // Entries are handled in the order found, so when a later entry has no value, the
            // buffer already holds the replacements of the earlier ones.
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                throw new MissingPlaceholderValueException("could not replace placeholder \"" + entry.getKey() + "\", because no value is given")
                        .setPlaceholder(entry.getKey()).setDevice(device);
            }
            // The next search starts after the inserted value, so a value that contains its own
            // placeholder is not replaced again; a key found at 10 with value "abc" resumes the
            // search at 13.
            for (int pos = data.indexOf(entry.getKey()); pos != -1; pos = data.indexOf(entry.getKey(), pos + entry.getValue().length())) {
                data.replace(pos, pos + entry.getKey().length(), entry.getValue());
            }
        }
    }

    /**
     * The user certificate is looked up by the external user's (encoded) name and the revision's
     * SystemId.
     */
    private void replaceUserCertificate(StringBuilder data, Device device, Customer customer, String userManagementMode,
            ManagedObjectRevision revision, byte[] key) throws MissingPlaceholderException, PlaceholderFormatException, MissingPlaceholderValueException {
        // Certificates are only found for external users, so any other mode fails before the
        // revision is checked.
        if (!"external".equals(userManagementMode)) {
            throw new MissingPlaceholderValueException("could not replace user certificate placeholder, because " + customer + " has no external user management configured").setDevice(device);
        }
        if (revision == null) {
            throw new MissingPlaceholderValueException("could not replace user certificate placeholder, because transition is not linked to a managed object").setDevice(device);
        }
        // The SystemId of the revision, together with the user name and customer, selects the
        // certificate.
        String systemId = revision.getPropertyValue("SystemId");
        if (systemId == null || systemId.isEmpty()) {
            throw new MissingPlaceholderValueException("could not replace user certificate placeholder, because " + revision + " has no system id").setDevice(device);
        }
        if (device.getUser() == null) {
            throw new MissingPlaceholderValueException("data contains user certificate placeholder, but " + device + " is not linked to an user").setDevice(device);
        }
        ExternalUser externalUser = em.find(ExternalUser.class, device.getUser().getUserId());
        try {
            // The user name is URL-decoded, lower cased and Base64 encoded to match the stored
            // form; "a%2Bb" becomes "a+b" and then "YSti".
            String userName = Base64.encodeBase64String(URLDecoder.decode(externalUser.getUserName(), "UTF-8").toLowerCase().getBytes(StandardCharsets.UTF_8));
            List<UserCertificate> certificates = em.createNamedQuery(UserCertificate.NQ_SELECT_BY_USERNAME_AND_SYSTEMID, UserCertificate.class)
                    .setParameter("param1", userName).setParameter("param2", systemId).setParameter("param3", customer.getCustomerId())
                    .getResultList();
            // Zero or several matches both count as a missing value.
            if (certificates.size() != 1) {
                throw new MissingPlaceholderValueException("could not find a unique user certificate for " + externalUser + " and system id " + systemId).setDevice(device);
            }
            UserCertificate userCertificate = certificates.get(0);
            // The password is optional; when present it is stored encoded and encrypted with the
            // customer key and init vector, like the certificate data.
            String pwd = userCertificate.getPassword() == null ? null
                    : new String(AES.decodeAndDecrypt(userCertificate.getPassword(), key, config.getAesInitVector()), StandardCharsets.UTF_8);
            ProfilePersonalizer.replaceUserCertificatePlaceholder(data, AES.decrypt(userCertificate.getCertificateData(), key, config.getAesInitVector()), pwd);
        } catch (MissingPlaceholderException | MissingPlaceholderValueException e) {
            // This class's own exception types pass through unchanged; decoding, decryption and
            // query failures become format errors below.
            throw e;
        } catch (Exception e) {
            throw new PlaceholderFormatException("could not decrypt user certificate", e).setDevice(device);
        }
    }

    /**
     * Credentials are created once and stored on the device (password AES encrypted), so later
     * calls reuse them.
     */
    private void replaceSmeManagedDocPlaceholders(StringBuilder data, Device device, Customer customer, byte[] key)
            throws MissingPlaceholderException, FillPlaceholdersException, PlaceholderFormatException {
        try {
            String userName = device.getPropertyValue("SME MCM user name");
            String password = device.getPropertyValue("SME MCM password");
            if (userName == null || userName.isEmpty()) {
                // Created only when the device has no stored name, so a device keeps its name
                // across calls.
                userName = RandomStringUtils.randomAlphanumeric(16);
                device.setProperty("SME MCM user name", userName, DevicePropertyType.server);
            }
            if (password != null && !password.isEmpty()) {
                // A stored password is decoded and decrypted with the same key and init vector it
                // was encrypted with.
                password = new String(AES.decodeAndDecrypt(password, key, config.getAesInitVector()), StandardCharsets.UTF_8);
            } else {
                // A new password is 32 letters and digits drawn from SecureRandom; only its
                // encrypted form is stored, while the plain text goes into the profile.
                password = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
                device.setProperty("SME MCM password", AES.encryptAndEncode(password.getBytes(StandardCharsets.UTF_8), key, config.getAesInitVector()), DevicePropertyType.server);
            }
            // The WebDAV URL includes the device id, so each device gets its own path.
            String serverUrl = "https://" + config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"))
                    + "/client-api/webdav/" + device.getDeviceId() + "/";
            ProfilePersonalizer.replaceSMEManagedDocPlaceholders(data, serverUrl, userName, password);
        } catch (MissingPlaceholderException | FillPlaceholdersException e) {
            // Exceptions from ProfilePersonalizer keep their type; any other failure, such as a
            // failing decryption or setProperty, becomes a format error.
            throw e;
        } catch (Exception e) {
            throw new PlaceholderFormatException("could not create SME managed documents device properties", e).setDevice(device);
        }
    }

    /** Reads the whole decrypted file; the key is zeroed and the stream closed on every exit. */
    private byte[] getProfileData(Customer customer, MdmFile mdmFile) throws IOException {
        // Derived here because the public overloads get no key from their callers.
        byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
        // The stream is closed by try-with-resources before the finally block zeroes the key.
        try (InputStream in = new MdmFileInputStream(mdmFile, key, config.getAesInitVector())) {
            return IOUtils.toByteArray(in);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * The iOS, Android and macOS overloads read the revision's customer and MdmFile the same way.
     */
    public byte[] getProfileData(IosProfileRevision revision) throws IOException {
        return getProfileData(revision.getCustomer(), revision.getMdmFile());
    }

    public byte[] getProfileData(AndroidProfileRevision revision) throws IOException {
        return getProfileData(revision.getCustomer(), revision.getMdmFile());
    }

    public byte[] getProfileData(MacOsPolicyRevision revision) throws IOException {
        return getProfileData(revision.getCustomer(), revision.getMdmFile());
    }
}
