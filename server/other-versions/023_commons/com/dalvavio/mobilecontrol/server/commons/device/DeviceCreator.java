/*
 * Builds a new Device for an OS platform without persisting it, in fixed starting states and with
 * the platform's default Os from OsDAO. Default properties come from a JSON array of
 * DevicePropertyTemplate entries held in MdmSystemConfiguration, and each entry is added to the
 * device as a custom property. The class is a dependent-scoped CDI bean, so each injection point
 * gets its own instance.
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

@Dependent
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class DeviceCreator implements Serializable {

    private static final long serialVersionUID = -1930500108050516769L;

    private static final Logger LOGGER = Logger.getLogger(DeviceCreator.class);

    @Inject
    private OsDAO osGateway;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    public DeviceCreator() {
        super();
    }

    /**
     * Creates a new device of the platform. Device properties is filled with
     * default values defined by {@link #mdmSystemConfiguration}
     * 
     * @param platform
     * @return the new device
     */
    public Device create(final OsPlatform platform) {
        final Device device = new Device();
        // Starting states: not compliant at low severity, not managed, and denied by compliance
        // for EAS, NAC and container access.
        device.setCompliant(false);
        device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);

        device.setEasState(EASState.DENIED_BY_COMPLIANCE);
        device.setManagedState(ManagedState.notManaged);
        device.setNacState(NACState.DENIED_BY_COMPLIANCE);
        device.setContainerState(ContainerState.DENIED_BY_COMPLIANCE);
        // updateDeviceOs in DeviceInformationUpdateDAO can later replace this default once the
        // device reports a different version.
        device.setOs(osGateway.getDefault(platform));
        // Each device gets its own empty map, which stays empty when no template is configured.
        device.setDeviceProperties(new HashMap<String, DeviceProperty>());

        List<DevicePropertyTemplate> deviceProperties = null;
        // read from configuration
        final ObjectMapper mapper = new ObjectMapper();
        final String configured = mdmSystemConfiguration.getGuiDevicePropertyTemplate();
        try {
            // A null or empty configuration string skips parsing, so no template properties are
            // added.
            if (configured != null && !configured.isEmpty()) {
                deviceProperties = Arrays.asList(mapper.readValue(configured, DevicePropertyTemplate[].class));
            }
        } catch (final Exception e) {
            // Malformed JSON is logged and ignored, so a bad template never makes device creation
            // fail; the device just gets none of its entries.
            LOGGER.error("could not read device property template from json", e);
            deviceProperties = null;
        }

        if (deviceProperties != null && !deviceProperties.isEmpty()) {
            for (final DevicePropertyTemplate devProp : deviceProperties) {
                // Every entry is stored as type custom under its template key and value, whatever
                // kind of property it names.
                device.setProperty(devProp.getPropertyKey(), devProp.getValue(), DevicePropertyType.custom);
            }
        }

        return device;
    }
}
