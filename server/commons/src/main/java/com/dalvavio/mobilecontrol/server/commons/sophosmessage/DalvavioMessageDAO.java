package com.dalvavio.mobilecontrol.server.commons.sophosmessage;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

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
 * Methods run without a container transaction; if the caller has one, it is suspended for the
 * call.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class DalvavioMessageDAO {
    private final static Logger LOGGER = Logger.getLogger(DalvavioMessageDAO.class);

    @PersistenceContext
    private EntityManager em;

    /**
     * return List of DalvavioMessage
     *
     * @return List of DalvavioMessage
     */
    public List<DalvavioMessage> list() {
        // get all DalvavioMessage which are inside the interval 'validFrom' - 'validTo'
        final TypedQuery<DalvavioMessage> tq = em
                .createNamedQuery("DalvavioMessage.NQ_SELECT_ALL_WITH_VALIDFROM_AND_VALIDTO", DalvavioMessage.class);

        // when both parameters are the same, the list will get all messages that are currently valid
        Date date = new Date();
        tq.setParameter("param1", date);
        tq.setParameter("param2", date);

        List<DalvavioMessage> result = tq.getResultList();
        // Version filtering is skipped only when the version is null. The failure path in
        // getServerVersion returns an empty string, not null.
        if (getServerVersion() != null) {
            removeUnusedVersions(result, getServerVersion());
        }
        return result;
    }

    // Removes entries from the given list in place, so the list must be modifiable. Spaces are
    // stripped before parsing, so "5. 1. 0" parses as 5.1.0.
    protected void removeUnusedVersions(List<DalvavioMessage> messages, String serverVersion) {
        StringBuilder versionBuilder = new StringBuilder();

        DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(serverVersion.replaceAll(" ", ""));
        // Only major, minor and incremental version of the server version take part in the comparison.
        // Other parts of the version string do not affect filtering.
        versionBuilder.append(actualVersion.getMajorVersion());
        versionBuilder.append(".");
        versionBuilder.append(actualVersion.getMinorVersion());
        versionBuilder.append(".");
        versionBuilder.append(actualVersion.getIncrementalVersion());
        // Matches are collected first and removed after the loop. Removing from the list while the
        // for-each runs over it would throw a ConcurrentModificationException.
        List<DalvavioMessage> toRemove = new ArrayList<DalvavioMessage>();
        DefaultArtifactVersion shortServerVersion = new DefaultArtifactVersion(versionBuilder.toString());
        for (DalvavioMessage message : messages) {

            // only check for min version, if available
            if (!(message.getMinVersion() == null || message.getMinVersion().isEmpty())) {
                DefaultArtifactVersion minVersion = new DefaultArtifactVersion(message.getMinVersion().replaceAll(" ", ""));
                // A message below its minimum is dropped. The continue skips the maximum check, so
                // the message is not added twice.
                if (shortServerVersion.compareTo(minVersion) < 0) {
                    toRemove.add(message);
                    continue;
                }
            }

            // only check for max version, if available
            if (!(message.getMaxVersion() == null || message.getMaxVersion().isEmpty())) {
                DefaultArtifactVersion maxVersion = new DefaultArtifactVersion(message.getMaxVersion().replaceAll(" ", ""));
                // Both bounds are inclusive: a server version equal to the minimum or the maximum
                // keeps the message.
                if (shortServerVersion.compareTo(maxVersion) > 0) {
                    toRemove.add(message);
                }
            }

        }
        messages.removeAll(toRemove);
    }

    /**
     * Retrieve current SMC version.
     *
     * @return current version of SMC, or an empty string if it could not be loaded
     */
    protected String getServerVersion() {
        String smcVersion;
        // Any exception is logged and turned into an empty string, so callers never see the
        // failure.
        try {
            smcVersion = MdmSystemConfiguration.getSmcVersion();
        } catch (Exception e) {
            LOGGER.error("could not load smc server version", e);
            smcVersion = "";
        }
        return smcVersion;
    }

}
