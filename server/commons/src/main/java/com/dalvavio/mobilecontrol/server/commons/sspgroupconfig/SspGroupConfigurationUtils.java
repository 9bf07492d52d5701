package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import java.util.HashSet;

/**
 * Helpers for {@link SspGroupConfiguration}s.
 */
public final class SspGroupConfigurationUtils {

    private SspGroupConfigurationUtils() {
    }

    /**
     * The default configuration of a customer: priority 0, so it applies last, and no groups, so it applies to every
     * user.
     *
     * @param customer the customer
     * @return the new, unsaved configuration
     */
    public static SspGroupConfiguration createDefaultSspGroupConfiguration(final Customer customer) {
        SspGroupConfiguration configuration = new SspGroupConfiguration();
        configuration.setCustomer(customer);
        configuration.setName("Default");
        configuration.setPriority(0);
        configuration.setSspGroups(new HashSet<>());
        return configuration;
    }
}
