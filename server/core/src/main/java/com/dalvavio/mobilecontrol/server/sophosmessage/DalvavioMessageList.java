/*
 * Returns the vendor messages whose validity window contains the current time, then drops those
 * whose version bounds exclude this server's version. The query runs without a container
 * transaction. A failure to read the server version is logged and leaves the list filtered only by
 * date.
 */
package com.dalvavio.mobilecontrol.server.sophosmessage;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.logging.Logger;

/**
 * Stateless gateway for the vendor messages.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class DalvavioMessageList implements Serializable {

    private static final long serialVersionUID = 3597017404290893218L;

    private static final Logger LOGGER = Logger.getLogger(DalvavioMessageList.class);

    @PersistenceContext
    private EntityManager em;

    /**
     * @return the messages valid now that apply to this server's version
     */
    public List<DalvavioMessage> list() {
        final TypedQuery<DalvavioMessage> tq = em.createNamedQuery(DalvavioMessage.NQ_SELECT_ALL_WITH_VALIDFROM_AND_VALIDTO, DalvavioMessage.class);
        final Date now = new Date();
        // Both parameters get the same instant, which selects rows with validFrom <= now <=
        // validTo.
        tq.setParameter("param1", now);
        tq.setParameter("param2", now);
        // The result is copied into an ArrayList because removeUnusedVersions removes elements,
        // and a query result list need not support removal.
        final List<DalvavioMessage> result = new ArrayList<>(tq.getResultList());
        String serverVersion = null;
        try {
            serverVersion = ClusterNodeController.getSmcVersion();
        } catch (Exception e) {
            LOGGER.error("could not load smc server version", e);
        }
        // When the version is unknown, every date-valid message is returned.
        if (serverVersion != null) {
            removeUnusedVersions(result, serverVersion);
        }
        return result;
    }

    /**
     * Removes the messages whose minimum version lies above, or maximum version below, the server
     * version; only major, minor and incremental version of the server version count.
     */
    static void removeUnusedVersions(final List<DalvavioMessage> messages, final String serverVersion) {
        // Spaces are stripped first, and then only the major, minor and incremental parts are
        // kept. For example, "5.1.3-SNAPSHOT" compares as 5.1.3, so a qualifier or build number
        // cannot shift the comparison.
        final DefaultArtifactVersion actual = new DefaultArtifactVersion(serverVersion.replaceAll(" ", ""));
        final DefaultArtifactVersion server = new DefaultArtifactVersion(
            actual.getMajorVersion() + "." + actual.getMinorVersion() + "." + actual.getIncrementalVersion());
        // A message is kept when the server version lies within its bounds, inclusive. With server
        // 5.1.3, a message with min 5.1.0 and max 5.1.3 stays, while one with min 5.2 is removed
        // because 5.1.3 < 5.2.0.
        messages.removeIf(message -> (isSet(message.getMinVersion()) && server.compareTo(version(message.getMinVersion())) < 0)
            || (isSet(message.getMaxVersion()) && server.compareTo(version(message.getMaxVersion())) > 0));
    }

    // Null and empty both count as no bound, so that side of the check is skipped.
    private static boolean isSet(final String version) {
        return version != null && !version.isEmpty();
    }

    private static DefaultArtifactVersion version(final String version) {
        return new DefaultArtifactVersion(version.replaceAll(" ", ""));
    }
}
