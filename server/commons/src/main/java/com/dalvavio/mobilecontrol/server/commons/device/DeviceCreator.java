/*
 * Builds a new, unmanaged Device for a given OS platform and fills in any custom properties
 * configured as a JSON template. create first sets compliance-denied defaults, chooses the
 * container state by platform and assigns the platform's default Os through OsDAO. It then
 * installs an empty property map and only after that applies the template entries from
 * MdmSystemConfiguration. A missing, empty or unparsable template leaves the device without custom
 * properties instead of failing creation.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

import com.dalvavio.mobilecontrol.server.device.DevicePropertyTemplate;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsDAO;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Erzeugt ein neues Device-Objekt.
 * Kuemmert sich um die Mitgabe von DeviceProperties die vorkonfiguriert werden sollen.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceCreator implements Serializable {

    private static final long serialVersionUID = -1930500108050516769L;

    private static final Logger LOGGER = Logger.getLogger(DeviceCreator.class);

    @Inject
    private OsDAO osGateway;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Erzeugt ein Device Objekt.
     */
    public Device create(OsPlatform platform) {
        Device device = new Device();

        //initialize newly created object
        device.setCompliant(false);
        device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);
        device.setEasState(EASState.DENIED_BY_COMPLIANCE);

        device.setManagedState(ManagedState.notManaged);
        device.setNacState(NACState.DENIED_BY_COMPLIANCE);

        // Windows desktop, Windows IoT, Windows phone, Android IoT and macOS get NOT_SUPPORTED;
        // every other platform, including a null platform (equals(null) is false), starts as
        // DENIED_BY_COMPLIANCE.
        if (OsPlatform.windowsdesktop.equals(platform) || OsPlatform.windowsiot.equals(platform) || OsPlatform.windowsphone.equals(platform)
               || OsPlatform.androidiot.equals(platform) || OsPlatform.macos.equals(platform)) {
            device.setContainerState(ContainerState.NOT_SUPPORTED);
        } else {
            device.setContainerState(ContainerState.DENIED_BY_COMPLIANCE);
        }

        // The Os is whatever the DAO reports as the default for this platform.
        device.setOs(osGateway.getDefault(platform));
        // The property map is installed before the template loop so that template properties are
        // added to a fresh, empty map.
        device.setDeviceProperties(new HashMap<String, DeviceProperty>());

        device.setContainerActive(false);


        device.setManagementType(ManagementType.NOT_MANAGED);


        List<DevicePropertyTemplate> deviceProperties = null;
        ObjectMapper mapper = new ObjectMapper();

        String configured = mdmSystemConfiguration.getGuiDevicePropertyTemplate();

        //read device property template from json
        try {
            // A null or empty configuration string skips parsing, so deviceProperties stays null.
            // Otherwise the string must be a JSON array of DevicePropertyTemplate objects.
            if (StringUtils.isNotEmpty(configured)) {
                deviceProperties = Arrays.asList(mapper.readValue(configured, DevicePropertyTemplate[].class));
            }
        } catch (Exception e) {
            // Any parse error is logged and the template is dropped, so the device is still
            // returned, just without template properties.
            LOGGER.error("could not read device property template from json", e);
            deviceProperties = null;
        }

        //if there are configured some device properties, add them now to the new device object
        if (CollectionUtils.isNotEmpty(deviceProperties)) {
            // Each template entry is stored as a custom-typed property with its key and value
            // exactly as configured.
            for (DevicePropertyTemplate devProp : deviceProperties) {
                device.setProperty(devProp.getPropertyKey(), devProp.getValue(), DevicePropertyType.custom);
            }
        }


        return device;
    }

}
