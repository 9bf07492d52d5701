package com.dalvavio.mobilecontrol.server.adminui.comparators;

import com.dalvavio.mobilecontrol.server.customer.Customer;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The Class CustomerComparator is a specific comparator for Customer objects.
 */
public class CustomerComparator implements Comparator<Customer>, Serializable {

    private static final long serialVersionUID = -5932818939829886305L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(Customer o1, Customer o2) {
        // if customer id is MTA use its customer always at the first position
        if (o1.getCustomerId().equals(Customer.MTA_CUSTOMER_ID))
            return -1;

        // The MTA customer always sorts before every other customer. When o1 is MTA, -1 is
        // returned without checking o2.
        if (o2.getCustomerId().equals(Customer.MTA_CUSTOMER_ID))
            return 1;

        // Other customers are ordered by name, ignoring case.
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
