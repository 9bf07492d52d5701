/*
 * Builds a fresh Device for a given platform in its most restrictive starting state: not
 * compliant, low violation severity, EAS and NAC denied by compliance, not managed and container
 * inactive. The container state is NOT_SUPPORTED for Windows desktop, Windows IoT, Windows Phone
 * and Android IoT, and denied by compliance for every other platform, including a null platform.
 * The OS is the platform default from OsDAO. Custom properties are seeded from a JSON property
 * template in the system configuration; a missing or unreadable template just leaves them out.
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

import org.jboss.logging.Logger;

/**
 * Create a new Device instance
 */
@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, })
public class DeviceCreator implements Serializable {

    private static final long serialVersionUID = -1930500108050516769L;

    private static final Logger LOGGER = Logger.getLogger(DeviceCreator.class);

    @Inject
    private OsDAO osGateway;
    
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Create a new Device instance
     *
     * @param platform
     *            platform of the new device
     * @return created device
     */
    public Device create(OsPlatform platform) {

        Device device = new Device();

        device.setCompliant(false);
        device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);
        device.setEasState(EASState.DENIED_BY_COMPLIANCE);
        device.setManagedState(ManagedState.notManaged);
        device.setNacState(NACState.DENIED_BY_COMPLIANCE);
        if (OsPlatform.windowsdesktop.equals(platform)
                || OsPlatform.windowsiot.equals(platform)
                || OsPlatform.windowsphone.equals(platform)
                || OsPlatform.androidiot.equals(platform)) {
            device.setContainerState(ContainerState.NOT_SUPPORTED);
        } else {
            device.setContainerState(ContainerState.DENIED_BY_COMPLIANCE);
        }

        device.setOs(osGateway.getDefault(platform));

        // Starts with an empty property map, which the template loop below fills.
        device.setDeviceProperties(new HashMap<>());

        device.setContainerActive(false);
        device.setManagementType(ManagementType.NOT_MANAGED);

        List<DevicePropertyTemplate> deviceProperties = null;
        // The template is expected as a JSON array of DevicePropertyTemplate objects; a null or
        // empty setting skips parsing entirely.
        ObjectMapper mapper = new ObjectMapper();
        String configured = mdmSystemConfiguration.getGuiDevicePropertyTemplate();
        try {
            if(configured != null && !configured.isEmpty()) {
                deviceProperties = Arrays.asList(mapper.readValue(configured, DevicePropertyTemplate[].class));
            }
        } catch (Exception e) {
            // Any parse failure is logged and treated like having no template, so device creation
            // still succeeds.
            LOGGER.error("could not read device property template from json", e);
            deviceProperties = null;
        }

        if(deviceProperties != null && !deviceProperties.isEmpty()) {
            // Each template entry becomes a custom-type property with the template's key and
            // value; for example, a two-entry array adds two custom properties.
            for(DevicePropertyTemplate devProp : deviceProperties) {      
                device.setProperty(devProp.getPropertyKey(), devProp.getValue(), DevicePropertyType.custom);          
            }
        }


        return device;
    }
}
