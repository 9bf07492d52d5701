/*
 * Wraps a set of FingerprintInfo values so it can be read from and written as JSON with Jackson,
 * ignoring unknown properties on reading. readFromBytes and toJsonString each build a fresh
 * ObjectMapper and rewrap any failure in a plain Exception that keeps the cause.
 */
package com.dalvavio.mobilecontrol.server.tools.smsecappreputation;

import com.dalvavio.mobilecontrol.server.commons.tools.smsecappreputation.FingerprintInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FingerprintInfoData {

    /**
     * A HashSet, so entries that FingerprintInfo's equals and hashCode treat as equal are kept
     * once, and the order in toString and JSON output is not fixed.
     */
    Set<FingerprintInfo> fingerprints = new HashSet<>();

    public FingerprintInfoData() {
    }
    
    public static FingerprintInfoData readFromBytes(byte[] bytes) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(bytes, FingerprintInfoData.class);
        } catch (Exception e) {
            throw new Exception("could not read fingerprintinfo data from json", e);
        }
    }

    public String toJsonString() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        StringWriter sw = new StringWriter();
        try {
            mapper.writeValue(sw, this);
        } catch (Exception e) {
            throw new Exception("could not write json string", e);
        }
        return sw.toString();
    }

    public Set<FingerprintInfo> getFingerprints() {
        return fingerprints;
    }

    public void setFingerprints(Set<FingerprintInfo> fingerprints) {
        this.fingerprints = fingerprints;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FingerprintInfoData [");
        if (fingerprints != null) {
            // The section is labelled params, the same format IOSManagedAppConfiguration.toString
            // uses.
            builder.append("params=[");
            for (FingerprintInfo fpi : fingerprints) {
                builder.append(fpi);
                builder.append("; ");
            }
            builder.append("];");
        }
        builder.append("]");
        return builder.toString();
    }
}
