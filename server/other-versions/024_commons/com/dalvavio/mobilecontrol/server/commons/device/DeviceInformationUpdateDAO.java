/*
 * Updates stored device details inside a transaction the caller must already have, since the
 * MANDATORY attribute makes the container reject calls without one. updateDeviceOs moves a device
 * to the Os row matching its platform and a new version, creating that row if none exists.
 * updateIosModelName records the mapped model as server properties and looks up a readable name in
 * the DeviceModel table. It registers unseen models and falls back to setSimpleModelName, which
 * tries the device's ProductName property as the model key. The two update methods log and swallow
 * errors, while setSimpleModelName lets them propagate.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMTools;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * The DeviceInformationUpdateDAO updates different Device Information.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors({ DebugMethodCallInterceptor.class })
public class DeviceInformationUpdateDAO {

    private static final Logger LOGGER = Logger.getLogger(DeviceInformationUpdateDAO.class);

    @PersistenceContext
    private EntityManager em;

    @Resource
    private SessionContext sc; //NOSONAR
    
    /**
     * Update the OS for a device
     *
     * @param device
     *            Device to be updated
     * @param version
     *            the new OS version
     * @param osPrefix
     *            Prefix of the OS, that is inserted if we create a new OS-Name
     */
    public void updateDeviceOs(Device device, String version, String osPrefix) {

        // A null device, or a null or empty version, leaves the device untouched.
        if ((device == null) || (version == null) || (version.isEmpty())) {
            return;
        }

        // Nothing happens when the version is unchanged. This check sits outside the try, so the
        // device must already have an Os with a non-null version.
        if (!device.getOs().getVersion().equals(version)) {
            try {
                Os os = null;

                TypedQuery<Os> tq = em.createNamedQuery("Os.selectByVersionAndPlatform", Os.class);
                // The platform is taken from the current Os, so the device stays on its platform
                // and only the version changes.
                tq.setParameter("param1", device.getOs().getPlatform());
                tq.setParameter("param2", version);

                List<Os> resultList = tq.getResultList();
                if (resultList != null && !resultList.isEmpty()) {
                    // If several rows match, the first one returned is used.
                    os = resultList.get(0);
                } else {
                    // if no OS with matching version was found create a new one
                    os = new Os();
                    os.setPlatform(device.getOs().getPlatform());
                    os.setVersion(version);
                    // The name is the prefix, a space and the version; for example, prefix "OS"
                    // and version "10.2" give "OS 10.2".
                    os.setName(osPrefix + " " + os.getVersion());

                    em.persist(os);
                }
                device.setOs(os);
            } catch (Exception e) {
                // On failure the device keeps its previous Os.
                LOGGER.error("could not update os for " + device + " and os-version " + version + " with os-prefix " + osPrefix, e);
            }
        }
     }

    /**
     * Tries to update the model name for a device from the stored device
     * model mapping.
     *
     * @param device
     *            Device to be updated
     * @param modelName
     *            model name used as key in the mapping between the apple model
     *            number and readable modelName
     */
    public void updateIosModelName(Device device, String modelName) {
        LOGGER.debug("updateModelName()");

        String model = IOSMDMTools.getModelFromModelName(modelName);

        // These properties are set before the lookup, so they remain even if the lookup below
        // fails.
        device.setProperty("ModelMapperModel", model, DevicePropertyType.server);
        device.setProperty("ModelMapperManufacturer", "apple".toLowerCase(), DevicePropertyType.server);

        try {

            TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel",
                    DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", "apple");
            tq.setParameter("paramModel", model);

            List<DeviceModel> result = tq.getResultList();
            if (result == null || result.isEmpty()) {

                // Unseen models are registered without a manufacturer or display name set here. A
                // later lookup of the same model therefore finds this row but still takes the
                // ProductName fallback through the empty-name check.
                DeviceModel deviceModel = new DeviceModel();
                deviceModel.setManufacturer("apple");
                deviceModel.setPlatform(OsPlatform.ios);
                deviceModel.setModel(model);
                deviceModel.setInsertedBy("system");
                deviceModel.setInsertDate(new Date());

                em.persist(deviceModel);

                // unknown model: fall back to a lookup by the device's product name
                setSimpleModelName(device);

            } else {
                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();

                // Both names must be non-empty; otherwise the ProductName fallback is tried.
                if ((manufacturerName == null) || (manufacturerName.isEmpty()) || (displayName == null) || (displayName.isEmpty())) {
                    setSimpleModelName(device);
                    
                } else {
                    // For example, manufacturer "Maker" and display name "Tab 2" give "Maker Tab
                    // 2".
                    device.setModelName(manufacturerName + " " + displayName);
                }
            }

        } catch (Exception e) {
            LOGGER.error("could not update model name for " + device + " and model " + model, e);
        }
    }

    // Queries with the ProductName property in place of the model, still under manufacturer apple,
    // and sets the model name only when a row with both names is found. It never creates rows and
    // has no try, so when called from updateIosModelName its exceptions land in that method's
    // catch.
    public void setSimpleModelName(Device device) {
        String productName = device.getPropertyValue("ProductName");
        if (productName != null && !productName.isEmpty()) {

            TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel",
                    DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", "apple");
            tq.setParameter("paramModel", productName);

            List<DeviceModel> result = tq.getResultList();
            if (result != null && !result.isEmpty()) {

                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();

                if (!((manufacturerName == null) || (manufacturerName.isEmpty()) || (displayName == null) || (displayName
                        .isEmpty()))) {

                    device.setModelName(manufacturerName + " " + displayName);
                }
            }
        }        
    }
}
