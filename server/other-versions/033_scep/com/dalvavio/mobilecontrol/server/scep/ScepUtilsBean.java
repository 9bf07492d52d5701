/*
 * Resolves a SCEP request path to the customer whose SCEP settings apply. The path must contain
 * exactly one lowercase UUID: its high 64 bits give a device id and its low 64 bits give that
 * device's insert time in seconds. The device is loaded by id, and its stored insert time must
 * match those seconds. The customer of the device's group then supplies the server URL and proxy
 * flag returned in a ScepCustomerInfo.
 */
package com.dalvavio.mobilecontrol.server.scep;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
public class ScepUtilsBean {

    private static final Logger LOGGER = Logger.getLogger(ScepUtilsBean.class);

    @PersistenceContext
    private EntityManager em;

    /**
     * Runs in a new transaction of its own, while other methods of the bean run without one. Any
     * failed parse, lookup or time check ends in ScepServerUrlNotFoundException.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public ScepCustomerInfo getCustomerSpecificScepData(String requestedPath)
            throws ScepServerUrlNotFoundException {
        UUID uuid = parseUUIDFromString(requestedPath);
        // Example: 00000000-0000-002a-0000-00005f5e1000 gives deviceId 42 and insertDate
        // 1600000000.
        Long deviceId = uuid.getMostSignificantBits();
        Long insertDate = uuid.getLeastSignificantBits();
        LOGGER.debug("trying to find device with deviceId=\"" + deviceId
                + "\" and insert date=\"" + insertDate + "\"");

        Device device = em.find(Device.class, deviceId);
        if (device == null) {
            throw new ScepServerUrlNotFoundException(
                    "could not find matching device with deviceId=\"" + deviceId
                            + "\" and insert date \"" + insertDate + "\"");
        } else {
            // Millisecond time divided by 1000 drops the sub-second part, so only whole seconds
            // must agree.
            if (device.getInsertDate().getTime() / 1000 != insertDate) {
                throw new ScepServerUrlNotFoundException(
                        "device's insert date does not match \"" + insertDate + "\", device=\""
                                + device + "\"");
            }
        }
        Customer customer = device.getDeviceGroup().getCustomer();
        // The proxy flag is parsed with true as its default.
        return new ScepCustomerInfo(customer.getPropertyValue("scep.serverURL"), BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("scep.useHttpProxy"), true), customer);
    }

    /**
     * Match the passed string with the UUID's String representation using a regular expression. The passed string may contain other data.
     *
     * @param string string that should contain a UUID inside
     * @return the single UUID found in the string
     */
    private UUID parseUUIDFromString(String string) throws ScepServerUrlNotFoundException {
        // Only lowercase hex digits match, so an uppercase UUID in the path is not found.
        Pattern pattern = Pattern
                .compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
        List<String> matchingSequences = new ArrayList<>();
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            matchingSequences.add(matcher.group());
        }
        if (matchingSequences.isEmpty()) {
            throw new ScepServerUrlNotFoundException(
                    "could not find any sequences matching the UUID pattern");
        }
        // Every match is collected before this check, so two matches are rejected even when both
        // are the same UUID.
        if (matchingSequences.size() > 1) {
            throw new ScepServerUrlNotFoundException(
                    "found \"" + matchingSequences.size()
                            + "\" sequences matching the UUID pattern: \"" + matchingSequences
                            + "\"");
        }
        return UUID.fromString(matchingSequences.get(0));
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the bean that created it.
     */
    class ScepCustomerInfo {

        String scepUrl;
        boolean useHttpProxy;
        Customer customer;

        public ScepCustomerInfo(String scepUrl, boolean useHttpProxy, Customer customer) {
            super();
            this.scepUrl = scepUrl;
            this.useHttpProxy = useHttpProxy;
            this.customer = customer;
        }

        public String getScepUrl() {
            return scepUrl;
        }

        public boolean isUseHttpProxy() {
            return useHttpProxy;
        }

        public Customer getCustomer() {
            return customer;
        }
    }
}
