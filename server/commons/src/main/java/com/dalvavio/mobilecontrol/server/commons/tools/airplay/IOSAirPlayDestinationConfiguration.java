package com.dalvavio.mobilecontrol.server.commons.tools.airplay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to parse and store AirPlay destination configuration data for iOS devices,
 * read from and written as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSAirPlayDestinationConfiguration {

    /**
     * Starts empty, so JSON without "params" gives an empty list. An explicit JSON null leaves it
     * null.
     */
    List<IOSAirPlayDestination> params = new ArrayList<>();

    /**
     * Read an IOSAirPlayDestinationConfiguration entity from json bytes.
     *
     * @param content json byte content containing configuration data
     * @return IOSAirPlayDestinationConfiguration entity containing the configuration data
     * @throws ParseException in case some problem while parsing occurs
     */
    public static IOSAirPlayDestinationConfiguration readFromBytes(byte[] content) throws ParseException {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Unknown JSON fields are skipped because of the class annotation. Any failure,
            // including malformed JSON, is wrapped in ParseException.
            return mapper.readValue(content, IOSAirPlayDestinationConfiguration.class);
        } catch (Exception e) {
            throw new ParseException("could not read ios managed app configuration from json", e);
        }
    }

    /**
     * Create json string representation.
     *
     * @return json string
     * @throws UnknownException in case some problem occurs
     */
    public String toJsonString() throws UnknownException {
        ObjectMapper mapper = new ObjectMapper();
        StringWriter sw = new StringWriter();
        try {
            // Serialized through the getter, so the output has the key "params".
            mapper.writeValue(sw, this);
        } catch (Exception e) {
            throw new UnknownException("could not write json string", e);
        }
        return sw.toString();
    }


    public List<IOSAirPlayDestination> getParams() {
        return params;
    }

    public void setParams(List<IOSAirPlayDestination> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IOSManagedAppConfiguration [");
        // A null list omits the params section entirely. Each entry is followed by "; ", including
        // the last.
        if (params != null) {
            sb.append("params=[");
            for (IOSAirPlayDestination e : params) {
                sb.append(e);
                sb.append("; ");
            }
            sb.append("];");
        }
        sb.append("]");
        return sb.toString();
    }
}
