package com.dalvavio.mobilecontrol.server.commons.cluster;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Reads the {@link NodeInformation} rows of the cluster. A node counts as active while its last
 * connect is at most two minutes old; the nodes write their row every minute.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Interceptors({DebugMethodCallInterceptor.class})
public class ClusterInformationDAO {

    private static final long ACTIVE_MILLIS = 120 * 1000L;

    @PersistenceContext
    private EntityManager em;

    public List<NodeInformation> getActiveNodes() {
        return em.createNamedQuery("NodeInformation.selectAllLastConnectGreaterThan", NodeInformation.class)
                .setParameter("param1", new Date(System.currentTimeMillis() - ACTIVE_MILLIS)).getResultList();
    }

    public List<NodeInformation> getInactiveNodes() {
        return em.createNamedQuery("NodeInformation.selectAllLastConnectLowerThan", NodeInformation.class)
                .setParameter("param1", new Date(System.currentTimeMillis() - ACTIVE_MILLIS)).getResultList();
    }
}
