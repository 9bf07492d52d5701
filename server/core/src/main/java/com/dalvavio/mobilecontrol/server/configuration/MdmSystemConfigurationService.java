package com.dalvavio.mobilecontrol.server.configuration;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Service for modifying system configuration values through the
 * {@link MdmSystemConfiguration} bean.
 */
@Dependent
@Interceptors({ DebugMethodCallInterceptor.class })
public class MdmSystemConfigurationService implements Serializable {

    private static final long serialVersionUID = 3308303318288977600L;

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmSystemConfiguration config;

    /**
     * Convenient method to check if called from an MTA account and saves a
     * configuration value for a given parameter.
     * @param paramKey config parameter name
     * @param value value to set in config cache and persist in database
     * @throws PersistenceOperationException on persistence errors
     * @throws ConcurrentModificationException on concurrent actions
     * @throws NonUniqueException on reading non-unique database records
     */
    private void modifyMdmSystemConfiguration(final String paramKey, final String value) throws PersistenceOperationException,
            ConcurrentModificationException, NonUniqueException {
        if (!sessionInformation.isMtaWorkingInMtaAccount()) {
            throw new SecurityException("only mta is allowed to modify system configuration");
        }
        config.setConfiguration(paramKey, value, sessionInformation.getUserName());
    }

    /**
     * Convenient method to check if called from an MTA account and saves a
     * configuration value for a given parameter.
     * @param paramKey config parameter name
     * @param value value to set in config cache and persist in database
     * @throws PersistenceOperationException on persistence errors
     * @throws ConcurrentModificationException on concurrent actions
     * @throws NonUniqueException on reading non-unique database records
     */
    private void modifyMdmSystemConfiguration(final String paramKey, final List<String> value) throws PersistenceOperationException,
            ConcurrentModificationException, NonUniqueException {
        if (!sessionInformation.isMtaWorkingInMtaAccount()) {
            throw new SecurityException("only mta is allowed to modify system configuration");
        }
        config.setConfiguration(paramKey, value, sessionInformation.getUserName());
    }

    /**
     * Set core SSL truststore.
     * @param encoded string in byte representation
     */
    public void setSslTruststore(final String encoded) {
        try {
            modifyMdmSystemConfiguration("config.core.SSLTrustStore", encoded);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.core.SSLTrustStore\"", poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.core.SSLTrustStore\""
                    + " because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.core.SSLTrustStore\""
                    + " because of concurrent actions or a corrupt database", nue);
        }
    }

    /**
     * Set truststore for EAS connector.
     * @param encoded string in byte representation
     */
    public void setEasSslTruststore(final String encoded) {
        try {
            modifyMdmSystemConfiguration("config.eas.sslTruststore", encoded);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.eas.sslTruststore\"", poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error(
                    "could not set config value for parameter \"config.eas.sslTruststore\" because of concurrent actions",
                    cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.eas.sslTruststore\""
                    + " because of concurrent actions or a corrupt database", nue);
        }
    }
    
    public void setSspDefaultCustomer(final String customerName) {
        try {
            modifyMdmSystemConfiguration("config.ssp.defaultCustomer", customerName);
        } catch (PersistenceOperationException e) {
            logger.error("could not set config value for parameter \"config.ssp.defaultCustomer\"", e);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.ssp.defaultCustomer\""
                    + " because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.ssp.defaultCustomer\""
                    + " because of concurrent actions or a corrupt database", nue);
        }
    }
    
    public void setSspPreselectedCustomer(final String customerName) {
        try {
            modifyMdmSystemConfiguration("config.ssp.preselectedCustomer", customerName);
        } catch (PersistenceOperationException e) {
            logger.error("could not set config value for parameter \"config.ssp.preselectedCustomer\"", e);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.ssp.preselectedCustomer\""
                    + " because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.ssp.preselectedCustomer\""
                    + " because of concurrent actions or a corrupt database", nue);
        }
    }

    public void setNacMtaConfigured(final String nacMtaConfigured) {
        try {
            modifyMdmSystemConfiguration("config.nac.mtaConfigured", nacMtaConfigured);
        } catch (PersistenceOperationException e) {
            logger.error("could not set config value for parameter \"config.nac.mtaConfigured\"", e);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.nac.mtaConfigured\" because of concurrent actions",
                    cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.nac.mtaConfigured\""
                    + " because of concurrent actions or a corrupt database", nue);
        }        
    }

    /**
     * Sets http proxy state in an administrative session. If persistence
     * operation fails, throws an exception.
     * 
     * @param httpProxyActive active state to set http proxy to
     * @throws PersistenceOperationException if database operations fail
     */
    public void setHttpProxyActive(final boolean httpProxyActive) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.core.HttpProxyActive", BooleanParser.parseStringNumber(httpProxyActive));
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyActive\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyActive\"",
                    poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error(
                    "could not set config value for parameter \"config.core.HttpProxyActive\" because of concurrent actions",
                    cme);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyActive\""
                    + " because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyActive\""
                    + " because of concurrent actions or a corrupt database", nue);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyActive\""
                    + " because of concurrent actions", nue);
        }
    }

    /**
     * Sets http proxy host in an administrative session. If persistence
     * operation fails, throws an exception.
     * 
     * @param httpProxyHost host value to set http proxy to
     * @throws PersistenceOperationException if database operations fail
     */
    public void setHttpProxyHost(final String httpProxyHost) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.core.HttpProxyHost", httpProxyHost);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyHost\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyHost\"",
                    poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error(
                    "could not set config value for parameter \"config.core.HttpProxyHost\" because of concurrent actions",
                    cme);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyHost\""
                    + " because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyHost\""
                    + " because of concurrent actions or a corrupt database", nue);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyHost\""
                    + " because of concurrent actions", nue);
        }
    }

    /**
     * Sets http proxy port in an administrative session. If persistence
     * operation fails, throws an exception.
     * 
     * @param httpProxyPort port value to set http proxy to
     * @throws PersistenceOperationException if database operations fail
     */
    public void setHttpProxyPort(final Integer httpProxyPort) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.core.HttpProxyPort", httpProxyPort.toString());
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyPort\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyPort\"",
                    poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error(
                    "could not set config value for parameter \"config.core.HttpProxyPort\" because of concurrent actions",
                    cme);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyPort\""
                    + " because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyPort\" because of concurrent actions or a corrupt database",
                    nue);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyPort\""
                    + " because of concurrent actions", nue);
        }
    }

    /**
     * Sets http proxy user in an administrative session. If persistence
     * operation fails, throws an exception.
     * 
     * @param httpProxyUser user value to set http proxy to
     * @throws PersistenceOperationException if database operations fail
     */
    public void setHttpProxyUser(final String httpProxyUser) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.core.HttpProxyUser", httpProxyUser);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyUser\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyUser\"",
                    poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error(
                    "could not set config value for parameter \"config.core.HttpProxyUser\" because of concurrent actions",
                    cme);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyUser\""
                    + " because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyUser\""
                    + " because of concurrent actions or a corrupt database", nue);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.HttpProxyUser\""
                    + " because of concurrent actions", nue);
        }
    }

    /**
     * Sets http proxy password in an administrative session. If persistence
     * operation fails, throws an exception.
     * 
     * @param httpProxyPassword password value to set http proxy to
     * @throws PersistenceOperationException if database operations fail
     */
    public void setHttpProxyPassword(final String httpProxyPassword) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.core.HttpProxyPassword", httpProxyPassword);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyPassword\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.core.HttpProxyPassword\"", poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyPassword\""
                    + " because of concurrent actions", cme);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.core.HttpProxyPassword\" because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.core.HttpProxyPassword\""
                    + " because of concurrent actions or a corrupt database", nue);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.core.HttpProxyPassword\" because of concurrent actions", nue);
        }
    }

    /**
     * Sets whitelist of IP addresses allowed to connect to admin ui.
     * @param list list of IP addresses
     * @throws PersistenceOperationException if database operations fail
     */
    public void setGuiAccessIpWhitelist(final String list) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.gui.AccessIPWhitelist", list);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.gui.AccessIPWhitelist\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.gui.AccessIPWhitelist\"", poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.gui.AccessIPWhitelist\""
                    + " because of concurrent actions", cme);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.gui.AccessIPWhitelist\" because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.gui.AccessIPWhitelist\""
                    + " because of concurrent actions or a corrupt database", nue);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.gui.AccessIPWhitelist\" because of concurrent actions", nue);
        }
    }

    /**
     * Sets whitelist of IP addresses allowed to connect to ssp.
     * @param list list of IP addresses
     * @throws PersistenceOperationException if database operations fail
     */
    public void setSspAccessIpWhitelist(final String list) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.ssp.AccessIPWhitelist", list);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \""
                    + "config.ssp.AccessIPWhitelist\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.ssp.AccessIPWhitelist\"", poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.ssp.AccessIPWhitelist\""
                    + " because of concurrent actions", cme);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.ssp.AccessIPWhitelist\" because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.ssp.AccessIPWhitelist\""
                    + " because of concurrent actions or a corrupt database", nue);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.ssp.AccessIPWhitelist\" because of concurrent actions", nue);
        }
    }

    /**
     * Sets template for device property tabs in admin UI.
     * 
     * @param json json string
     * @throws PersistenceOperationException if database operations fail
     */
    public void setGuiDevicePropertyTemplate(final String json) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.gui.DevicePropertyTemplate", json);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.gui.DevicePropertyTemplate\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.gui.DevicePropertyTemplate\"", poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.gui.DevicePropertyTemplate\""
                    + " because of concurrent actions", cme);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.gui.DevicePropertyTemplate\" because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.gui.DevicePropertyTemplate\""
                    + " because of concurrent actions or a corrupt database", nue);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.gui.DevicePropertyTemplate\" because of concurrent actions", nue);
        }
    }

    /**
     * Modifies config parameter for EAS exchange URL.
     * 
     * @param url URL as String
     * @throws PersistenceOperationException if database operations fail
     */
    public void setEasExchangeUrl(final String url) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.eas.exchangeUrl", url);
        } catch (final PersistenceOperationException poe) {
            logger.error("could not set config value for parameter \"config.eas.exchangeUrl\"", poe);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.eas.exchangeUrl\"", poe);
        } catch (final ConcurrentModificationException cme) {
            logger.error("could not set config value for parameter \"config.eas.exchangeUrl\""
                    + " because of concurrent actions", cme);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.eas.exchangeUrl\" because of concurrent actions", cme);
        } catch (final NonUniqueException nue) {
            logger.error("could not set config value for parameter \"config.eas.exchangeUrl\""
                    + " because of concurrent actions or a corrupt database", nue);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.eas.exchangeUrl\" because of concurrent actions", nue);
        }
    }

    /**
     * Modifies config parameter for admin ui session timeout
     * 
     * @param timeout timeout value
     * @throws PersistenceOperationException if database operations fail
     */
    public void setAdminUiSessionTimeout(final Long timeout) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.gui.SessionTimeout", String.valueOf(timeout));
        } catch (final PersistenceOperationException | ConcurrentModificationException | NonUniqueException e) {
            logger.error("could not set config value for parameter \"config.gui.SessionTimeout\"", e);
            throw new PersistenceOperationException("could not set config value for parameter \""
                    + "config.gui.SessionTimeout\"", e);
        }
    }

    /**
     * Modifies config parameter for ssp session timeout
     * 
     * @param timeout timeout value
     * @throws PersistenceOperationException if database operations fail
     */
    public void setSspSessionTimeout(final Long timeout) throws PersistenceOperationException {
        try {
            modifyMdmSystemConfiguration("config.ssp.SessionTimeout", String.valueOf(timeout));
        } catch (final PersistenceOperationException | ConcurrentModificationException | NonUniqueException e) {
            logger.error("could not set config value for parameter \"config.ssp.SessionTimeout\"", e);
            throw new PersistenceOperationException("could not set config value for parameter \"config.ssp.SessionTimeout\"",
                    e);
        }
    }

    /**
     * Modify config parameter and pins for ssl certificate pinning.
     * 
     * @param certs certificate information (containing b64 encoded
     *            certificates as well as the sha-256 hash.
     * @throws PersistenceOperationException if database operations fail
     */
    public void setCoreServerSslcertificatesAndHashes(final Collection<CertInfo> certs) throws PersistenceOperationException {
        // replace with new certs
        final List<String> base64Certs = new ArrayList<>();
        for (final CertInfo ci : certs) {
            base64Certs.add(ci.getB64Data());
        }
        try {
            modifyMdmSystemConfiguration("config.core.ServerSSLCertificates", base64Certs);
        } catch (final PersistenceOperationException | ConcurrentModificationException | NonUniqueException e) {
            logger.error("could not set config value for parameter \"config.core.ServerSSLCertificates\"", e);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.ServerSSLCertificates\"",
                    e);
        }

        // recalculate ssl certificate hashes
        try {
            modifyMdmSystemConfiguration("config.core.ServerSSLCertificateHashes", calculateCertificateHash(certs));
        } catch (final PersistenceOperationException | ConcurrentModificationException | NonUniqueException | IOException e) {
            logger.error("could not set config value for parameter \"config.core.ServerSSLCertificateHashes\"", e);
            throw new PersistenceOperationException("could not set config value for parameter \"config.core.ServerSSLCertificateHashes\"",
                    e);
        }
    }

    /**
     * Calculates the combined ssl certificate hash.
     * 
     * @param certs collection of certificates
     * @return base64url encoded concatenation of the sha-256 hashes, or an
     *         empty string if there are no certificates
     * @throws IOException if writing a hash fails
     */
    protected String calculateCertificateHash(final Collection<CertInfo> certs) throws IOException {
        logger.debug("calculateCertificateHash()");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (certs == null || certs.isEmpty()) {
            return "";
        }
        try {
            for (final CertInfo cert : certs) {
                out.write(cert.getSha256Hash());
            }
        } finally {
            IOUtils.closeQuietly(out);
        }
        return Base64.encodeBase64URLSafeString(out.toByteArray());
    }

}
