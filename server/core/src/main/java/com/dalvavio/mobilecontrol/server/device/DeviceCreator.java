/*
 * Builds a new Device for a given OS platform in a fully restrictive starting state, then adds
 * custom properties from a JSON template held in the system configuration. The platform's default
 * OS comes from OsGateway. The template is parsed with Jackson on every call, and a missing, empty
 * or unreadable template yields a device with no custom properties.
 */
package com.dalvavio.mobilecontrol.server.device;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.os.OsGateway;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * A Device Creator on CDI instance resolution level (DEPENDENT)
 *
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceCreator implements Serializable {

    private static final long serialVersionUID = -1930500108050516769L;

    @Inject
    private Logger logger;

    @EJB
    private OsGateway osGateway;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    public Device create(OsPlatform platform) {

        Device device = new Device();


        // Every new device starts non-compliant, with low violation severity, unmanaged, and
        // denied for EAS, NAC and SME.
        device.setCompliant(false);
        device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);
        device.setEasState(EASState.DENIED_BY_COMPLIANCE);
        device.setManagedState(ManagedState.notManaged);
        device.setNacState(NACState.DENIED_BY_COMPLIANCE);
        device.setSmeState(SMEState.DENIED_BY_COMPLIANCE);

        device.setOs(osGateway.getDefault(platform));

        // The property map starts empty here, before the template loop below adds any custom
        // entries.
        device.setDeviceProperties(new HashMap<>());

        // set custom attributes from the configured property template
        List<DevicePropertyTemplate> deviceProperties = null;

        ObjectMapper mapper = new ObjectMapper();

        String configured = mdmSystemConfiguration.getGuiDevicePropertyTemplate();
        try {
            // A null or empty setting skips parsing and leaves the list null. Otherwise the
            // setting must be a JSON array of template objects; "[]" parses to an empty list and
            // adds nothing.
            if ((configured != null) && (!configured.isEmpty())) {
                DevicePropertyTemplate[] array = mapper.readValue(configured, DevicePropertyTemplate[].class);
                deviceProperties = Arrays.asList(array);
            }

        } catch (Exception e) {
            // Any parse failure, such as malformed JSON, is only logged. The device is still
            // returned, just without custom properties.
            logger.error("could not read device property template from json", e);
            deviceProperties = null;
        }

        if ((deviceProperties != null) && !deviceProperties.isEmpty()) {
            for (DevicePropertyTemplate devProp : deviceProperties) {
                // Each template entry is stored under its own key and value, typed as custom.
                device.setProperty(devProp.getPropertyKey(), devProp.getValue(), DevicePropertyType.custom);
            }
        }

        return device;
    }
}
