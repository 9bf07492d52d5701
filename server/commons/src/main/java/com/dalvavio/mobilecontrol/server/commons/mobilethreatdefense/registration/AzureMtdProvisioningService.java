package com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.registration;

/**
 * Registers a customer with its Azure tenant for mobile threat defense.
 */
public interface AzureMtdProvisioningService {

    void registerCustomer(Long customerId, String tenantId, String modifier) throws AzureMtdProvisioningException;
}
