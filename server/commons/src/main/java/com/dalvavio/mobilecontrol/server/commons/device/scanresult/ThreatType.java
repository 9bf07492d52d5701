/*
 * Threat categories for scan details, each with a transfer name used in exchanged data. Lookup
 * accepts either the constant's name or its transfer name through one static map built when the
 * enum is initialised. Unknown input makes fromString throw and isValid return false.
 */
package com.dalvavio.mobilecontrol.server.commons.device.scanresult;

import java.util.HashMap;
import java.util.Map;

public enum ThreatType {
    threat("threat"),
    suspicious("suspicious"),
    pua("pua"),
    /**
     * The only constant whose transfer name differs from its Java name, which is why the map is
     * keyed by both forms.
     */
    lowrep("low_rep"),
    unknown("unknown");

    private final String transferName;
    /**
     * Keyed by toString(), which here returns the constant name, and by transferName. So both
     * "lowrep" and "low_rep" are keys.
     */
    private static final Map<String, ThreatType> MAP = new HashMap<>();

    static {
        for (ThreatType policyType : ThreatType.values()) {
            MAP.put(policyType.toString(), policyType);
            MAP.put(policyType.transferName, policyType);
        }
    }

    private ThreatType(String transferName) {
        this.transferName = transferName;
    }

    /**
     * True for either spelling of a constant, for example both "lowrep" and "low_rep". Null and
     * unknown strings give false.
     */
    public static boolean isValid(String transferName) {
        return null != transferName && MAP.containsKey(transferName);
    }

    /**
     * Looks up either form; both "low_rep" and "lowrep" return lowrep. Null or any unmatched
     * string throws instead of returning null.
     */
    public static ThreatType fromString(String transferName) throws IllegalArgumentException {
        ThreatType policyType = MAP.get(transferName);

        if (null != policyType) return policyType;
        else throw new IllegalArgumentException("No matching ThreatType for " + transferName);
    }

    /**
     * The form to write out; lowrep gives "low_rep", and passing that to fromString returns the
     * same constant.
     */
    public String getTransferName() {
        return transferName;
    }
}
