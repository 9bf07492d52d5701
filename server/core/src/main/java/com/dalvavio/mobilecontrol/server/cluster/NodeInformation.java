/*
 * A JPA entity stored in the nodeinformation table, with one row per node name. It records the
 * node's host, last heartbeat time, JVM and OS details, and software version.
 * ClusterNodeController finds and updates its own row on each heartbeat, or creates the row when
 * none exists. The two named queries split the rows by lastConnect against a cutoff: rows newer
 * than the cutoff are listed as active, older ones are selected for removal.
 */
package com.dalvavio.mobilecontrol.server.cluster;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One node of the cluster, written by its {@link ClusterNodeController} every minute. A node whose
 * last connect is older than two minutes counts as inactive.
 */
@Entity
@Table(name = "nodeinformation")
@NamedQueries({
    // The active list is sorted by nodeName, so a random pick over it sees the same order on every
    // node. The removal query needs no order.
    @NamedQuery(name = "NodeInformation.selectAllLastConnectGreaterThan", query = "select this from NodeInformation this where this.lastConnect > :param1 order by this.nodeName"),
    @NamedQuery(name = "NodeInformation.selectAllLastConnectLowerThan", query = "select this from NodeInformation this where this.lastConnect < :param1")
})
public class NodeInformation implements Serializable {

    private static final long serialVersionUID = 2519068573418720651L;

    // The primary key. em.find looks a node up by its name, so two nodes with the same name share
    // one row.
    @Id
    @Column(name = "nodename")
    private String nodeName;

    @Column(name = "hostname")
    private String hostName;

    // Both named queries compare strictly, so a lastConnect exactly equal to the cutoff matches
    // neither the active nor the removal query.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "lastconnect")
    private Date lastConnect;

    @Column(name = "javaversion")
    private String javaVersion;

    @Column(name = "javavendor")
    private String javaVendor;

    // A Long rather than a long, so it stays null on a new row when the JVM reports no positive
    // max memory.
    @Column(name = "processmaxmemorymbyte")
    private Long processMaxMemoryMbyte;

    @Column(name = "osdescription")
    private String osDescription;

    @Column(name = "osarch")
    private String osArch;

    @Column(name = "ospatchlevel")
    private String osPatchLevel;

    // Empty when reading the manifest version failed. Left unchanged when no matching manifest was
    // found.
    @Column(name = "version")
    private String version;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Date getLastConnect() {
        return lastConnect;
    }

    public void setLastConnect(Date lastConnect) {
        this.lastConnect = lastConnect;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public void setJavaVendor(String javaVendor) {
        this.javaVendor = javaVendor;
    }

    public Long getProcessMaxMemoryMbyte() {
        return processMaxMemoryMbyte;
    }

    public void setProcessMaxMemoryMbyte(Long processMaxMemoryMbyte) {
        this.processMaxMemoryMbyte = processMaxMemoryMbyte;
    }

    public String getOsDescription() {
        return osDescription;
    }

    public void setOsDescription(String osDescription) {
        this.osDescription = osDescription;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getOsPatchLevel() {
        return osPatchLevel;
    }

    public void setOsPatchLevel(String osPatchLevel) {
        this.osPatchLevel = osPatchLevel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Only the key, host and last connect are included. The JVM, OS and version fields are
        // left out.
        return "NodeInformation [nodeName=" + nodeName + ", hostName=" + hostName + ", lastConnect=" + lastConnect + "]";
    }
}
