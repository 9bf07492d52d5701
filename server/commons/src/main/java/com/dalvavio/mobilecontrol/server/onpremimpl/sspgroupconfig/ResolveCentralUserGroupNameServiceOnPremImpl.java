/*
 * Refuses to migrate central user group names for any customer id. The only method always throws
 * ExternalServicePreconditionException with the customer id in its message and never returns a
 * list. Beyond the serial version id, the bean holds no state.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.ResolveCentralUserGroupNameService;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfiguration;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

/**
 * On premises there is no Dalvavio Central to resolve cloud user groups at, so the migration is refused.
 */
@ApplicationScoped
public class ResolveCentralUserGroupNameServiceOnPremImpl implements ResolveCentralUserGroupNameService, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public List<SspGroupConfiguration> migrateExistingCentralGroupNames(Long customerId)
            throws ExternalServicePreconditionException {
        // A null customerId is allowed here and appears as "null" in the message.
        throw new ExternalServicePreconditionException("no Dalvavio Central on premises to resolve the user groups of customer "
                + customerId);
    }
}
