/*
 * Implements the scheduled customer deletion service with two methods that ignore their list of
 * customer ids and return at once, so nothing is deleted or cleaned up. Runs as a stateless bean
 * outside any transaction, with calls passing through the debug interceptor.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.customer;

import com.dalvavio.mobilecontrol.server.commons.customer.ScheduledCustomerDeletionService;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

//@formatter:off
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ScheduledCustomerDeletionServiceImpl implements ScheduledCustomerDeletionService {

    /**
     * The ids are never read, so a null, empty or duplicate-filled list behaves the same.
     */
    @Override
    public void deleteNextCustomers(List<Long> customerIds) {
        // Do nothing!
    }

    @Override
    public void cleanUpMassDataForObsoleteCustomers(List<Long> customerIds) {
        // Do nothing!
    }

}
