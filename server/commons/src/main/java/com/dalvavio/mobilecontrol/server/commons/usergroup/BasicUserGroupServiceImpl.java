/*
 * Resolves group names to the ids of one customer's internal user groups. It loads the customer's
 * groups through the DAO once, builds a name-to-id map, and then looks up each requested name in
 * it.
 */
package com.dalvavio.mobilecontrol.server.commons.usergroup;

import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUserGroupDAO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Resolves group names to the ids of the customer's internal user groups.
 */
@Dependent
@BasicUserGroupService
public class BasicUserGroupServiceImpl implements UserGroupService, Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private InternalUserGroupDAO internalUserGroupDAO;

    @Override
    public Map<String, String> resolveIdsByName(String[] names, Long customerId) throws ExternalServicePreconditionException {
        final Map<String, String> idsByName = new HashMap<>();
        try {
            // The entity's unique constraint on customer and name means each name appears at most
            // once here.
            for (InternalUserGroup group : internalUserGroupDAO.list(customerId)) {
                idsByName.put(group.getName(), String.valueOf(group.getId()));
            }
        } catch (Exception e) {
            // Any exception from the listing, runtime ones included, is reported as a precondition
            // failure carrying its message.
            throw new ExternalServicePreconditionException("user groups of customer " + customerId + " not readable: " + e.getMessage());
        }
        final Map<String, String> resolved = new HashMap<>();
        for (String name : names) {
            // A name with no group maps to null, and repeated names end up as one key. For
            // example, names {"a", "x"} with group a of id 3 give {a="3", x=null}.
            resolved.put(name, idsByName.get(name));
        }
        return resolved;
    }
}
