package com.dalvavio.mobilecontrol.server.commons.customer;

/**
 * An entity that belongs to one customer; only that customer may see it.
 */
public interface HasOwner {

    Customer getCustomer();
}
