/*
 * Builds the enrollment URL for a device, in three forms: a PNG QR code, a link with an smc scheme
 * and the plain app link. init fixes the customer's server URL and the native iOS client URL once
 * per session. The page then sets the token, device email and skip flag through the setters, and
 * each getter builds the URL from those fields through EnrollmentUtils. The server certificate
 * hashes are included unless skipHashInQrCode is set. clear resets only the per-enrollment inputs
 * and keeps the two URLs from init.
 */
package com.dalvavio.mobilecontrol.server.ssp.enrollment;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;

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

@Named(value = "enrollmentUrlFactoryBean")
@SessionScoped
public class EnrollmentUrlFactoryBean implements Serializable {

    private static final long serialVersionUID = 6403076227632836442L;

    @Inject
    private Logger logger;

    @Inject
    private CustomerService customerService;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    private String enrollmentToken;
    private String customerFqdn;
    private String deviceEmail;
    private String nativeIosClientUrl;
    /**
     * When true, null is passed to EnrollmentUtils in place of the certificate hashes for all
     * three link forms, not only the QR code.
     */
    private boolean skipHashInQrCode;

    /**
     * MIME type of the QR image, used for both the data source and the streamed content.
     */
    private static final String CONTENT_TYPE = "image/png";

    @PostConstruct
    public void init() {
        logger.debug("init()");
        // Reads the "core.ServerFqdn" property of the session's customer and turns it into the
        // server URL; since the bean is session-scoped this runs once, and later changes need
        // setCustomerFqdn.
        customerFqdn = mdmSystemConfiguration.getCustomerizedServerUrl(customerService
                                                                           .get(sessionInfo.getCustomerId())
                                                                           .getPropertyValue("core.ServerFqdn"));
        nativeIosClientUrl = mdmSystemConfiguration.getIosClientNativeUrl();
    }

    public StreamedContent getQrCode() {
        logger.debug("getQrCode()");
        try {

            // The empty start value is overwritten in both branches.
            String qrCodeUrl = "";
            if (skipHashInQrCode) {
                qrCodeUrl =
                    EnrollmentUtils.generateEnrollmentUrl(getCustomerFqdn(), enrollmentToken, deviceEmail, null);
            } else {
                qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(getCustomerFqdn(), enrollmentToken,
                                                                  deviceEmail,
                                                                  mdmSystemConfiguration
                                                                      .getCoreServerSSLCertificateHashes());
            }
            // Encodes the complete URL, token and email included, into PNG bytes.
            byte[] qrCodeData = QRCodeUtils.createPNGQRCode(qrCodeUrl, 210, 210, 0);

            // Wraps the bytes so they can be read back as an input stream for PrimeFaces.
            DataSource ds = new ByteArrayDataSource(qrCodeData, CONTENT_TYPE);

            // The file name carries the session's user name, for example "admin" gives
            // "qrCodeadmin.png".
            return new DefaultStreamedContent(ds.getInputStream(), CONTENT_TYPE, "qrCode"
                + sessionInfo.getUserName() + ".png");
        }
        catch (UnsupportedEncodingException e) {
            logger.debug(e);
            return null;
        }
        catch (IOException e) {
            logger.debug(e);
            return null;
        }
    }

    public String getSmcLink() {
        logger.debug("getSmcLink()");
        try {

            if (skipHashInQrCode) {
                return EnrollmentUtils.generateEnrollmentUrl(getCustomerFqdn(), enrollmentToken,
                                                             deviceEmail, null)
                    .replaceFirst("https", "smc");
            } else {
                return EnrollmentUtils.generateEnrollmentUrl(getCustomerFqdn(), enrollmentToken,
                                                             deviceEmail,
                                                             mdmSystemConfiguration
                                                                 .getCoreServerSSLCertificateHashes())
                    .replaceFirst("https", "smc");
            }

        }
        catch (UnsupportedEncodingException e) {
            logger.debug(e);
            return null;
        }
    }

    public String getAppLink() {
        logger.debug("getAppLink()");
        try {

            // Returns the same URL that the QR code encodes, without changing the scheme.
            if (skipHashInQrCode) {
                return EnrollmentUtils.generateEnrollmentUrl(getCustomerFqdn(), enrollmentToken,
                                                             deviceEmail, null);
            } else {
                return EnrollmentUtils.generateEnrollmentUrl(getCustomerFqdn(), enrollmentToken,
                                                             deviceEmail,
                                                             mdmSystemConfiguration
                                                                 .getCoreServerSSLCertificateHashes());
            }

        }
        catch (UnsupportedEncodingException e) {
            logger.debug(e);
            return null;
        }
    }

    public void clear() {
        logger.debug("clear()");
        // Resets the flag to its default, so the next enrollment includes the hashes again unless
        // the page sets it.
        skipHashInQrCode = false;
        enrollmentToken = null;
        deviceEmail = null;
    }

    public void setEnrollmentToken(String enrollmentToken) {
        this.enrollmentToken = enrollmentToken;
    }

    public String getEnrollmentToken() {
        return enrollmentToken;
    }

    public String getDeviceEmail() {
        return deviceEmail;
    }

    public void setDeviceEmail(String deviceEmail) {
        this.deviceEmail = deviceEmail;
    }

    public String getCustomerFqdn() {
        return customerFqdn;
    }

    public void setCustomerFqdn(String customerFqdn) {
        this.customerFqdn = customerFqdn;
    }

    public String getNativeIosClientUrl() {
        return nativeIosClientUrl;
    }

    public void setNativeIosClientUrl(String nativeIosClientUrl) {
        this.nativeIosClientUrl = nativeIosClientUrl;
    }

    public boolean isSkipHashInQrCode() {
        return skipHashInQrCode;
    }

    public void setSkipHashInQrCode(boolean skipHashInQrCode) {
        this.skipHashInQrCode = skipHashInQrCode;
    }

}
