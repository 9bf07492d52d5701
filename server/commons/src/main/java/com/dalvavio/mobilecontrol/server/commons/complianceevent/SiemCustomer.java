/*
 * Immutable holder of a customer ID and name. Both are fixed by the constructor, and nothing
 * checks them, so either may be null.
 */
package com.dalvavio.mobilecontrol.server.commons.complianceevent;

/**
 * The customer part of a {@link SiemLogEntry}.
 */
public class SiemCustomer {

    private final Long id;

    private final String name;

    public SiemCustomer(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
