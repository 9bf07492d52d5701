/*
 * Reports when a customer's stored Apple VPP service token expires, so the base class can mail
 * reminders for it. getExpiryDate decrypts the stored token with the customer's key and the AES
 * init vector. It then decodes the resulting UTF-8 text into a VppSToken and returns that token's
 * expiry as a date. A blank property yields null, and ExpiryMailer skips the handler in that case.
 * The remaining methods give the message keys, display name and logger that the base class uses.
 */
package com.dalvavio.mobilecontrol.server.maintenance.expirymail;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppSToken;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

@Named
@Dependent
public class VppTokenExpiryMailerHandler extends AbstractExpiryMailHandler {

    @Inject
    protected Logger logger;

    @Override
    public LocalDate getExpiryDate(Customer customer)
    {
        String tmpVPPSToken = customer.getPropertyValue("apple.vpp.stoken");

        LocalDate vppsTokenExpiryDate = null;

        if(StringUtils.isNotBlank(tmpVPPSToken)){

            // The error lambda only logs. The date is whatever the helper returns after running
            // the first lambda with the customer key.
            vppsTokenExpiryDate = UserPasswordUtils.doSaveKeyGeneration
                    (config, customer.getCustomerId(), (customerKey) -> {
                        String decodedVPPSToken = new String(
                                AES.decodeAndDecrypt (tmpVPPSToken, customerKey, config.getAesInitVector()), "UTF-8");

                        VppSToken tmp = VppSToken.fromJsonStringB64(decodedVPPSToken);

                        // The Date is converted through its epoch milliseconds into the server's
                        // default time zone. So an expiry just after midnight UTC falls on the
                        // previous calendar day on a server west of UTC.
                        java.time.Instant instant = Instant.ofEpochMilli(tmp.getExpiryDate().getTime());
                        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate();

                    },(e) -> {

                        logger.error("could not read out server token and/or account information for vpp", e);

                    });

        }

        return vppsTokenExpiryDate;
    }

    @Override
    public String getDisplayName() {
        return "VPP token";
    }

    @Override
    public String getBodyMsg() {
        return "maintenance_vppExpiryMail_content";
    }

    @Override
    public String getSubjectMsg() {
        return "maintenance_vppExpiryMail_subject";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

}
