/*
 * Immutable holder of a device ID, name and OS string. All three are fixed by the constructor, and
 * nothing checks them, so any may be null.
 */
package com.dalvavio.mobilecontrol.server.commons.complianceevent;

/**
 * The device part of a {@link SiemLogEntry}.
 */
public class SiemDevice {

    private final Long id;

    private final String name;

    private final String os;

    public SiemDevice(Long id, String name, String os) {
        this.id = id;
        this.name = name;
        this.os = os;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOs() {
        return os;
    }
}
