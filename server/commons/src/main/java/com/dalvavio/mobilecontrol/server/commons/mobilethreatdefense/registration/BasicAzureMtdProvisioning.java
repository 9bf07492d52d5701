package com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.registration;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;

import java.io.Serializable;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Stores the customer's Azure tenant id in the customer property "microsoft.azuremtd.tenantid", against
 * which the Azure MTD enrollment checks the tenant of a device's token.
 */
@Dependent
@BasicAzureMtdProvisioningService
public class BasicAzureMtdProvisioning implements AzureMtdProvisioningService, Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private CustomerDAO customerDAO;

    @Override
    public void registerCustomer(Long customerId, String tenantId, String modifier) throws AzureMtdProvisioningException {
        try {
            customerDAO.insertOrUpdateCustomerProperty(customerId, "microsoft.azuremtd.tenantid", tenantId, modifier);
        } catch (RuntimeException e) {
            throw new AzureMtdProvisioningException("could not register the Azure tenant of customer " + customerId, e);
        }
    }
}
