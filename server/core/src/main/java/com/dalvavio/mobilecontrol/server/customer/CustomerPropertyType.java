package com.dalvavio.mobilecontrol.server.customer;

/**
 * Renaming a constant changes its name() string, e.g. "internal".
 */
public enum CustomerPropertyType {

    /** Internal property that is managed via java files */
    internal,
    /** Property that is managed by customer administration via Web interface */
    custom;
}
