package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;

import java.util.List;

/**
 * Resolves the cloud user group names of the SSP group configurations at Dalvavio Central.
 */
public interface ResolveCentralUserGroupNameService {

    /**
     * Replaces the cloud group names of a customer's configurations by the groups Central knows them by.
     *
     * @param customerId the customer id
     * @return the configurations that could not be migrated
     */
    List<SspGroupConfiguration> migrateExistingCentralGroupNames(Long customerId)
            throws ExternalServiceIOException, ExternalServicePreconditionException;
}
