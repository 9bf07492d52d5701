/*
 * Supplies the expiry date of a customer's Apple VPP token to the shared non-MTA expiry handling.
 * getExpiryDates reads the encrypted token from the customer property, decrypts it with a key
 * derived for that customer, parses it, and reduces its expiry instant to a local date in the
 * system zone. getDurations gives the day counts used as reminder thresholds, and getEventData
 * builds a CUSTOMER_RENEW_APPLE_VPP_TOKEN event for a given date and number of days left.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.event;

import com.google.common.collect.Sets;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppSToken;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.AbstractNonMtaExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Handler for checking the Apple VPP condition
 */
@Named
@Dependent
public class AppleVppExpiryEventHandler
        extends AbstractNonMtaExpiryHandler {

    private static final Logger LOGGER = Logger.getLogger(AppleVppExpiryEventHandler.class);

    @Inject
    MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<LocalDate> getExpiryDates(Customer customer) {
        LocalDate result = null;

        String tmpVPPSToken = customer.getPropertyValue("apple.vpp.stoken");
        // The key is created before the try so the finally block can overwrite it on every path;
        // it is created and wiped even when the property is empty.
        byte[] aesKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

        try {
            if (StringUtils.isNotEmpty(tmpVPPSToken)) {
                // The stored value is decoded and decrypted to bytes, read as UTF-8, and that text
                // is then parsed with fromJsonStringB64.
                tmpVPPSToken = new String(AES.decodeAndDecrypt(tmpVPPSToken, aesKey), StandardCharsets.UTF_8);
                VppSToken tmp = VppSToken.fromJsonStringB64(tmpVPPSToken);
                // Date to Instant to system-zone LocalDate drops the time of day. An expiry
                // instant near midnight UTC can fall on the neighbouring day, depending on the
                // server's zone.
                result = LocalDate.from(tmp.getExpiryDate().toInstant().atZone(ZoneId.systemDefault()));
            }
        } catch (DecryptionException e) {
            // Errors are only logged; result stays at its initial null value.
            LOGGER.error("could not decrypt stoken", e);
        } catch (Exception e) {
            LOGGER.error("could not read stoken", e);
        } finally {
            // Overwrites the key bytes with zeros once they are no longer needed.
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }

        return Sets.newHashSet(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long[] getDurations() {
        // Day counts before expiry: 90, 30, then each of the last seven days.
        return new long[]{90, 30, 7, 6, 5, 4, 3, 2, 1};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EventData getEventData(Customer customer, Date expiryDate, long daysLeft) {
        return EventGenerator.generateExpiryEvent(EventType.CUSTOMER_RENEW_APPLE_VPP_TOKEN, customer, expiryDate, daysLeft);
    }
}
