package com.dalvavio.mobilecontrol.server.commons.clientapi;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Supplies the object mapper the JAX-RS JSON provider uses for the client api (application/json and
 * the application/vnd.dalvavio-*+json types): request fields unknown to the server are ignored, and
 * java.time values are written as ISO 8601 text.
 */
@Provider
public class DalvavioJacksonJsonProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
