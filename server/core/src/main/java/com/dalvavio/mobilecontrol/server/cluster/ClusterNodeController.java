/*
 * Keeps this server's view of the cluster: which node holds the master entry in the MdmSystem
 * table, and which nodes have reported within the last two minutes. At startup, and then every
 * minute at second 20, updateNodeInformation claims or refreshes the master entry, writes this
 * node's heartbeat row and, on the master, deletes stale node rows. At second 40,
 * reloadNodeInformation reads the master name and the active node list back into the fields
 * masterNode and allActiveNodes. isMasterNode, getAllActiveNodes and getRandomActiveNodeName
 * answer from those cached fields, so they can lag the database by up to a minute.
 */
package com.dalvavio.mobilecontrol.server.cluster;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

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

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

@Startup
@Singleton
@DependsOn(value = {"MdmSystemConfiguration"})
@Interceptors(value = {DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@Lock(LockType.READ)
public class ClusterNodeController implements Serializable {
           
    // Conditional takeover: the row for param3 gets this node's name and the current time only
    // when its last update is older than param4 or it already names this node (param5). A master
    // that keeps refreshing therefore holds the entry, and a silent one loses it after the cutoff.
    protected static final String UPDATE_MASTER_NODE_QUERY = "UPDATE MdmSystem SET value=:param1, updateDate=:param2 where paramKey=:param3 and (updateDate < :param4 or value=:param5)";
        
    protected static final String SELECT_MASTER_NODE_QUERY = "SELECT this.value FROM MdmSystem this where this.paramKey=:param1";
    
    // Key of the MdmSystem row that stores the master node's name, used as paramKey by both
    // queries.
    protected static final String CORE_MASTER_NODE = "core.masterNode";    
	private static final long serialVersionUID = -3248077685258758292L;

	/**
     * name of the cluster master node in MdmSystem
     */
    public static final String PARAM_CLUSTER_MASTER_NODE = "clusterMasterNode";
	    
    @Inject
    private Logger logger;

    @PersistenceContext
    protected EntityManager em;
        
    // Master name cached by the last reload; it is null until the first reload, so isMasterNode is
    // false until then.
    protected String masterNode;
    
    @Inject
    private MdmSystemConfiguration mdmConfig;
    
    protected Random random;
    
    // Snapshot of active nodes, replaced as a whole by each reload rather than updated in place.
    protected Collection<NodeInformation> allActiveNodes;
            
    @PostConstruct
    private void startup() {
        logger.info("starting cluster node controller");
        // Must be created before any caller asks for a random active node.
        random = new Random();
        
        // Updating before reloading lets the first reload already see this node's heartbeat and
        // any master entry it created or claimed.
        updateNodeInformation();
        reloadNodeInformation();
        
        logger.info("master node after start up is " + masterNode);
    }

    /**
     * reload master node and active node list every minute
     */
    @Schedule(minute = "*/1", second = "40", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Lock(LockType.WRITE)
    public void reloadNodeInformation() {
        
        // getSingleResult fails when no master row exists, so this relies on updateMasterNode
        // having run first and created the entry.
        TypedQuery<String> masterQuery = em.createQuery(SELECT_MASTER_NODE_QUERY, String.class);
        masterQuery.setParameter("param1", CORE_MASTER_NODE);
        String masterNodeDB = masterQuery.getSingleResult();
        if(!StringUtils.equals(masterNode, masterNodeDB)) {
            logger.info("master node changed from \"" + masterNode + "\" to \"" + masterNodeDB + "\"");
        }
        masterNode = masterNodeDB;
        
        // A node counts as active if its last connect lies within the last 120 s. With heartbeats
        // every 60 s, a node reporting 100 s ago still counts, while one silent for 130 s does
        // not.
        Date lastConnectParam = new Date(System.currentTimeMillis() - 120 * 1000l);
        TypedQuery<NodeInformation> tq = em.createNamedQuery(
                "NodeInformation.selectAllLastConnectGreaterThan", NodeInformation.class);
        tq.setParameter("param1", lastConnectParam);
        this.allActiveNodes = tq.getResultList();        
    }
    
    /**
     * take over the master node entry if it is outdated, or refresh it if this
     * node already is the master
     */
    protected void updateMasterNode() {
        java.util.Date now = new java.util.Date();
        // The 110 s takeover cutoff exceeds the 60 s refresh period. For example, if a master
        // refreshed at t=0 and then stopped, another node running at t=115 sees an age of 115 s
        // and takes over.
        java.util.Date lastUpdate = new java.util.Date(System.currentTimeMillis()- 110*1000l);
        Query updateMasterQuery = em.createQuery(UPDATE_MASTER_NODE_QUERY);
        updateMasterQuery.setParameter("param1", mdmConfig.getJbossNodeName());
        updateMasterQuery.setParameter("param2", now);
        updateMasterQuery.setParameter("param3", CORE_MASTER_NODE);
        updateMasterQuery.setParameter("param4", lastUpdate);
        updateMasterQuery.setParameter("param5", mdmConfig.getJbossNodeName());
        // This is nonzero when this node claimed or refreshed the entry, and 0 when another node's
        // recent entry blocks it or no row exists yet.
        int resultCount = updateMasterQuery.executeUpdate();

        // On an empty database there is no entry to take over yet: the first node creates it.
        if (resultCount == 0 && em.createQuery(SELECT_MASTER_NODE_QUERY, String.class)
                .setParameter("param1", CORE_MASTER_NODE).getResultList().isEmpty()) {
            // The row is flushed right away so that later queries in this transaction, including
            // the master-name select, find it.
            MdmSystem masterNodeEntry = new MdmSystem();
            masterNodeEntry.setParamKey(CORE_MASTER_NODE);
            masterNodeEntry.setValue(mdmConfig.getJbossNodeName());
            masterNodeEntry.setInsertedBy(Base.UPDATED_BY_SYSTEM);
            em.persist(masterNodeEntry);
            em.flush();
        }
        
        // masterNode still holds the name from the previous reload, so this logs when this node
        // has just taken the entry over from another node, or claimed it at startup.
        if (resultCount > 0 && !isMasterNode()) {
            logger.info("master node entry updated");
        }
    }
    
    protected void removeInactiveNodes() {
        // Only the node whose cached master name matches deletes rows. It uses the same 120 s
        // window as the reload, so a node is removed exactly once it no longer counts as active.
        if (isMasterNode()) {
            // remove inactive cluster nodes
            Date lastConnectParam = new Date(System.currentTimeMillis() - 120 * 1000l);
            TypedQuery<NodeInformation> tq = em.createNamedQuery(
                    "NodeInformation.selectAllLastConnectLowerThan", NodeInformation.class);
            tq.setParameter("param1", lastConnectParam);
            List<NodeInformation> inactiveNodes = tq.getResultList();
            for (NodeInformation inactiveNode : inactiveNodes) {
                logger.info("remove inactive node \"" + inactiveNode.getNodeName() + "\"");
                em.remove(inactiveNode);
            }
        }
    }
        
    // Runs 20 s before the reload at second 40, so each reload sees this minute's heartbeats and
    // master claim. All three steps share one new transaction.
    @Schedule(minute = "*/1", second = "20", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateNodeInformation() {
        updateMasterNode();
        
        updateThisNodeInformation();
          
        removeInactiveNodes();
    }
    
    // Upserts this node's row, keyed by node name. lastConnect is the heartbeat that the active
    // and inactive node queries filter on. A row that was found is managed, so its changes are
    // written at commit without a persist call.
    protected void updateThisNodeInformation() {
        /*
         * update last connect date of this node
         */
        NodeInformation nodeInfo = em.find(NodeInformation.class, mdmConfig.getJbossNodeName());
        boolean persist = false;
        if (nodeInfo == null) {
            nodeInfo = new NodeInformation();
            persist = true;
            nodeInfo.setNodeName(mdmConfig.getJbossNodeName());
        }
        try {
            nodeInfo.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            nodeInfo.setHostName("unknown host");
        }
        nodeInfo.setLastConnect(new Date());
        nodeInfo.setJavaVersion(System.getProperty("java.version"));
        nodeInfo.setJavaVendor(System.getProperty("java.vendor"));
        
        long jvmMaxMem = Runtime.getRuntime().maxMemory();
        if (jvmMaxMem > 0) {
            // Bytes are converted to MiB, e.g. 2147483648 / 1024 / 1024 = 2048.
            nodeInfo.setProcessMaxMemoryMbyte(jvmMaxMem / 1024 / 1024);
        }
        
        nodeInfo.setOsDescription(System.getProperty("os.name"));
        nodeInfo.setOsArch(System.getProperty("os.arch"));
        nodeInfo.setOsPatchLevel(System.getProperty("os.version"));
                                
        // A failing manifest scan stores an empty version. A null result, meaning no matching
        // manifest, leaves the stored version unchanged.
        try {
            String smcVersion = getSmcVersion();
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
    
    // Scans every MANIFEST.MF visible to the class loader and returns the Specification-Version of
    // the first manifest with the matching Specification-Title. " (rev X)" is appended when
    // Implementation-Version is present, e.g. "4.2 (rev 1234)". A matching manifest without a
    // version is passed over, and null means none qualified.
    public static String getSmcVersion() throws Exception {
        Enumeration<URL> resources = NodeInformation.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (resources.hasMoreElements()) {
            try (InputStream in = resources.nextElement().openStream()) {
                Manifest manifest = new Manifest(in);
                Attributes attributes = manifest.getMainAttributes();
                String title = attributes.getValue("Specification-Title");
                if (title != null) {
                    if ("Dalvavio Mobile Control Core".equals(title)) {
                        String version = attributes.getValue("Specification-Version");
                        String revision = attributes.getValue("Implementation-Version");
                        if (version != null && revision != null) {
                            return version + " (rev " + revision + ")";
                        } else if (version != null) {
                            return version;
                        }                        
                    }
                }
            } catch (IOException ex) {
                // unreadable manifest, try the next one
            }
        }
        return null;
    }
          
    public Collection<NodeInformation> getAllActiveNodes() {
        return allActiveNodes;
    }
    
    public boolean isMasterNode() {
        // Compares this node's configured name with the cached master name, not with the database.
        return mdmConfig.getJbossNodeName().equals(masterNode);
    }    
        
    public String getRandomActiveNodeName() {
        Collection<NodeInformation> nodeInformations = getAllActiveNodes();
        NodeInformation[] nodeArray = nodeInformations.toArray(new NodeInformation[nodeInformations.size()]);
        // Each active node is equally likely to be picked. If the active list is empty, nextInt(0)
        // throws IllegalArgumentException.
        return nodeArray[random.nextInt(nodeArray.length)].getNodeName();
    }
    
}
