/*
 * Works out when a customer's Apple DEP server token expires for the expiry-mail handling
 * inherited from AbstractExpiryMailHandler, and supplies that mail's message keys, display name
 * and logger. The token is stored encrypted in a customer property. getExpiryDates decrypts it
 * with a per-customer key obtained through UserPasswordUtils.doSaveKeyGeneration, parses the JSON
 * and reduces the access-token expiry to a calendar date.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.mail;

import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.mail.AbstractExpiryMailHandler;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named
@Dependent
public class DepTokenExpiryMailerHandler extends AbstractExpiryMailHandler {

    private static final Logger LOGGER = Logger.getLogger(DepTokenExpiryMailerHandler.class);

    @Override
    public Set<LocalDate> getExpiryDates(Customer customer) {
        // Only null counts as absent here, so an empty property value still goes through
        // decryption.
        final String serverTokenEnc =
                CustomerUtils.getPropertyValueOrDefault(customer, "apple.dep.serverToken", null);
        LocalDate appleDepServerExpiryDate = null;
        // With no token property the date stays null, and the worker skips it for the customer.
        if (serverTokenEnc != null) {
            // The first lambda receives the customer's key and produces the date. The second only
            // logs a failure to decrypt or parse. The cast narrows the helper's result to
            // LocalDate.
            appleDepServerExpiryDate = (LocalDate) UserPasswordUtils.doSaveKeyGeneration(config, customer.getCustomerId(), customerKey -> {
                final byte[] serverTokenDec = AES.decodeAndDecrypt(serverTokenEnc, customerKey);

                final ServerToken appleDepServerToken = JSONTools.fromJson(serverTokenDec, ServerToken.class);

                // The expiry text is parsed with its own offset, so the calendar day is the one in
                // that offset, not in the server's default zone.
                return ZonedDateTime.parse(appleDepServerToken.getAccessTokenExpiry()).toLocalDate();
            }, e -> LOGGER.error("could not read out server token and/or account information for apple dep", e));
        }

        // A one-element set whose element is null when no date could be read; the worker skips it.
        return Collections.singleton(appleDepServerExpiryDate);
    }

    /**
     * Body and subject are given as message keys rather than finished text.
     */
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
        return LOGGER;
    }
}
