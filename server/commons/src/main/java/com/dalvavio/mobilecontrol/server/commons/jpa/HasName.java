package com.dalvavio.mobilecontrol.server.commons.jpa;

/**
 * An object that has a name to show.
 */
public interface HasName {

    String getName();

    void setName(String name);
}
