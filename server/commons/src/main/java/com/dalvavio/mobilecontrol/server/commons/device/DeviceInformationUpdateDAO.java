/*
 * Keeps a Device's OS and model name in line with values the device reports, inside a transaction
 * the caller must already hold (MANDATORY). updateDeviceOs reuses the Os row matching the device's
 * platform and new version, or persists a new one. The iOS and macOS model methods store the
 * parsed model as server properties, look it up through searchForDeviceModel and, if the row is
 * missing or incomplete, fall back to a platform-specific simple name. Unknown models get a new
 * DeviceModel row. Exceptions inside the lookups are logged and swallowed, so a device may be left
 * partly updated.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * DAO zum Aktualisieren von Geraeteinformationen (OS und Modellname).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceInformationUpdateDAO {

    private static final Logger LOGGER = Logger.getLogger(DeviceInformationUpdateDAO.class);

    @PersistenceContext
    private EntityManager em;


    @Resource
    private SessionContext sc;

    /**
     * Aktualisiert das OS des Geraets, legt die OS-Version bei Bedarf neu an
     */
    public void updateDeviceOs(Device device, String osVersion, String osPrefix) {
        LOGGER.debug("updateDeviceOs()");

        // Null device or blank version makes the call a no-op.
        if (device == null || StringUtils.isBlank(osVersion)) {
            return;
        }

        // Runs outside the try block, so the device must already have an Os with a non-null
        // version. If the version is unchanged, nothing is queried or written.
        if (device.getOs().getVersion().equals(osVersion)) {
            return;
        }

        try {
            Os os = null;
            // Looks up by the device's current platform plus the new version; if several rows
            // match, the first one returned is used.
            TypedQuery<Os> tq = em.createNamedQuery("Os.selectByVersionAndPlatform", Os.class);
            tq.setParameter("param1", device.getOs().getPlatform());
            tq.setParameter("param2", osVersion);

            List<Os> resultList = tq.getResultList();
            if (CollectionUtils.isNotEmpty(resultList)) {
                os = resultList.get(0);
            } else {
                os = new Os();
                os.setPlatform(device.getOs().getPlatform());
                os.setVersion(osVersion);
                // The name is prefix, space, version: prefix "X" and version "2.1" give "X 2.1". A
                // null prefix becomes the text "null".
                os.setName(osPrefix + " " + os.getVersion());

                // Persisted in the caller's transaction so later updates for the same platform and
                // version find this row and reuse it.
                em.persist(os);
            }

            device.setOs(os);

        } catch (Exception e) {
            LOGGER.error("could not update os for " + device + " and os-version " + osVersion + " with os-prefix " + osPrefix, e);
        }

    }

    /**
     * Ermittelt das aktuelle Device-Model bei iOS Geraeten
     *
     * @param device    Geraet
     * @param modelName Name (ModelName) des Geraets
     */
    public void updateIosModelName(Device device, String modelName) {

        LOGGER.debug("updateIosModelName()");

        // Both server properties are set before the lookup, so they remain even when the lookup
        // below throws.
        String model = IOSMDMTools.getModelFromModelName(modelName);
        device.setProperty("ModelMapperModel", model, DevicePropertyType.server);
        device.setProperty("ModelMapperManufacturer", "apple", DevicePropertyType.server);

        try {
            // The lookup uses the device's current Os platform, while an unknown model is
            // persisted under ios.
            List<DeviceModel> result = searchForDeviceModel(model, device.getOs().getPlatform());

            if (CollectionUtils.isNotEmpty(result)) {
                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();

                // A usable name needs both parts non-blank, for example manufacturer "M" and
                // display name "D" give "M D". Otherwise the ProductName fallback is tried.
                if (StringUtils.isNotBlank(manufacturerName) && StringUtils.isNotBlank(displayName)) {
                    device.setModelName(manufacturerName + " " + displayName);
                } else {
                    setIosSimpleModelName(device);
                }
            } else {
                // Later calls for the same model find this new row and take the fallback until its
                // manufacturer and display names are filled in.
                persistNewAppleDeviceModel(model, OsPlatform.ios);
                setIosSimpleModelName(device);
            }
        } catch (Exception e) {
            LOGGER.error("could not update model name for " + device + " and model " + model, e);
        }
    }

    /**
     * Ermittelt das aktuelle Device-Model bei MacOS Geraeten
     *
     * @param device    Geraet
     * @param modelName Name (ModelName) des Geraets
     */
    public void updateMacOsModelName(Device device, String modelName) {

        LOGGER.debug("updateMacOsModelName()");

        // Same flow as the iOS method, except the fallback uses the ModelName property and new
        // rows are stored under macos.
        String model = IOSMDMTools.getModelFromModelName(modelName);
        device.setProperty("ModelMapperModel", model, DevicePropertyType.server);
        device.setProperty("ModelMapperManufacturer", "apple",
                DevicePropertyType.server);

        try {
            List<DeviceModel> result = searchForDeviceModel(model, device.getOs().getPlatform());

            if (CollectionUtils.isNotEmpty(result)) {
                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();

                if (StringUtils.isNotBlank(manufacturerName) && StringUtils.isNotBlank(displayName)) {
                    device.setModelName(manufacturerName + " " + displayName);
                } else {
                    setMacOsSimpleModelName(device);
                }
            } else {
                // The new row is keyed by the parsed model and the macOS platform.
                persistNewAppleDeviceModel(model, OsPlatform.macos);
                setMacOsSimpleModelName(device);
            }
        } catch (Exception e) {
            LOGGER.error("could not update model name for " + device + " and model " + model, e);
        }
    }

    /**
     * Wird noetig, wenn das Geraet ein unbekanntest Device-Model in iOS nutzt,
     * dann kann gut versucht werden das simple "ProductName" Property zu nutzen
     */
    public void setIosSimpleModelName(Device device) {
        // The ProductName property is used as a model key for a second lookup. If it is blank,
        // nothing matches, or the names are incomplete, the model name is left as it was.
        String productName = device.getPropertyValue("ProductName");

        if (StringUtils.isNotBlank(productName)) {
            List<DeviceModel> result = searchForDeviceModel(productName, device.getOs().getPlatform());

            if (CollectionUtils.isNotEmpty(result)) {
                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();

                if (StringUtils.isNotBlank(manufacturerName) && StringUtils.isNotBlank(displayName)) {
                    device.setModelName(manufacturerName + " " + displayName);
                }
            }
        }
    }

    /**
     * Wird noetig, wenn das Geraet ein unbekanntest Device-Model in MacOS nutzt,
     * dann kann gut versucht werden das simple "ModelName" Property zu nutzen
     */
    public void setMacOsSimpleModelName(Device device) {
        // No table lookup here: a non-blank ModelName "N" yields "Apple N"; a blank one leaves the
        // model name unchanged.
        String modelName = device.getPropertyValue("ModelName");

        if (StringUtils.isNotBlank(modelName)) {
            device.setModelName("Apple " + modelName);
        }
    }

    /**
     * Erzeugt ein neues DeviceModel Objekt
     */
    private void persistNewAppleDeviceModel(String model, OsPlatform osPlatform) {
        // Only manufacturer, platform, model and insert metadata are set; insertedBy is always
        // "system".
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.setManufacturer("apple");
        deviceModel.setPlatform(osPlatform);
        deviceModel.setModel(model);
        deviceModel.setInsertedBy("system");
        deviceModel.setInsertDate(new Date());
        em.persist(deviceModel);
    }

    /**
     * Sucht im Modeltable nach einem bestimmten Geraet
     */
    private List<DeviceModel> searchForDeviceModel(String model, OsPlatform osPlatform) {
        // The manufacturer parameter is fixed to "apple", so this search only finds Apple models.
        // It returns an empty list when nothing matches, and callers use only its first element.
        TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel", DeviceModel.class);
        tq.setParameter("paramPlat", osPlatform);
        tq.setParameter("paramManu", "apple");
        tq.setParameter("paramModel", model);
        return tq.getResultList();
    }
}
