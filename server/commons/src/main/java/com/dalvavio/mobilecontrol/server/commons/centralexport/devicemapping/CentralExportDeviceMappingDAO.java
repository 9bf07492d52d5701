/*
 * Reads a device's central export mapping outside any transaction, since the class default
 * suspends a caller's transaction, and hands back an Optional so a missing row is not an error.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport.devicemapping;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class CentralExportDeviceMappingDAO {

    @PersistenceContext
    private EntityManager em;

    /**
     * @param deviceId local device id
     * @return the export mapping of the device, empty if it was never exported
     */
    public Optional<CentralExportDeviceMapping> getByDeviceIdOpt(Long deviceId) {
        // getResultList with findFirst gives an empty Optional when no row matches, where
        // getSingleResult would throw. With the device id as primary key, at most one row can
        // match.
        return em.createNamedQuery(CentralExportDeviceMapping.NQ_SELECT_BY_DEVICE_ID, CentralExportDeviceMapping.class)
                .setParameter("param1", deviceId)
                .getResultList().stream().findFirst();
    }
}
