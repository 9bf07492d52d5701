package com.dalvavio.mobilecontrol.server.worker.cluster;

import com.dalvavio.mobilecontrol.server.commons.cluster.ClusterInformationDAO;
import com.dalvavio.mobilecontrol.server.commons.cluster.NodeInformation;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Controls the information of the cluster nodes.
 * <p>
 * one node is selected as master node (value must be equal to mdmConfig.getJbossNodeName())
 * - if the master node entry is not updated frequently, another
 * node can take over the master role
 * <p>
 * if the information about nodes must be reloaded, call {@link #reloadNodeInformation()}
 */
@Startup
@Singleton
// the older generation's controller, deployed beside this one, creates the core.masterNode row read here
@DependsOn({"MdmSystemConfiguration", "smc-core.jar#ClusterNodeController"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@Lock(LockType.READ)
public class ClusterNodeController implements Serializable {
    private static final long serialVersionUID = -3248077685258758292L;
    private static final Logger LOGGER = Logger.getLogger(ClusterNodeController.class);

    /**
     * Claims the master entry for this node only when the stored timestamp is older than the
     * cutoff, the entry already names this node (a renewal), or no timestamp is set. The test and
     * the write are one statement, so a node cannot take over an entry that another node has just
     * refreshed.
     */
    protected static final String UPDATE_MASTER_NODE_QUERY = "UPDATE MdmSystem SET value=:param1, updateDate=:param2 where paramKey=:param3 and (updateDate < :param4 or value=:param5 or updateDate is null)";
    protected static final String SELECT_MASTER_NODE_QUERY = "SELECT this.value FROM MdmSystem this where this.paramKey=:param1";
    protected static final String CORE_MASTER_NODE = "core.masterNode";
    public final static String PARAM_CLUSTER_MASTER_NODE = "clusterMasterNode";
    // the version whose central post deployment work has been done
    protected static final String CORE_POST_DEPLOYMENT_VERSION = "core.postDeploymentVersion";

    @PersistenceContext
    protected EntityManager em;

    protected String masterNode;

    @Inject
    private MdmSystemConfiguration mdmConfig;

    @Inject
    private ClusterInformationDAO clusterInformationDAO;

    protected Random random;

    protected List<NodeInformation> allActiveNodes;

    protected boolean postDeploymentWorkRequired;

    @PostConstruct
    protected void startup() {
        LOGGER.info("starting cluster node controller");

        // Used only to spread work across nodes in getRandomActiveNodeName.
        this.random = new Random(); // only pseudo random is ok!

        // make sure we are registered in the cluster
        updateNodeInformation();
        // Runs after updateNodeInformation so the master claim and this node's own row are already
        // written. The first read then sees this node as active and as master if it won the claim.
        reloadNodeInformation();

        LOGGER.info("master node after start up is " + this.masterNode);

        // a deployed version whose post deployment work is not recorded as done needs it once
        this.postDeploymentWorkRequired = !StringUtils.equals(mdmConfig.getTransitionState(CORE_POST_DEPLOYMENT_VERSION), getSmcVersion());

        if (isMasterNode()) {
            // make sure the core keys exist
            mdmConfig.getCoreMessagingKeyStore();
        }
    }

    /**
     * Reload all nodes, that has been written to the database
     */
    @Schedule(minute = "*/1", second = "40", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Lock(LockType.WRITE)
    public void reloadNodeInformation() {
        TypedQuery<String> masterQuery = em.createQuery(SELECT_MASTER_NODE_QUERY, String.class);
        masterQuery.setParameter("param1", CORE_MASTER_NODE);
        // getSingleResult throws if no row for core.masterNode exists. The UPDATE never creates
        // that row, so it must already be there.
        String masterNodeDB = masterQuery.getSingleResult();
        if (!StringUtils.equals(this.masterNode, masterNodeDB)) {
            LOGGER.info("master node changed from \"" + this.masterNode + "\" to \"" + masterNodeDB + "\"");
        }
        this.masterNode = masterNodeDB;

        this.allActiveNodes = this.clusterInformationDAO.getActiveNodes();
    }

    /**
     * Update the Master Node Information in the Database.
     * This updates the timestamp if we are the master node or it takes over the master lock.
     */
    protected void updateMasterNode() {
        Date now = new Date();
        // The cutoff is 110000 ms (110 s) ago. The master renews every minute at second 20, so a
        // live master's stamp is at most about 60 s old. Another node takes over only after the
        // master misses roughly two runs.
        Date lastUpdate = new Date(System.currentTimeMillis() - 110000);

        // 1. try to lock the semaphore for this node
        Query updateMasterQuery = em.createQuery(UPDATE_MASTER_NODE_QUERY);

        updateMasterQuery.setParameter("param1", mdmConfig.getJbossNodeName());
        updateMasterQuery.setParameter("param2", now);
        updateMasterQuery.setParameter("param3", CORE_MASTER_NODE);
        updateMasterQuery.setParameter("param4", lastUpdate);
        updateMasterQuery.setParameter("param5", mdmConfig.getJbossNodeName());

        int resultCount = updateMasterQuery.executeUpdate();

        if (resultCount > 0) {
            // isMasterNode still reflects the last reload, so this logs a takeover until the
            // reload at second 40 picks up the new value.
            if (!isMasterNode()) {
                LOGGER.info("master node entry updated");
            }
        }
    }

    protected void removeInactiveNodes() {
        // remove the node information for the old nodes (only master)
        if (isMasterNode()) {
            for (NodeInformation inactiveNode : this.clusterInformationDAO.getInactiveNodes()) {
                LOGGER.info("remove inactive node \"" + inactiveNode.getNodeName() + "\"");
                em.remove(inactiveNode);
            }
        }
    }

    /**
     * Update the node information in database. If this node is the master node,
     * inactive nodes will be removed from database. If there is no information for
     * this node in database, it will be created. Otherwise it will be updated.
     */
    @Schedule(minute = "*/1", second = "20", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateNodeInformation() {
        // The master claim runs first, so a node that takes over can remove inactive nodes in the
        // same run.
        updateMasterNode();
        updateThisNodeInformation();
        removeInactiveNodes();
    }

    protected void updateThisNodeInformation() {
        // update own node information
        NodeInformation nodeInfo = em.find(NodeInformation.class, mdmConfig.getJbossNodeName());
        // An entity found by em.find is managed, so its changes are flushed at commit. Only a new
        // entity needs persist.
        boolean persist = false;

        if (nodeInfo == null) {
            nodeInfo = new NodeInformation();
            persist = true;
            nodeInfo.setNodeName(mdmConfig.getJbossNodeName());
        }

        try {
            nodeInfo.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e1) {
            nodeInfo.setHostName("unknown host");
        }

        nodeInfo.setLastConnect(new Date());

        nodeInfo.setJavaVersion(SystemProperties.JAVA_VERSION);
        nodeInfo.setJavaVendor(SystemProperties.JAVA_VENDOR);

        long jvmMaxMem = Runtime.getRuntime().maxMemory();
        if (jvmMaxMem > 0) {
            // The value is whole megabytes, for example 2147483648 bytes gives 2048.
            nodeInfo.setProcessMaxMemoryMbyte(jvmMaxMem / 1024 / 1024);
        }

        nodeInfo.setOsDescription(SystemProperties.OS_NAME);
        nodeInfo.setOsArch(SystemProperties.OS_ARCH);
        nodeInfo.setOsPatchLevel(SystemProperties.OS_VERSION);

        try {
            String smcVersion = getSmcVersion();
            // A null version leaves the stored value unchanged. An exception blanks it instead.
            if (smcVersion != null) {
                nodeInfo.setVersion(smcVersion);
            }
        } catch (Exception e) {
            nodeInfo.setVersion("");
        }

        if (persist) {
            em.persist(nodeInfo);
        }
    }

    public String getSmcVersion() {
        return MdmSystemConfiguration.getSmcVersionFromResources();
    }

    public Collection<NodeInformation> getAllActiveNodes() {
        return this.allActiveNodes;
    }

    /**
     * Every node must have an unique name.
     *
     * @return true if we are the master node
     */
    public boolean isMasterNode() {
        // Returns false while masterNode is null.
        return mdmConfig.getJbossNodeName().equals(masterNode);
    }

    /**
     * Gets the node name of a random active node
     *
     * @return random node
     */
    public String getRandomActiveNodeName() {
        Collection<NodeInformation> nodeInformations = getAllActiveNodes();
        NodeInformation[] activeNodes = new NodeInformation[nodeInformations.size()];
        activeNodes = nodeInformations.toArray(activeNodes);
        // Throws if no node is active, because nextInt(0) rejects a zero bound.
        return activeNodes[this.random.nextInt(activeNodes.length)].getNodeName();
    }

    /**
     * @return true on the master node while the post deployment work of the running version is pending
     */
    public boolean isPostDeploymentWorkRequired() {
        return this.postDeploymentWorkRequired && isMasterNode();
    }

    /**
     * Records the post deployment work of the running version as done.
     */
    @Lock(LockType.WRITE)
    public void finishCentralPostDeploymentWork() {
        mdmConfig.setConfiguration(CORE_POST_DEPLOYMENT_VERSION, getSmcVersion(), "system");
        this.postDeploymentWorkRequired = false;
    }

    /**
     * Drops the pending flag without recording the work as done, so the next start tries again.
     */
    @Lock(LockType.WRITE)
    public void removeCentralPostDeploymentWorkFlag() {
        this.postDeploymentWorkRequired = false;
    }
}
