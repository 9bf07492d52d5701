/*
 * Converts between Java objects and JSON through one Jackson ObjectMapper, either as files or as
 * base64 text; the base64 readers decode with the MIME decoder before parsing.
 */
package com.dalvavio.mobilecontrol.easproxy.server.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * JSON as plain files and as base64 text (the form the REAP endpoint and the PowerShell commands use).
 */
public final class JsonTools {

    /**
     * Shared by all methods and never reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonTools() {
    }

    public static <T> T fromFile(final File file, final Class<T> clazz) throws IOException {
        return MAPPER.readValue(file, clazz);
    }

    public static void toFile(final File file, final Object value) throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, value);
    }

    /**
     * Standard alphabet with '=' padding, returned as bytes rather than as a String.
     */
    public static byte[] toJsonByteB64(final Object value) throws IOException {
        return Base64.getEncoder().encode(MAPPER.writeValueAsBytes(value));
    }

    public static <T> T fromJsonB64(final byte[] b64, final Class<T> clazz) throws IOException {
        // the MIME decoder skips line breaks around the text
        return MAPPER.readValue(Base64.getMimeDecoder().decode(b64), clazz);
    }

    public static <T> T fromJsonB64(final String b64, final Class<T> clazz) throws IOException {
        // Base64 text is plain ASCII, so US-ASCII bytes match the characters one for one.
        return fromJsonB64(b64.getBytes(StandardCharsets.US_ASCII), clazz);
    }

    public static <T> List<T> fromJsonB64Array(final String b64, final Class<T> clazz) throws IOException {
        // The collection type makes Jackson build elements of clazz; plain List.class would give
        // maps.
        return MAPPER.readValue(Base64.getMimeDecoder().decode(b64),
                MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
    }
}
