package com.dalvavio.mobilecontrol.server.sophoscontainer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.sophoscontainer.clientcertificates.ClientCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.scep.Scep;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssb.SsbConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.SswConfiguration;

/**
 * Same Jackson rules as AppConfiguration: unknown properties are ignored and nulls are omitted.
 * The type parameter fixes which configuration class is built on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigurationContainer<
        APPCONFIGURATIONTYPE extends AppConfiguration<
                ? extends SmSecConfiguration,
                ? extends AppConfigurationGeneral,
                ? extends SseConfiguration,
                ? extends SswConfiguration,
                ? extends SsbConfiguration,
                ? extends ClientCertificate,
                ? extends RootCertificate,
                ? extends Scep
                >
        > {

    /**
     * Starts at 1 for containers built in code; a value in the JSON overwrites it on read.
     */
    @JsonProperty(value = "formatVersion", required = true)
    private Integer formatVersion = 1;

    @JsonProperty(value = "configuration", required = true)
    private APPCONFIGURATIONTYPE configuration;

    public Integer getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(Integer formatVersion) {
        this.formatVersion = formatVersion;
    }

    public APPCONFIGURATIONTYPE getConfiguration() {
        return configuration;
    }

    public void setConfiguration(APPCONFIGURATIONTYPE configuration) {
        this.configuration = configuration;
    }

    /**
     * Reads the provided JSON string and constructs an object of the given class. The JSON input has to match the
     * structure of the given class.
     *
     * @param json  The JSON string, not null
     * @param clazz The class which parts are read from the JSON as class, not null
     * @param <T>   The type of the class to return
     * @return Returns an object of the given class
     * @throws Exception Throws an exception if the conversion fails
     */
    public static <T> T fromJson(String json, Class<T> clazz) throws Exception {
        // A new mapper with default settings is made per call, so only the annotations on the
        // target classes shape the result.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(json, clazz);
        } catch (Exception e) {
            // Any failure, including a null json argument, is rethrown as a checked Exception with
            // the original as its cause.
            throw new Exception("could not read app configuration container from json", e);
        }
    }

    /**
     * This method creates a JSON string of a given <code>AppConfigurationContainer</code>.
     *
     * @return Returns the JSON representation of the <code>AppConfigurationContainer</code>
     * @throws Exception Throws an exception if the conversion fails
     */
    public String toJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Writes this container and its configuration, leaving out null fields at every level
            // that carries NON_NULL.
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            throw new Exception("could not write app configuration container to json", e);
        }
    }

}
