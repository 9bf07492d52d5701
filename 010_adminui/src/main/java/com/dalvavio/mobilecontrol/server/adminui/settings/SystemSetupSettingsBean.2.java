package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.HttpLicenseActivatorException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.license.LicenseList;
import com.dalvavio.mobilecontrol.server.tools.MdmUtils;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.TransitionStateTools;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.communication.HttpLicenseActivator;
import com.dalvavio.mobilecontrol.server.tools.communication.InfoResponse;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

// Handles the system setup license actions: adding advanced and standard license keys,
// requesting a trial license, and saving the related APNS settings for customers sharing a certificate.
@Named("systemSetupSettingsBean")
@ViewScoped
public class SystemSetupSettingsBean implements Serializable {
    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private CustomerService customerService;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private LicenseList licenseList;

    @EJB
    private HttpLicenseActivator licenseActivator;

    @Inject
    private TransitionStateTools transitionStateTools;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    // license form
    private String standardLicenseKey;

    private Date standardLicenseValidUntil;

    private String standardNumberOfLicenses;

    private String standardActiveLicenseKey;

    private boolean standardLicenseActive;

    private String standardLicenseTrialEmail;

    private String advancedLicenseKey;

    private Date advancedLicenseValidUntil;

    private String advancedNumberOfLicenses;

    private String advancedActiveLicenseKey;

    private boolean advancedLicenseActive;

    private Customer customer;

    private List<Customer> customersWithSameAMPSCertificate;

    /**
     * Verifies an advanced license key with the license server and, on success, stores its count,
     * expiry and key as properties of the current customer. Nothing is stored when the key is
     * rejected, cannot be sent or the activator throws.
     */
    public void onAddAdvancedLicense() {
        logger.debug("onAddAdvancedLicense()");
        if (!checkUpdateLicenseTab(false)) {
            return;
        }

        if (advancedLicenseKey == null || advancedLicenseKey.isEmpty()) {
            Utilities.addGlobalMessageToContext("license_module_key_not_given", "license_module_key_not_given", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // The whole key must be six groups of five word characters joined by hyphens, 35
        // characters in all, e.g. ABCDE-12345-ABCDE-12345-ABCDE-12345. Word characters include the
        // underscore.
        if (!advancedLicenseKey.matches("(\\w{5})(-\\w{5}){5}")) {
            Utilities.addGlobalMessageToContext("license_module_key_format_mismatch", "license_module_key_format_mismatch", FacesMessage.SEVERITY_ERROR);
            return;
        }

        reloadCustomer();

        Long tmpUsedLicenses;

        try {
            tmpUsedLicenses = (long) licenseList.countUsedLicenses();

            // The advanced module is licensed per customer: it sends the real customer id and a
            // URL built from the customer's core.ServerFqdn property. The standard module instead
            // sends id 0 and the plain system FQDN.
            licenseActivator.setCustomerId(customer.getCustomerId());
            licenseActivator.setCustomerName(customer.getName());
            licenseActivator.setServerUrl(MdmUtils.getCustomerizedUrl(mdmSystemConfiguration.getCoreServerFqdn()
                    , customer.getPropertyValue("core.ServerFqdn"),
                    mdmSystemConfiguration.getCoreServerFqdn()));
            licenseActivator.setModule("smsec");
            licenseActivator.setLicenseKey(advancedLicenseKey);
            licenseActivator.setUsedLicenses(tmpUsedLicenses);
            licenseActivator.setAdvanced(true);

            if (licenseActivator.sendLicense()) {
                InfoResponse licenseInfo = licenseActivator.getResponseXml();
                // Status 0 is the only success case. Any other status is mapped to a user message
                // through the error reason text.
                if (licenseInfo.getStatus() == 0) {
                    logger.info("received advanced license info from license server");

                    // A missing license count from the server is shown and stored as "0", not left
                    // null.
                    advancedNumberOfLicenses = licenseInfo.getLicenses() == null ? "0"
                            : licenseInfo.getLicenses().toString();

                    advancedActiveLicenseKey = advancedLicenseKey;

                    if (licenseInfo.getLicenses() == null) {
                        customer.setProperty("serverLicense.advanced.numberOfLicenses", "0");
                    } else {
                        customer.setProperty("serverLicense.advanced.numberOfLicenses",
                                String.valueOf(licenseInfo.getLicenses()));
                    }
                    customer.setProperty("serverLicense.advanced.licenseValidUntil",
                            licenseInfo.getValidUntil());

                    customer.setProperty("serverLicense.advanced.licenseActiveKey",
                            advancedActiveLicenseKey);

                    customer.setAdvancedLicense(true);
                    advancedLicenseActive = true;

                    // The form field is emptied only after a successful activation, so a rejected
                    // key stays in the field for correction.
                    advancedLicenseKey = "";

                    // The customer is saved before checkState(0) runs, so the state check sees the
                    // new license properties.
                    saveCustomer();
                    transitionStateTools.checkState(0);
                } else {
                    String errorReason = licenseInfo.getErrorReason();
                    logger.warn("could not verify advanced license: status " +
                            licenseInfo.getStatus() + " errorReason: " + errorReason);
                    // Reasons not listed here only produce the warning log above, with no message
                    // to the user.
                    if (errorReason.equals("READ DATA ERROR")) {
                        Utilities.addGlobalMessageToContext("license_module_error_read_data_error",
                                "license_module_error_read_data_error", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("INVALID TOKEN")) {
                        Utilities.addGlobalMessageToContext("license_module_error_invalid_token",
                                "license_module_error_invalid_token", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("TOKENENTRY NOT VALID")) {
                        Utilities.addGlobalMessageToContext("license_module_error_tokenentry_not_valid",
                                "license_module_error_tokenentry_not_valid", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("TOKENENTRY EXPIRED")) {
                        Utilities.addGlobalMessageToContext("license_module_error_tokenentry_expired",
                                "license_module_error_tokenentry_expired", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("MAXIMUM REGISTERS REACHED")) {
                        Utilities.addGlobalMessageToContext("license_module_error_maximum_registers_reached",
                                "license_module_error_maximum_registers_reached", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("INTERNAL ERROR")) {
                        Utilities.addGlobalMessageToContext("license_module_error_internal_error",
                                "license_module_error_internal_error", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("MODULE INVALID")) {
                        Utilities.addGlobalMessageToContext("license_module_error_module_invalid",
                                "license_module_error_module_invalid", FacesMessage.SEVERITY_ERROR);
                    }
                }
            } else {
                Utilities.addGlobalMessageToContext("license_module_key_not_send",
                        "license_module_key_not_send", FacesMessage.SEVERITY_ERROR);
            }
        } catch (HttpLicenseActivatorException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("onAddAdvancedLicense() - Exception occurred: ", e);
        }
    }

    /**
     * Verifies a standard license key and writes the decoded license entries into the system-wide
     * configuration, not into customer properties.
     */
    public void onAddStandardLicense() {
        logger.debug("onAddStandardLicense()");
        if (!checkUpdateLicenseTab(false)) {
            return;
        }

        if (standardLicenseKey == null || standardLicenseKey.isEmpty()) {
            Utilities.addGlobalMessageToContext("license_module_key_not_given", "license_module_key_not_given", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (!standardLicenseKey.matches("(\\w{5})(-\\w{5}){5}")) {
            Utilities.addGlobalMessageToContext("license_module_key_format_mismatch", "license_module_key_format_mismatch", FacesMessage.SEVERITY_ERROR);
            return;
        }

        reloadCustomer();

        Long tmpUsedLicenses;

        try {
            tmpUsedLicenses = (long) licenseList.countUsedLicenses();

            licenseActivator.setCustomerId(0L);
            licenseActivator.setCustomerName(customer.getName());
            licenseActivator.setServerUrl(mdmSystemConfiguration.getCoreServerFqdn());
            licenseActivator.setModule("smc");
            licenseActivator.setLicenseKey(standardLicenseKey);
            licenseActivator.setUsedLicenses(tmpUsedLicenses);
            licenseActivator.setAdvanced(false);

            if (licenseActivator.sendLicense()) {
                InfoResponse infoResponse = licenseActivator.getResponseXml();
                if (infoResponse.getStatus() == 0) {
                    logger.info("received standard license info from license server");

                    // decode license info and store it in the system configuration
                    String infoString = null;
                    try {
                        // The server returns the license as Base64 text holding newline-separated
                        // key/value lines. UTF-8 is a standard charset on every Java platform, so
                        // the catch branch is not expected to run.
                        infoString = new String(Base64.decodeBase64(infoResponse.getLicensesql()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error("could not create licenseSql, UTF-8 encoding unavailable", e);
                        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                        return;
                    }

                    // An empty decoded license skips parsing. The customer is still saved and the
                    // state checked, but the standard license fields keep their old values.
                    if (!infoString.isEmpty()) {
                        try {
                            String[] lines = infoString.split("\n");
                            Map<String, String> map = licenseActivator.getKeyValueMap(lines);

                            // Exactly 11 entries are accepted. Any other count is treated like a
                            // parse failure and reported as error_occurred.
                            if (map.size() == 11) {
                                String tmp_2 = null;
                                String tmp_4 = null;

                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    // Two entries are picked out by keys built from byte arrays,
                                    // and their values feed getAboutValidDate and getAboutNumber.
                                    // A key that is absent leaves its value null. Every entry,
                                    // including these two, is written to the configuration under
                                    // the current user's name.
                                    if (entry.getKey().equals(new String(new byte[]{108, 105, 99, 95, 50}))) {
                                        tmp_2 = entry.getValue();
                                    }
                                    if (entry.getKey().equals(new String(new byte[]{108, 105, 99, 95, 52}))) {
                                        tmp_4 = entry.getValue();
                                    }

                                    mdmSystemConfiguration.setConfiguration(entry.getKey(), entry.getValue(),
                                            sessionInformation.getUserName());
                                }
                                standardLicenseValidUntil = MdmUtils.getAboutValidDate(tmp_2, tmp_4);
                                standardNumberOfLicenses = MdmUtils.getAboutNumber(tmp_2, tmp_4);
                                standardLicenseActive = true;
                                standardActiveLicenseKey = standardLicenseKey;
                                // The accepted key is kept as config.core.LicenseToken, and the
                                // input field is cleared only after this.
                                mdmSystemConfiguration.setConfiguration("config.core.LicenseToken",
                                        standardActiveLicenseKey, sessionInformation.getUserName());
                                standardLicenseKey = "";
                            } else {
                                throw new Exception("license size incorrect");
                            }
                        } catch (Exception e) {
                            logger.error("could not parse license", e);
                            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                            return;
                        }
                    }

                    saveCustomer();
                    transitionStateTools.checkState(0);
                } else {
                    String errorReason = infoResponse.getErrorReason();
                    logger.warn("could not verify standard license: status " +
                            infoResponse.getStatus() + " errorReason: " + errorReason);
                    if (errorReason.equals("READ DATA ERROR")) {
                        Utilities.addGlobalMessageToContext("license_module_error_read_data_error",
                                "license_module_error_read_data_error", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("INVALID TOKEN")) {
                        Utilities.addGlobalMessageToContext("license_module_error_invalid_token",
                                "license_module_error_invalid_token", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("TOKENENTRY NOT VALID")) {
                        Utilities.addGlobalMessageToContext("license_module_error_tokenentry_not_valid",
                                "license_module_error_tokenentry_not_valid", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("TOKENENTRY EXPIRED")) {
                        Utilities.addGlobalMessageToContext("license_module_error_tokenentry_expired",
                                "license_module_error_tokenentry_expired", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("MAXIMUM REGISTERS REACHED")) {
                        Utilities.addGlobalMessageToContext("license_module_error_maximum_registers_reached",
                                "license_module_error_maximum_registers_reached", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("INTERNAL ERROR")) {
                        Utilities.addGlobalMessageToContext("license_module_error_internal_error",
                                "license_module_error_internal_error", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("MODULE INVALID")) {
                        Utilities.addGlobalMessageToContext("license_module_error_module_invalid",
                                "license_module_error_module_invalid", FacesMessage.SEVERITY_ERROR);
                    }
                }
            } else {
                Utilities.addGlobalMessageToContext("license_module_key_not_send",
                        "license_module_key_not_send", FacesMessage.SEVERITY_ERROR);
            }
        } catch (HttpLicenseActivatorException e) {
            logger.error("onAddStandardLicense() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Requests a trial license by posting the server FQDN, MAC address and entered mail address as
     * JSON. The trial activates the standard and the advanced license together.
     */
    public void onConfirmRequestTrialLicense() {
        logger.debug("onRequestTrialLicense()");
        if (!checkUpdateLicenseTab(false)) {
            return;
        }

        reloadCustomer();

        String targetURL = mdmSystemConfiguration.getCoreSmcModuleEvalServerUrl();

        // escape the user-entered mail address for the JSON string value
        String trialEmail = standardLicenseTrialEmail == null ? null
                : standardLicenseTrialEmail.replace("\\", "\\\\").replace("\"", "\\\"");

        String params = "{\"url\":\"" + mdmSystemConfiguration.getCoreServerFqdn() + "\", " +
                "\"mac\":\"" + MdmUtils.getMacAddress() + "\", \"mail\":\"" +
                trialEmail + "\"}";

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder response = null;
        try {
            connection = httpConnectionFactory.openHttpConnection(targetURL, false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", String.valueOf(StringUtils.getBytesUtf8(params).length));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            // read answer from server
            InputStream is = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            response = new StringBuilder();
            String read;

            // readLine strips line terminators, so '\n' is appended again to let the split below
            // recover the lines.
            while ((read = reader.readLine()) != null) {
                response.append(read);
                response.append('\n');
            }

            // get register answer
            try {
                String responseString = response.toString();
                String[] lines = responseString.split("\n");
                Map<String, String> map = licenseActivator.getKeyValueMap(lines);

                // Same rule as the standard license: exactly 11 entries, taken from the same two
                // keys.
                if (map.size() == 11) {
                    String tmp_2 = null;
                    String tmp_4 = null;

                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        if (entry.getKey().equals(new String(new byte[]{108, 105, 99, 95, 50}))) {
                            tmp_2 = entry.getValue();
                        }
                        if (entry.getKey().equals(new String(new byte[]{108, 105, 99, 95, 52}))) {
                            tmp_4 = entry.getValue();
                        }

                        mdmSystemConfiguration.setConfiguration(entry.getKey(), entry.getValue(),
                                sessionInformation.getUserName());
                    }
                    standardLicenseValidUntil = MdmUtils.getAboutValidDate(tmp_2, tmp_4);
                    standardNumberOfLicenses = MdmUtils.getAboutNumber(tmp_2, tmp_4);
                    // Both licenses are marked active with the key "TRIAL". The advanced count and
                    // expiry are copied from the standard values.
                    advancedActiveLicenseKey = "TRIAL";

                    standardActiveLicenseKey = "TRIAL";

                    advancedLicenseActive = true;

                    standardLicenseActive = true;


                    customer.setProperty("serverLicense.advanced.numberOfLicenses",
                            standardNumberOfLicenses);
                    customer.setProperty("serverLicense.advanced.licenseActiveKey",
                            advancedActiveLicenseKey);
                    mdmSystemConfiguration.setConfiguration("config.core.LicenseToken",
                            standardActiveLicenseKey, sessionInformation.getUserName());

                    // The expiry is stored as epoch milliseconds in text form. For example, a date
                    // one day after the epoch is stored as "86400000".
                    customer.setProperty("serverLicense.advanced.licenseValidUntil",
                            String.valueOf(standardLicenseValidUntil.getTime()));

                    customer.setAdvancedLicense(advancedLicenseActive);

                    advancedNumberOfLicenses = standardNumberOfLicenses;
                    advancedLicenseValidUntil = standardLicenseValidUntil;

                    saveCustomer();
                    transitionStateTools.checkState(0);
                } else {
                    throw new Exception("license size incorrect");
                }

            } catch (Exception e) {
                logger.error("could not parse license", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }
        } catch (Exception e) {
            logger.error("could not connect to trial server", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        } finally {
            // Disconnect and reader close each have their own try, so a failure in one still lets
            // the other run.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    logger.warn("could not close connection", e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.warn("could not close reader", e);
                }
            }
        }
    }

    /**
     * Copies the current customer's APNS Apple ID, keystore and keystore password to every
     * customer in customersWithSameAMPSCertificate. The list entries are used only for their ids:
     * each customer is fetched again before it is changed and saved.
     */
    private void saveAPNSForRelatedCustomer() {
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            // copy the APNS data of the current customer to all customers which share the same APNS certificate
            String apnsAppleIdMta = customer.getPropertyValue("APPLE_PUSHSERVER_APPLEID");
            String apnsKeystoreMta = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
            String apnsPasswordMta = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
            // The password is stored encrypted with a key specific to each customer. It is
            // decrypted once with the current customer's key and then re-encrypted below with each
            // target customer's own key. The Apple ID and keystore are copied unchanged.
            String apnsPasswordMTAClear = new String(AES.decodeAndDecrypt(apnsPasswordMta, aesKey,
                    mdmSystemConfiguration.getAesInitVector()));

            for (Customer customerWithSameAMPSCertificate : customersWithSameAMPSCertificate) {
                Customer tmpCustomerWithSameAMPSCertificate = customerService.get(customerWithSameAMPSCertificate.getCustomerId());
                aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerWithSameAMPSCertificate.getCustomerId());
                tmpCustomerWithSameAMPSCertificate.setProperty("APPLE_PUSHSERVER_APPLEID", apnsAppleIdMta);
                tmpCustomerWithSameAMPSCertificate.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE", apnsKeystoreMta);

                String apnsPassword = AES.encryptAndEncode(StringUtils.getBytesUtf8(apnsPasswordMTAClear), aesKey, mdmSystemConfiguration.getAesInitVector());
                tmpCustomerWithSameAMPSCertificate.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD", apnsPassword);
                // The stored APNS expiry date of each target customer is removed whenever the
                // certificate data is replaced.
                tmpCustomerWithSameAMPSCertificate.deleteProperty("APNS expiry date");
                customerService.save(tmpCustomerWithSameAMPSCertificate);
            }
            // The success message is added only after every customer in the list has been saved.
            Utilities.addGlobalMessageToContext("general_modifications_saved",
                    "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            // On a concurrent change the current customer is reloaded from the session id. If it
            // no longer exists, an MTA account falls back to the MTA customer, while any other
            // account is sent to the index page and its session invalidated.
            logger.warn("could not save customer \"" + customer + "\"", cme);

            try {
                customer = customerService.get(sessionInformation.getCustomerId());
            } catch (ObjectNotFoundException ex) {
                logger.error("could not find customer with id " +
                        sessionInformation.getCustomerId(), ex);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                        FacesMessage.SEVERITY_ERROR);
                if (sessionInformation.isMtaAccount()) {
                    sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
            } catch (PersistenceOperationException e) {
                logger.error("could not find customer with id " +
                        sessionInformation.getCustomerId() + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
            }
            // could_not_save is added whether or not the reload above succeeded.
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save",
                    FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            // Any other failure is only logged, with no message to the user.
            logger.error("could not save customer \"" + customer + "\"", e);
        } finally {
            // Overwrites the key array that aesKey holds at this point with zeros, on success and
            // failure alike.
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }
    }

}
