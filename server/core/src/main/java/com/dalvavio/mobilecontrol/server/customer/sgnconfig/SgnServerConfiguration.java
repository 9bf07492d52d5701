package com.dalvavio.mobilecontrol.server.customer.sgnconfig;

/**
 * Holds the SGN configuration data for a customer
 */
public class SgnServerConfiguration {

    /**
     * Stays null until setSgnServerUrl is called. The value is stored as given, without any format
     * check.
     */
    private String sgnServerUrl;

    /**
     * Gets the SGN server URL
     *
     * @return The SGN server URL
     */
    public String getSgnServerUrl() {
        return sgnServerUrl;
    }

    /**
     * Sets the SGN server URL
     *
     * @param sgnServerUrl The SGN server URL
     */
    public void setSgnServerUrl(String sgnServerUrl) {
        this.sgnServerUrl = sgnServerUrl;
    }
}
