/*
 * Reports when a customer's stored Apple DEP server token expires, so the base class can mail
 * reminders for it. getExpiryDate decrypts the stored token with the customer's key and reads it
 * as JSON. It returns the date part of the token's access-token expiry, or null when no token
 * property is set. The remaining methods give the message keys, display name and logger that the
 * base class uses.
 */
package com.dalvavio.mobilecontrol.server.maintenance.expirymail;

import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named
@Dependent
public class DepTokenExpiryMailerHandler extends AbstractExpiryMailHandler {

    @Inject
    protected Logger logger;

    @Override
    public LocalDate getExpiryDate(Customer customer)
    {
        String serverTokenEnc = CustomerUtils.getPropertyValueOrDefault(customer, "apple.dep.serverToken", null);

        LocalDate appleDepServerExpiryDate = null;

        // Only a null property skips the lookup; a blank value still goes through decryption.
        if(serverTokenEnc != null){

            // The first lambda computes the date from the customer key; the second lambda only
            // logs a failure.
            appleDepServerExpiryDate = UserPasswordUtils.doSaveKeyGeneration
                (config, customer.getCustomerId(), (customerKey) -> {
                    final byte[] serverTokenDec = AES.decodeAndDecrypt(serverTokenEnc, customerKey, config.getAesInitVector());
                    final ServerToken appleDepServerToken = JSONTools.fromJson(serverTokenDec, ServerToken.class);
                    // The expiry text is parsed as an ISO zoned date-time, and its date is taken
                    // in the token's own zone rather than the server's. The APNS and VPP handlers
                    // convert to the server's zone instead.
                    return ZonedDateTime.parse(appleDepServerToken.getAccessTokenExpiry()).toLocalDate();

                },(e) -> {

                    logger.error("could not read out server token and/or account information for apple dep", e);

                });

        }

        return appleDepServerExpiryDate;
    }

    @Override
    public String getBodyMsg() {
        return "maintenance_depExpiryMail_content";
    }

    @Override
    public String getSubjectMsg() {
        return "maintenance_depExpiryMail_subject";
    }

    @Override
    public String getDisplayName() {
        return "DEP token";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

}
