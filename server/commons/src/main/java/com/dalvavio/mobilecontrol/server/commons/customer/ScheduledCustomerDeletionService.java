package com.dalvavio.mobilecontrol.server.commons.customer;

import java.util.List;

/**
 * Defines two methods to delete customers and clean up the data of obsolete customers.
 *
 */
@SuppressWarnings("javadoc")
public interface ScheduledCustomerDeletionService {

    /**
     * Both methods take customer ids. An empty list gives nothing to process.
     */
    void deleteNextCustomers(List<Long> customersToBeDeleted);

    void cleanUpMassDataForObsoleteCustomers(List<Long> obsoleteCustomerIds);

    /**
     * Soft deletes the customers marked for it. Only a central implementation has customers to soft delete, so
     * implementations without that mark keep this default, which leaves the customers untouched.
     */
    default void softDeleteNextCustomers(List<Long> customerIds) {
        // nothing is marked for soft deletion outside central
    }

}
