/*
 * Reads the Apple trust store from the system configuration, deletes each X.509 entry whose
 * validity ended before the current time, and saves the store again only if something was deleted.
 * updateAppleTruststore is the entry point: it runs the cleanup in a new transaction and rethrows
 * a KeyStoreException as an unchecked IllegalStateException.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.KeyStoreUtils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Keeps the Apple trust store (the anchors for data signed by Apple devices) current: certificates
 * that have expired are dropped and the store is saved again under its password.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class AppleTruststoreUpdater {

    private static final Logger LOGGER = Logger.getLogger(AppleTruststoreUpdater.class);

    /**
     * Configuration key that the updated store is written back to.
     */
    private static final String CORE_APPLE_TRUSTSTORE = "config.core.AppleTrustStore";

    @Inject
    private MdmSystemConfiguration config;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateAppleTruststore() {
        try {
            removeExpiredCertificates();
        } catch (KeyStoreException e) {
            // Being unchecked, this exception makes the container roll back the new transaction.
            throw new IllegalStateException("could not update the apple trust store", e);
        }
    }

    private void removeExpiredCertificates() throws KeyStoreException {
        KeyStore trustStore = config.getCoreAppleTrustStore();
        // A null store means nothing is configured, so there is nothing to clean.
        if (trustStore == null) {
            LOGGER.info("no apple trust store configured");
            return;
        }
        Date now = new Date();
        int removed = 0;
        // The aliases are copied into a list first, so deleting entries inside the loop does not
        // disturb the iteration.
        for (String alias : Collections.list(trustStore.aliases())) {
            Certificate cert = trustStore.getCertificate(alias);
            // The test is strict: an entry whose notAfter equals now is kept. Entries that are not
            // X.509 certificates, or that have no certificate, are never removed.
            if (cert instanceof X509Certificate && ((X509Certificate) cert).getNotAfter().before(now)) {
                LOGGER.info("removing expired certificate " + ((X509Certificate) cert).getSubjectX500Principal() + " from the apple trust store");
                trustStore.deleteEntry(alias);
                removed++;
            }
        }
        // If no entry was removed, the store is not saved again.
        if (removed > 0) {
            config.setConfiguration(CORE_APPLE_TRUSTSTORE, KeyStoreUtils.keystoreToB64(trustStore, config.getCoreAppleTrustStorePassword()), "system");
        }
    }
}
