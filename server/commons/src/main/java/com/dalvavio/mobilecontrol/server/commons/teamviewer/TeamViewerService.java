package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.TeamViewerServiceException;

/**
 * Access to the TeamViewer API on behalf of a customer: authorization of the customer's TeamViewer account, its
 * revocation and the creation of support sessions.
 */
public interface TeamViewerService {

    /**
     * Exchanges the authorization code for an access token, stores it on the customer and saves the customer.
     */
    Customer authorizeCustomer(Customer customer, char[] code, String redirectUri) throws TeamViewerServiceException;

    /**
     * Revokes the customer's access token at TeamViewer, removes it from the customer and saves the customer.
     */
    Customer revokeCustomer(Customer customer) throws TeamViewerServiceException;

    /**
     * Creates a support session in the given group for the end customer with the given name and email.
     */
    TeamViewerSessionResponse createSession(Customer customer, String groupName, String waitingMessage, String name, String email)
            throws TeamViewerServiceException;
}
