/*
 * Enumerates the access states an ActiveSync device can report and gives Jackson a custom
 * deserializer that accepts two JSON shapes. A number is mapped by position in declaration order,
 * so reordering or inserting constants changes how numeric input is read. A string is lowercased
 * and looked up in NAMES_MAP. Input of neither shape raises a parse error, while an unmatched
 * number or name yields UNKNOWN.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The activesync device access state, read either from its ordinal or from its name.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
@JsonDeserialize(using = DeviceAccessState.DeviceAccessStateDeserializer.class)
public enum DeviceAccessState {

    UNKNOWN,
    ALLOWED,
    BLOCKED,
    QUARANTINED,
    DEVICE_DISCOVERY;

    /**
     * Keys are lowercase with no underscores, so text such as "DeviceDiscovery" or
     * "DEVICEDISCOVERY" matches DEVICE_DISCOVERY, while "device_discovery" does not match and
     * falls back to UNKNOWN.
     */
    private static final Map<String, DeviceAccessState> NAMES_MAP = new HashMap<>();

    static {
        NAMES_MAP.put("unknown", UNKNOWN);
        NAMES_MAP.put("allowed", ALLOWED);
        NAMES_MAP.put("blocked", BLOCKED);
        NAMES_MAP.put("quarantined", QUARANTINED);
        NAMES_MAP.put("devicediscovery", DEVICE_DISCOVERY);
    }

    public static class DeviceAccessStateDeserializer extends StdDeserializer<DeviceAccessState> {

        private static final long serialVersionUID = 5584062766356041055L;

        public DeviceAccessStateDeserializer() {
            super(DeviceAccessState.class);
        }

        @Override
        public DeviceAccessState deserialize(JsonParser jp, DeserializationContext dc)
                throws IOException {
            JsonNode jsonNode = jp.readValueAsTree();

            if (jsonNode.isInt()) {
                int index = jsonNode.asInt();
                DeviceAccessState[] values = DeviceAccessState.values();

                // Example: 3 gives QUARANTINED, the fourth constant; -1 or 5 fall outside the five
                // constants and give UNKNOWN.
                if (index >= 0 && index < values.length) {
                    return values[index];
                } else {
                    return DeviceAccessState.UNKNOWN;
                }
            } else if (jsonNode.isTextual()) {
                DeviceAccessState val = NAMES_MAP.get(jsonNode.asText().toLowerCase());

                if (val == null) {
                    return DeviceAccessState.UNKNOWN;
                } else {
                    return val;
                }
            } else {
                // Reached for null, boolean, floating-point, object and array nodes.
                throw new JsonParseException(jp, "Can't map enum DeviceAccessState");
            }
        }
    }

}
