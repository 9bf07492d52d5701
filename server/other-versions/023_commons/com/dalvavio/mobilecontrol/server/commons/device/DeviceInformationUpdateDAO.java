/*
 * Brings a Device's OS and model name in line with what the device reports, inside a transaction
 * the caller must already hold, since MANDATORY makes the container reject calls made outside one.
 * updateDeviceOs swaps the device's Os for one matching the reported version and creates that Os
 * row if needed. updateIosModelName stores model properties, looks up or inserts a DeviceModel row
 * and sets the model name, falling back to setSimpleModelName. The passed Device is changed in
 * memory, and lookup failures in the first two methods are logged and swallowed.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMTools;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceInformationUpdateDAO {

    private static final Logger LOGGER = Logger.getLogger(DeviceInformationUpdateDAO.class);

    @Inject
    private ManagedObjectHandlerBean managedObjectHandlerBean;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private SessionContext sc;

    /**
     * looks up and persists the correct os.
     * 
     * @param device
     * @param version
     * @param osPrefix
     *            e.g. windows, android etc.
     */
    public void updateDeviceOs(final Device device, final String version, final String osPrefix) {
        // Nothing is done for a null device or a null or empty version, so the device keeps its
        // Os.
        if (device == null || version == null || version.isEmpty()) {
            return;
        }
        // device.getOs() and its version must be non-null here, because they are read outside the
        // try; an unchanged version skips the lookup entirely.
        if (!device.getOs().getVersion().equals(version)) {
            try {
                Os os = null;
                // Check if a corresponding Os entity can be
                // found for the given platform and version
                final TypedQuery<Os> tq = em.createNamedQuery("Os.selectByVersionAndPlatform", Os.class);
                // The platform comes from the device's current Os, both for the lookup and for a
                // new row, so the device stays on the same platform.
                tq.setParameter("param1", device.getOs().getPlatform());
                tq.setParameter("param2", version);
                final List<Os> resultList = tq.getResultList();
                if (resultList == null || resultList.isEmpty()) {

                    // Create new Os and persist it
                    os = new Os();
                    os.setPlatform(device.getOs().getPlatform());
                    os.setVersion(version);
                    // The name is the prefix, a space and the version: for example, osPrefix
                    // "android" and version "9" give "android 9".
                    os.setName(osPrefix + " " + os.getVersion());
                    // The new Os is persisted in the caller's transaction so the device can point
                    // at it; when rows do match, the first one is used instead.
                    em.persist(os); 
                } else {
                    // Found corresponding Os entity for
                    // the given platform and version
                    os = resultList.get(0);
                }
                // This is reached only without an exception; on any failure the error is logged
                // and the device keeps its old Os.
                device.setOs(os);
            } catch (final Exception e) {
                LOGGER.error("could not update os for " + device + " and os-version " + version + " with os-prefix "
                        + osPrefix, e);
            }
        }
    }

    /**
     * save apple friendly model name, made of manufacturer name and display
     * name of the matching device model
     * 
     * @param device
     * @param modelName
     */
    public void updateIosModelName(final Device device, final String modelName) {
        LOGGER.debug("updateModelName()");

        // IOSMDMTools reduces the reported model name to the model value that every lookup below
        // uses.
        final String model = IOSMDMTools.getModelFromModelName(modelName);
        // Both mapper properties are set before the try, so they are kept even if the DeviceModel
        // lookup or insert fails.
        device.setProperty("ModelMapperModel", model, DevicePropertyType.server);
        device.setProperty("ModelMapperManufacturer", "apple".toLowerCase(), DevicePropertyType.server);

        try {
            final TypedQuery<DeviceModel> tq =
                    em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel", DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", "apple");
            tq.setParameter("paramModel", model);
            final List<DeviceModel> result = tq.getResultList();
            if (result == null || result.isEmpty()) {
                // insert new model info
                final DeviceModel deviceModel = new DeviceModel();
                deviceModel.setManufacturer("apple");

                // A new row is filed under platform ios, inserted by system, with no manufacturer
                // name or display name set.
                deviceModel.setPlatform(OsPlatform.ios);
                deviceModel.setModel(model);
                deviceModel.setInsertedBy("system");
                deviceModel.setInsertDate(new Date());
                em.persist(deviceModel);
                // Because the new row has no names yet, the model name comes from the ProductName
                // lookup instead.
                setSimpleModelName(device);
            } else {
                final String manufacturerName = result.get(0).getManufacturerName();
                final String displayName = result.get(0).getDisplayName();
                // Both names must be non-empty, otherwise the ProductName lookup decides; for
                // example, manufacturer name "M" and display name "D" give the model name "M D".
                if (manufacturerName == null || manufacturerName.isEmpty() || displayName == null
                        || displayName.isEmpty()) {
                    setSimpleModelName(device);
                } else {
                    device.setModelName(manufacturerName + " " + displayName);
                }
            }
        } catch (final Exception e) {
            // Any exception, including one thrown from setSimpleModelName, is logged here, and the
            // model name may then stay unchanged.
            LOGGER.error("could not update model name for " + device + " and model " + model, e);
        }

    }

    /**
     * save simple model name, looked up by the product name property of the
     * device
     * 
     * @param device
     */
    public void setSimpleModelName(final Device device) {
        // The ProductName property serves as the model value, always with manufacturer apple; this
        // method has no try, so a direct caller sees any query exception.
        final String productName = device.getPropertyValue("ProductName");
        if (productName != null && !productName.isEmpty()) {
            final TypedQuery<DeviceModel> tq =
                    em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel", DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", "apple");
            tq.setParameter("paramModel", productName);

            final List<DeviceModel> result = tq.getResultList();

            if (result != null && !result.isEmpty()) {
                final String manufacturerName = result.get(0).getManufacturerName();
                final String displayName = result.get(0).getDisplayName();
                // The model name is set only when a matching row has both names non-empty;
                // otherwise it is left as it was.
                if (manufacturerName != null && !manufacturerName.isEmpty() && displayName != null
                        && !displayName.isEmpty()) {
                    device.setModelName(manufacturerName + " " + displayName);
                }
            }
        }
    }

}
