package com.dalvavio.mobilecontrol.server.commons.centralexport;

/**
 * Name and owning customer of an existing object whose name an import would take again.
 */
public class NameCheckDTO {

    private final String name;
    private final Long customerId;

    public NameCheckDTO(final String name, final Long customerId) {
        this.name = name;
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public Long getCustomerId() {
        return customerId;
    }
}
