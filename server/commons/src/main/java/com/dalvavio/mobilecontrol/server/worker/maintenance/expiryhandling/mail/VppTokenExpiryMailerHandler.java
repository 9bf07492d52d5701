/*
 * Works out when a customer's Apple VPP token expires for the expiry-mail handling inherited from
 * AbstractExpiryMailHandler, and supplies that mail's display name, message keys and logger. The
 * stored token is decrypted with a per-customer key obtained through
 * UserPasswordUtils.doSaveKeyGeneration, turned into a VppSToken, and its expiry reduced to a date
 * in the server's default time zone.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.mail;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppSToken;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.mail.AbstractExpiryMailHandler;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Named
@Dependent
public class VppTokenExpiryMailerHandler extends AbstractExpiryMailHandler {

    private static final Logger LOGGER = Logger.getLogger(VppTokenExpiryMailerHandler.class);

    @Override
    public Set<LocalDate> getExpiryDates(Customer customer) {
        final String tmpVPPSToken =
                customer.getPropertyValue("apple.vpp.stoken");

        LocalDate vppsTokenExpiryDate = null;
        // A missing, empty or whitespace-only property yields a null date, which the worker skips.
        if (StringUtils.isNotBlank(tmpVPPSToken)) {
            // The first lambda receives the customer's key and builds the date. The second only
            // logs a failure. The cast narrows the helper's result to LocalDate.
            vppsTokenExpiryDate = (LocalDate) UserPasswordUtils.doSaveKeyGeneration(config, customer.getCustomerId(), customerKey -> {
                // The decrypted bytes are read as UTF-8 text, which VppSToken.fromJsonStringB64
                // then turns into the token object.
                final String decodedVPPSToken = new String(AES.decodeAndDecrypt(tmpVPPSToken, customerKey), StandardCharsets.UTF_8);

                final VppSToken tmp = VppSToken.fromJsonStringB64(decodedVPPSToken);
                // The expiry is a java.util.Date, so it goes through epoch milliseconds to become
                // an Instant.
                Instant instant = Instant.ofEpochMilli(tmp.getExpiryDate().getTime());

                // The day is taken in the server's default zone, so one token can give different
                // dates on servers in different zones. An expiry at 23:30 UTC falls on the next
                // day on a server one hour ahead of UTC.
                return LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate();
            }, e -> LOGGER.error("could not read out server token and/or account information for vpp", e));

        }

        // A one-element set whose element is null when no date could be read; the worker skips it.
        return Collections.singleton(vppsTokenExpiryDate);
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
        return LOGGER;
    }
}
