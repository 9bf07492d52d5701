package com.dalvavio.mobilecontrol.server.ssp.enrollment;

import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;
import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.util.ByteArrayDataSource;

import org.jboss.logging.Logger;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * Bean to generate enrollment URLs and QR codes.
 */
@Named("enrollmentUrlFactoryBean")
@SessionScoped
public class EnrollmentUrlFactoryBean implements Serializable {

    private static final long serialVersionUID = 6403076227632836442L;

    private static final Logger LOGGER = Logger.getLogger(EnrollmentUrlFactoryBean.class);

    @Inject
    private CustomerService customerService;
    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Fields are volatile because a session-scoped bean can be reached by concurrent requests of
     * the same session. Each write becomes visible to other threads, but a group of related fields
     * is not updated as one unit.
     */
    private volatile String enrollmentToken;
    private volatile String customerFqdn;
    private volatile String deviceEmail;
    private volatile String nativeIosClientUrl;
    private volatile String universalWindowsSmcAppUrl;
    private volatile boolean skipHashInQrCode;

    /**
     * type of enrollment
     */
    private volatile SupportedEnrollmentType supportedEnrollmentType;

    // constants
    private static final String CONTENT_TYPE = "image/png";

    /**
     * Initializes the bean.
     */
    @PostConstruct
    public void init() {
        LOGGER.debug("init()");
        // The server URL is resolved once per session from the current customer's
        // "core.ServerFqdn" property. A later change to that property is not seen until the
        // session ends or setCustomerFqdn is called.
        customerFqdn = mdmSystemConfiguration.getCustomerizedServerUrl(
                customerService.get(sessionInfo.getCurrentCustomerId(), Customer_.customerProperties)
                        .getPropertyValue("core.ServerFqdn"));
        nativeIosClientUrl = mdmSystemConfiguration.getIosClientNativeUrl();
        universalWindowsSmcAppUrl = mdmSystemConfiguration.getUniversalWindowsSmcAppUrl();
    }

    /**
     * Generates a QR code.
     * <p>
     * This method generates a QR code with the enrollment data of this bean.
     * 
     * @return The new QR code; null if the generation failed
     */
    public StreamedContent getQrCode() {
        LOGGER.debug("getQrCode()");
        try {
            // The QR code, the SMC link and the app link take the same six inputs in the same
            // order, so a change to one call should be made to all three. The certificate hashes
            // are read on every call, not cached in the bean.
            byte[] qrCodeData = EnrollmentUtils.generateQrCode(getCustomerFqdn(), enrollmentToken, deviceEmail,
                    mdmSystemConfiguration.getCoreServerSSLCertificateHashes(), skipHashInQrCode,
                    supportedEnrollmentType);
            // The file name includes the logged-in user name, so each user gets a distinctly named
            // PNG.
            DataSource dataSource = new ByteArrayDataSource(qrCodeData, CONTENT_TYPE);
            return new DefaultStreamedContent(dataSource.getInputStream(), CONTENT_TYPE,
                    "qrCode" + sessionInfo.getLoggedInUserName() + ".png");

        } catch (UnsupportedEncodingException e) {
            LOGGER.error(String.format("%s: %s", "could not generate QR code", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return null;
        } catch (IOException e) {
            LOGGER.error(String.format("%s: %s", "could not generate QR code", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            LOGGER.debug(e);
            return null;
        }
    }

    /**
     * Generates the configuration link.
     * <p>
     * This method generates the configuration URL with parameters for enrollment.
     * 
     * @return The configuration URL; null if the generation of the URL failed
     */
    public String createConfigurationLink(Transition transition) {
        LOGGER.debug("createConfigurationLink()");
        try {
            // This uses the customerFqdn field directly and does not pass the device email or
            // certificate hashes. A null transition throws a NullPointerException that is not
            // caught here.
            return EnrollmentUtils.generateConfigurationUrl(customerFqdn, enrollmentToken, transition.getTransitionId(),
                    supportedEnrollmentType);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(String.format("%s: %s", "could not generate configuration URL", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return null;
        }
    }

    /**
     * Generates a enrollment URL for the SMC.
     * 
     * @return The URL; null if the generation fails
     */
    public String getSmcLink() {
        LOGGER.debug("getSmcLink()");
        try {
            // A null result means URL encoding failed. The caller gets no exception.
            return EnrollmentUtils.getSmcLink(getCustomerFqdn(), enrollmentToken, deviceEmail,
                    mdmSystemConfiguration.getCoreServerSSLCertificateHashes(), skipHashInQrCode,
                    supportedEnrollmentType);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(String.format("%s: %s", "could not generate enrollment URL", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return null;
        }
    }

    /**
     * Generates a enrollment URL for Secure Mobility
     * 
     * @return The URL; null if the generation fails
     */
    public String getSmSecLink(Transition enrollmentTransition) {
        LOGGER.debug("getSmSecLink()");
        try {
            // This builds the same URL as createConfigurationLink for the same transition.
            return EnrollmentUtils.generateConfigurationUrl(customerFqdn, enrollmentToken,
                    enrollmentTransition.getTransitionId(), supportedEnrollmentType);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(String.format("%s: %s", "could not generate enrollment URL", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return null;
        }
    }

    /**
     * generate App Link
     * 
     * @return The URL; null if the generation fails
     */
    public String getAppLink() {
        LOGGER.debug("getAppLink()");
        try {
            return EnrollmentUtils.getAppLink(getCustomerFqdn(), enrollmentToken, deviceEmail,
                    mdmSystemConfiguration.getCoreServerSSLCertificateHashes(), skipHashInQrCode,
                    supportedEnrollmentType);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(String.format("%s: %s", "could not generate enrollment URL", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return null;
        }
    }

    /**
     * Clears enrollment data of the bean.
     */
    public void clear() {
        LOGGER.debug("clear()");
        // Only per-enrollment data is reset. The server URL, client URLs and enrollment type stay
        // for the rest of the session.
        this.skipHashInQrCode = false;
        this.enrollmentToken = null;
        this.deviceEmail = null;
    }

    /**
     * @param enrollmentToken
     *            the enrollmentToken to set
     */
    public void setEnrollmentToken(String enrollmentToken) {
        this.enrollmentToken = enrollmentToken;
    }

    /**
     * @return the enrollmentToken
     */
    public String getEnrollmentToken() {
        return enrollmentToken;
    }

    /**
     * @return the email address of the device's user
     */
    public String getDeviceEmail() {
        return deviceEmail;
    }

    /**
     * @param deviceEmail
     *            the email address of the device's user to set
     */
    public void setDeviceEmail(String deviceEmail) {
        this.deviceEmail = deviceEmail;
    }

    /**
     * @return the customerFqdn
     */
    public String getCustomerFqdn() {
        return customerFqdn;
    }

    /**
     * @param customerFqdn
     *            the customerFqdn to set
     */
    public void setCustomerFqdn(String customerFqdn) {
        this.customerFqdn = customerFqdn;
    }

    /**
     * @return the nativeIosClientUrl
     */
    public String getNativeIosClientUrl() {
        return nativeIosClientUrl;
    }

    /**
     * @param nativeIosClientUrl
     *            the nativeIosClientUrl to set
     */
    public void setNativeIosClientUrl(String nativeIosClientUrl) {
        this.nativeIosClientUrl = nativeIosClientUrl;
    }

    /**
     * @return the skipHashInQrCode
     */
    public boolean isSkipHashInQrCode() {
        return skipHashInQrCode;
    }

    /**
     * @param skipHashInQrCode
     *            the skipHashInQrCode to set
     */
    public void setSkipHashInQrCode(boolean skipHashInQrCode) {
        this.skipHashInQrCode = skipHashInQrCode;
    }

    public String getUniversalWindowsSmcAppUrl() {
        return universalWindowsSmcAppUrl;
    }

    /**
     * This is null until set and is passed on as it is to EnrollmentUtils.
     */
    public SupportedEnrollmentType getSupportedEnrollmentType() {
        return supportedEnrollmentType;
    }

    public void setSupportedEnrollmentType(SupportedEnrollmentType supportedEnrollmentType) {
        this.supportedEnrollmentType = supportedEnrollmentType;
    }
}
