/*
 * Wraps a set of FingerprintInfo records for JSON exchange. readFromBytes builds an instance from
 * JSON bytes, and toJsonString writes one back, each with its own ObjectMapper. Any failure in
 * either direction is rethrown as javax.json JsonException with the cause attached.
 */
package com.dalvavio.mobilecontrol.server.commons.tools.smsecappreputation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.json.JsonException;

/**
 * Data class for SMSEC App reputation data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FingerprintInfoData {

    /**
     * Starts as an empty set, so a fresh instance writes an empty "fingerprints" list.
     * FingerprintInfo declares no equals or hashCode, so two records with equal content are both
     * kept. The setter can replace the set with null, and toString allows for that.
     */
    Set<FingerprintInfo> fingerprints = new HashSet<FingerprintInfo>();

    /**
     * Read the FingerprintInfoData from byte array (e.g. a json string)
     *
     * @param bytes FingerprintInfoData from byte array (e.g. a json string)
     * @return object
     */
    public static FingerprintInfoData readFromBytes(byte[] bytes) {

        ObjectMapper mapper = new ObjectMapper();

        try {
            // Malformed JSON, a wrong shape and I/O errors all end up in the same JsonException.
            return mapper.readValue(bytes, FingerprintInfoData.class);
        } catch (Exception e) {
            throw new JsonException("could not read fingerprintinfo data from json", e);
        }
    }

    /**
     * Create a json string from object
     *
     * @return converted json string
     */
    public String toJsonString() {
        ObjectMapper mapper = new ObjectMapper();
        StringWriter sw = new StringWriter();
        try {
            mapper.writeValue(sw, this);
        } catch (Exception e) {
            throw new JsonException("could not write json string", e);
        }
        return sw.toString();
    }

    public Set<FingerprintInfo> getFingerprints() {
        return fingerprints;
    }

    public void setFingerprints(Set<FingerprintInfo> fingerprints) {
        this.fingerprints = fingerprints;
    }

    /**
     * Every entry is followed by "; ", so two entries A and B print as "FingerprintInfoData
     * [params=[A; B; ];]". The order follows the HashSet iteration order.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FingerprintInfoData [");
        if (fingerprints != null) {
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
