package com.dalvavio.mobilecontrol.server.commons.maintenance;

import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.AbstractMissingConfigurationResolver;

import javax.enterprise.context.ApplicationScoped;

/**
 * Creates configuration the server needs but that is not shipped with it, e.g. the messaging signing keystore. Run by
 * the scheduled maintenance of the master node and after a central deployment.
 */
@ApplicationScoped
public class MissingConfigurationResolver extends AbstractMissingConfigurationResolver {

    public void resolve() {
        createMessagingCertificateIfNecessary();
    }
}
