package com.dalvavio.mobilecontrol.server.commons.usergroup;

import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;

import java.util.Map;

/**
 * Resolves user group names of a customer to the ids of its user groups.
 */
public interface UserGroupService {

    /**
     * @param names      the group names
     * @param customerId the customer id
     * @return each name mapped to the id of the customer's group of that name, or to {@code null} where it has none
     */
    Map<String, String> resolveIdsByName(String[] names, Long customerId)
            throws ExternalServiceIOException, ExternalServicePreconditionException;
}
