/*
 * Exposes cluster node data and the server version to the session layer. getActiveNodes first
 * checks the current session's account type. It logs and rejects non-MTA callers with a
 * SecurityException before delegating to ClusterInformationDAO. getSmcVersion reads a static value
 * from resources and uses no session state.
 */
package com.dalvavio.mobilecontrol.server.session.service.cluster;

import com.dalvavio.mobilecontrol.server.commons.cluster.ClusterInformationDAO;
import com.dalvavio.mobilecontrol.server.commons.cluster.NodeInformation;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class ClusterInformationService implements Serializable {
    private static final Logger LOGGER = Logger.getLogger(ClusterInformationService.class);

    private static final long serialVersionUID = -8816304360188723801L;

    @Inject
    private ClusterInformationDAO clusterInformationDAO;

    @Inject
    private SessionInformation sessionInformation;

    public List<NodeInformation> getActiveNodes() {
        // only MTA created accounts have the right to query the cluster nodes
        if (!sessionInformation.isMtaAccount()) {
            // Records the refused caller's customer and user name so the rejected attempt can be
            // traced in the log.
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName() + ":" + sessionInformation.getLoggedInUserName() + "\" wants to query all active nodes");
            // SecurityException is unchecked, so it reaches callers without a throws clause and
            // the DAO is never queried.
            throw new SecurityException("non mta cannot query nodes");
        }

        return clusterInformationDAO.getActiveNodes();
    }

    public String getSmcVersion() {
        // Static lookup with no account check, unlike getActiveNodes, so any session may call it.
        return MdmSystemConfiguration.getSmcVersionFromResources();
    }
}
