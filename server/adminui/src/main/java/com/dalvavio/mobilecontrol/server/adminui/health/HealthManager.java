/*
 * Backs the health page for a single view. On construction it builds one Node per configured
 * cluster member and marks the members found among the active nodes. It also reads the database
 * product name, the schema name and the used space. The supportsSize flag says whether a size can
 * be shown: it needs MSSQL or MySQL and a size query that did not throw. Calling onUpdateModels
 * again rebuilds only the node list.
 */
package com.dalvavio.mobilecontrol.server.adminui.health;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.cluster.NodeInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.database.DatabaseService;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("healthManager")
@ViewScoped
public class HealthManager implements Serializable {

    private static final long serialVersionUID = -5707367752392401569L;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration mdmConfig;

    @Inject
    private DatabaseService databaseService;

    @Inject
    private ClusterNodeController clusterNodeController;

    private List<Node> nodeList;

    private String databaseProductName;

    private String databaseSchemaName;

    /**
     * Used space in megabytes; it stays 0.0 if the first query fails.
     */
    private double databaseSize;
    private boolean supportsSize;

    @PostConstruct
    public void init() {
        logger.debug("init()");
        onUpdateModels();
        databaseProductName = databaseService.getProductName();
        databaseSchemaName = databaseService.getSchemaName();

        // The database type decides the flag first; the catch below can still clear it.
        supportsSize = databaseService.isMSSQL() || databaseService.isMYSQL();

        // The query runs even when supportsSize is already false. A failure keeps the previous
        // databaseSize and is logged at debug level only.
        try {
            databaseSize = databaseService.getUsedSpaceInMb();
        } catch (OperationFailedException e) {
            logger.debug(e);
            supportsSize = false;
        }
    }

    /**
     * Assigns a new list instead of clearing the old one, so lists handed out earlier are not
     * updated. A member is marked running only when an active node has exactly its name; otherwise
     * running stays false and info stays null. For example, members A and B with active nodes B
     * and C give A stopped, B running with its info, and C not listed. getAllActiveNodes is called
     * once per configured member.
     */
    public void onUpdateModels() {

        nodeList = new ArrayList<Node>();
        for (final String configuredMember : mdmConfig.getClusterMembers()) {
            final Node ni = new Node();
            ni.setNodeName(configuredMember);
            nodeList.add(ni);

            for (final NodeInformation nodeInfo : clusterNodeController.getAllActiveNodes()) {
                if (nodeInfo.getNodeName().equals(configuredMember)) {
                    ni.setRunning(true);
                    ni.setInfo(nodeInfo);
                }
            }
        }
    }

    public void onPollCpuUsage() {
    }

    public List<Node> getNodeList() {
        return nodeList;
    }

    public void setNodeList(final List<Node> nodeList) {
        this.nodeList = nodeList;
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public void setDatabaseProductName(final String databaseProductName) {
        this.databaseProductName = databaseProductName;
    }

    public String getDatabaseSchemaName() {
        return databaseSchemaName;
    }

    public void setDatabaseSchemaName(final String databaseSchemaName) {
        this.databaseSchemaName = databaseSchemaName;
    }

    public double getDatabaseSize() {
        return databaseSize;
    }

    public void setDatabaseSize(final double databaseSize) {
        this.databaseSize = databaseSize;
    }

    public boolean isSupportsSize() {
        return supportsSize;
    }

    public void setSupportsSize(final boolean supportsSize) {
        this.supportsSize = supportsSize;
    }

}
