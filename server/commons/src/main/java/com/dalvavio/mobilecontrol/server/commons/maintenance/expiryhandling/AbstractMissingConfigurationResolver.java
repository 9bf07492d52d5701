/*
 * Lets subclasses fill in a messaging keystore when the system configuration has none.
 * createMessagingCertificateIfNecessary reads the stored keystore from the injected
 * MdmSystemConfiguration and acts only if that value is empty. In that case it generates a PKCS12
 * keystore holding one key pair, protects it with a random password, and writes the password and
 * the Base64 keystore back as system configuration.
 */
package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Abstract class for all classes requiring to provide missing configuration data
 */
public abstract class AbstractMissingConfigurationResolver {

    private static final Logger LOGGER = Logger.getLogger(AbstractMissingConfigurationResolver.class);

    @Inject
    protected MdmSystemConfiguration config;

    /**
     * Checks if credentials and configuration properties for messaging are defined.
     * If no data was found it is created using default values.
     */
    protected void createMessagingCertificateIfNecessary() {

        String value = config.getCoreMessagingKeyStore();
        // Any non-empty stored value, valid or not, leaves the configuration untouched.
        if (StringUtils.isEmpty(value)) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                // The same 32-character random string serves as the keystore password and the key
                // entry password, and is later saved as the configured password.
                final String randomString = SecureRandomStringUtils.randomAlphanumeric(32);

                KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
                // Loading with a null stream initializes an empty keystore, which is required
                // before entries can be added.
                caKeyStore.load(null, randomString.toCharArray());

                // The subject and issuer names are identical, and the validity in days is taken
                // from the CA certificate validity setting.
                CertTools.createNewKeyPair(caKeyStore,
                        "smc_messaging",
                        "CN=SMC, OU=SMC-MESSAGING",
                        "CN=SMC, OU=SMC-MESSAGING",
                        config.getCorePkiCACertValidityDays(),
                        randomString.toCharArray(),
                        4096);

                caKeyStore.store(baos, randomString.toCharArray());

                // Base64 output is ASCII, so decoding it as UTF-8 yields exactly the encoded text.
                String keystore64 = new String(Base64.encodeBase64(baos.toByteArray()), StandardCharsets.UTF_8);

                config.setConfiguration("config.messaging.keystorePassword", randomString, "system");
                config.setConfiguration("config.messaging.keystore", keystore64, "system");

            } catch (Exception e) {
                // Any failure in building, storing or saving is handed to handleKnownException and
                // is not rethrown to the caller.
                ExceptionConstants.handleKnownException(LOGGER, e, "Failed building keystore for messaging");
            }

            // Logged after the try block, so this line is written whether or not generation
            // succeeded.
            LOGGER.info("Auto generated certificate for message signing.");
        }
    }

}
