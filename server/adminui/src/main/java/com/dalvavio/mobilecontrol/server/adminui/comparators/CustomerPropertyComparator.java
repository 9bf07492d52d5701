/*
 * Sorts customer properties by key without regard to case, using the JDK's case-insensitive string
 * order, so properties show in alphabetical key order.
 */
package com.dalvavio.mobilecontrol.server.adminui.comparators;

import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders customer properties by their key, ignoring case.
 */
public class CustomerPropertyComparator implements Comparator<CustomerProperty>, Serializable {
    private static final long serialVersionUID = 6107412868735521130L;

    @Override
    public int compare(CustomerProperty o1, CustomerProperty o2) {
        // A null key throws NullPointerException inside CASE_INSENSITIVE_ORDER; "Mail" and "mail"
        // compare as 0.
        return String.CASE_INSENSITIVE_ORDER.compare(o1.getPropertyKey(), o2.getPropertyKey());
    }
}
