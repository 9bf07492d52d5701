/*
 * Creates the messaging key store on demand. When the configured core messaging key store is
 * empty, it builds a new PKCS12 store holding a fresh key pair and certificate, protected by a
 * random 32-character alphanumeric password. It then writes the Base64 text of the store and the
 * password back into the configuration. When a store is already configured, nothing is changed.
 */
package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Abstract class as base for all handlers used to resolve missing configurations.
 */
public abstract class AbstractMissingConfigurationResolver {
    private static final Logger LOGGER = Logger.getLogger(AbstractMissingConfigurationResolver.class);

    @Inject
    protected MdmSystemConfiguration config;

    protected void createMessagingCertificateIfNecessary() {

        String value = config.getCoreMessagingKeyStore();
        if (StringUtils.isEmpty(value)) {
            try {
                try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                    KeyStore keyStore;
                    String password;
                    password = SecureRandomStringUtils.randomAlphanumeric(32);
                    keyStore = KeyStore.getInstance("PKCS12");

                    // Loading with a null stream initializes an empty key store, which is required
                    // before any entry can be added.
                    keyStore.load(null, password.toCharArray());

                    // The same subject and issuer names are passed and the validity reuses the CA
                    // certificate validity days, all protected by the generated password.
                    CertTools.createNewKeyPair(keyStore, "smc_messaging", "CN=SMC, OU=SMC-MESSAGING", "CN=SMC, OU=SMC-MESSAGING", config.getCorePkiCACertValidityDays(), password.toCharArray(), 4096);
                    keyStore.store(baos, password.toCharArray());

                    // Base64 turns the binary PKCS12 bytes into text so they fit a configuration
                    // value.
                    String keystore64 = new String(Base64.encodeBase64(baos.toByteArray()));

                    // The password is stored alongside the key store, because the same password is
                    // needed to open it again.
                    config.setConfiguration("config.messaging.keystorePassword", password, "system");
                    config.setConfiguration("config.messaging.keystore", keystore64, "system");
                }
            } catch (Exception e) {
                // Any failure goes to the shared exception handler and is not rethrown, so the
                // caller continues.
                ExceptionConstants.handleKnownException(LOGGER, e, "Failed building keystore for messaging");
            }
            LOGGER.info("Auto generated certificate for message signing.");
        }
    }

}
