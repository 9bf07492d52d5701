package com.dalvavio.mobilecontrol.server.clientapi;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

import org.jboss.logging.Logger;

/**
 * <p>
 *     This bean is used to update device information like the deviceOS and ManagedObject info.<br>
 *     The bean has the transaction attribute MANDATORY (thus, should be used inside a transactional
 *     method call environment)
 * </p>
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class DeviceInformationUpdateBean implements Serializable {

    private static final long serialVersionUID = 4835714653135440097L;

    @Inject
    private Logger logger;

    @Inject
    private ManagedObjectHandlerBean managedObjectHandlerBean;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private SessionContext sc;

    @Resource
    private TransactionSynchronizationRegistry tsr;

    /**
     * Updates the device OS if receivedOsVersion is not equal the current version of the {@link Os} object of the {@link Device}.
     * In this case, an {@link Os} object for the new version will be searched in the DB.If it is not found,
     * a new {@link Os} object will be created and will then be set on the device, additionally all managed objects
     * bound to the default {@link Os} for the current Platform will be updated to use the new {@link Os}
     * @param device the device which has to be updated with a new {@link Os} version.
     * @param receivedOsVersion the os version given from the device. If this is null or empty, no update takes place.
     * @param osPrefix the prefix, which is prepended to the version and which is then used as the name of the new {@link Os}
     */
    public void updateDeviceOs(final Device device, final String receivedOsVersion, final String osPrefix) {

        // A null device, or a null or empty version, is a silent no-op. The device's current Os is
        // assumed non-null past this point.
        if(device == null || receivedOsVersion == null || receivedOsVersion.isEmpty()) {
            //ignore if device or os version is not given
            return;
        }

        // An exact, case-sensitive string match counts as unchanged, so "1.0" and "1.0.0" are
        // treated as different versions.
        if(device.getOs().getVersion().equals(receivedOsVersion)) {
            //ignore if nothing has changed
            return;
        }

        try {
            //get info about OS, which device sends
            Os os = null;
            // The lookup uses the platform of the device's current Os, so a device never moves to
            // another platform here.
            TypedQuery<Os> tq = em.createNamedQuery("Os.selectByVersionAndPlatform", Os.class);
            tq.setParameter("param1", device.getOs().getPlatform());
            tq.setParameter("param2", receivedOsVersion);
            List<Os> osList = tq.getResultList();

            // An Os is created only when none exists for this platform and version. Otherwise the
            // first match is reused.
            if (osList == null || osList.isEmpty()) {
                os = new Os();
                os.setPlatform(device.getOs().getPlatform());
                os.setVersion(receivedOsVersion);
                // For example, prefix "X" and version "2.1" give the name "X 2.1". A null prefix
                // yields "null 2.1".
                os.setName(osPrefix + " " + os.getVersion());
                em.persist(os);

                //managed objects bound to the default OS of the platform also get the new OS
                Os defaultOsForCurrentPlatform = getDefaultOs(device.getOs().getPlatform());
                if (defaultOsForCurrentPlatform != null ){
                    final List<ManagedObject> managedObjectsWithDefaultOs = listByOsId(defaultOsForCurrentPlatform.getOsId());
                    if(managedObjectsWithDefaultOs != null && ! managedObjectsWithDefaultOs.isEmpty()) {
                        //Create new managedobject revisions asynchronously!
                        final DeviceInformationUpdateBean me = sc.getBusinessObject(DeviceInformationUpdateBean.class);
                        final Os newOs = os;
                        // The proxy is handed on so that the async loop can also call through it,
                        // giving each managed object its own REQUIRES_NEW transaction.
                        // The updates start only after the current transaction has committed.
                        tsr.registerInterposedSynchronization(new Synchronization() {
                            @Override
                            public void beforeCompletion() {
                            }

                            @Override
                            public void afterCompletion(int status) {
                                if (status == Status.STATUS_COMMITTED) {
                                    me.updateAllManagedObjectsOss(managedObjectsWithDefaultOs, newOs, me);
                                }
                            }
                        });
                    }
                }
            } else {
                os = osList.get(0);
            }
            device.setOs(os);
        } catch (Exception e) {
            logger.error("could not update os for " + device + " and os-version " + receivedOsVersion + " with os-prefix " + osPrefix, e);
        } 
    }

    /**
     * Creates a managedObjectRevision for every managedObjectId.
     * @param managedObjectsWithDefaultOs List of managedObjects, that will be updated.
     * @param os The OS that will be used in the update.
     * @param me a handle on this object, through which every managed object is updated in its own new transaction.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void updateAllManagedObjectsOss(final List<ManagedObject> managedObjectsWithDefaultOs,
                                           final Os os,
                                           final DeviceInformationUpdateBean me) {
        // This runs without a transaction. Each object commits or fails on its own, so one failure
        // does not undo the others.
        for (ManagedObject managedObject : managedObjectsWithDefaultOs) {
            // Only the id crosses into the new transaction. The entity is re-read there rather
            // than reusing the caller's instance.
            me.updateManagedObjectOss(managedObject.getManagedObjectId(), os);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateManagedObjectOss(final Long managedObjectId,
                                       final Os os){
        try{
            // find returns null for a missing id. The resulting NullPointerException is caught
            // below, and only this object is skipped.
            ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);
            managedObject.setUpdatedBy("system");
            managedObject.setUpdateDate(new Date());
            // The revision grows by one per update, for example 4 becomes 5.
            managedObject.setRevision(managedObject.getRevision() + 1L);
            managedObject.getOss().add(os);
            // The checksum is computed after all field changes, so it covers the added Os and the
            // new revision.
            String checksum = ManagedObjectUtils.calculateObjectChecksum(managedObject);

            managedObject.setChecksum(checksum);

            managedObjectHandlerBean.createUpdateRevision(managedObject);
        }catch(Exception e){
            // Only the message is logged at error level. The stack trace appears only when debug
            // logging is on.
            logger.error("Failed creating managedObjectRevision for " + managedObjectId + ": " +e.getMessage());
            logger.debug("Stacktrace:", e);
        }
    }


    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    private Os getDefaultOs(final OsPlatform osPlatform){
        TypedQuery<Os> tq = em.createNamedQuery("OS.selectDefaultOs", Os.class);
        tq.setParameter("param1", osPlatform);
        //note, that this will return null, if there is not exactly one entry
        List<Os> result = tq.getResultList();
        return result.size() == 1 ? result.get(0) : null;
    }


    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    private List<ManagedObject> listByOsId(final Long osId){
        TypedQuery<ManagedObject> tq = em.createNamedQuery("ManagedObject.listByOs", ManagedObject.class);
        tq.setParameter("param1", osId);
        return tq.getResultList();
    }
}
