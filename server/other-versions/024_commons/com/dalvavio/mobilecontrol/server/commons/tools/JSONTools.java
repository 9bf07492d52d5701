/*
 * Converts between Java objects and JSON text, bytes or Base64 with Jackson, creating a fresh
 * ObjectMapper on every call. Failures in the Jackson calls are caught and logged, with the
 * message at error level and the full exception at debug. The caller then gets null for single
 * objects or bytes, a new empty collection for maps and lists, and false from the validity check.
 * Blank strings and empty arrays return the same fallbacks without calling Jackson.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.jboss.logging.Logger;

public final class JSONTools {
    private static final Logger LOGGER = Logger.getLogger(JSONTools.class);

    /**
     * The private constructor leaves only the static methods usable.
     */
    private JSONTools() {}

    public static String toJsonString(Object object) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            LOGGER.error("could not write object + \"" + object + "\" to json string. " + e.getMessage());
            LOGGER.debug(e);
        }
        return null;
    }

    /**
     * Serializes to JSON bytes through toJsonAsByteArray, then Base64-encodes them into a string.
     */
    public static String toJsonStringB64(Object object) {
        return Base64.encodeBase64String(toJsonAsByteArray(object));
    }

    public static byte[] toJsonAsByteArray(Object object) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsBytes(object);
        } catch (Exception e) {
            LOGGER.error("could not write object + \"" + object + "\" to json byte array. " + e.getMessage());
            LOGGER.debug(e);
        }
        return null;
    }

    /**
     * Blank input returns null. Otherwise the Base64 text is decoded and handed to the byte-array
     * overload, which also returns null when decoding yields no bytes.
     */
    public static <T extends Object> T fromJsonB64(String data, Class<T> type) {
        if (StringUtils.isBlank(data)) {
            return null;
        }

        final byte[] json = Base64.decodeBase64(data);

        return fromJson(json, type);
    }

    public static <T extends Object> T fromJson(String data, Class<T> type) {
        if (StringUtils.isBlank(data)) {
            return null;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to " + type + " object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return null;
    }

    public static <T extends Object> T fromJson(byte[] data, Class<T> type) {
        if (ArrayUtils.isEmpty(data)) {
            return null;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to " + type + " object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return null;
    }

    /**
     * The MapType makes Jackson convert keys and values to the requested classes; for example,
     * "{\"1\":\"a\"}" with Long and String yields the key 1L. Blank input and a parse failure both
     * return a new empty HashMap, which looks the same as the result for "{}".
     */
    public static <T, Y> Map<T, Y> mapFromJson(String data, Class<T> keyClass, Class<Y> valueClass) {
        if (StringUtils.isBlank(data)) {
            return new HashMap<T, Y>();
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            MapType type = TypeFactory.defaultInstance().constructMapType(Map.class, keyClass, valueClass);
            return mapper.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to map object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return new HashMap<T, Y>();
    }

    /**
     * Behaves like the String overload, with a null or empty array treated like blank text.
     */
    public static <T, Y> Map<T, Y> mapFromJson(byte[] data, Class<T> keyClass, Class<Y> valueClass) {
        if (ArrayUtils.isEmpty(data)) {
            return new HashMap<T, Y>();
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            MapType type = TypeFactory.defaultInstance().constructMapType(Map.class, keyClass, valueClass);
            return mapper.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to map object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return new HashMap<T, Y>();
    }

    /**
     * The element class is passed through a CollectionType in the same way. Blank input or a parse
     * failure gives a new empty ArrayList.
     */
    public static <T extends Object> List<T> listFromJson(String data, Class<T> elementClass) {
        if (StringUtils.isBlank(data)) {
            return new ArrayList<T>();
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            CollectionType type = TypeFactory.defaultInstance().constructCollectionType(List.class, elementClass);
            return mapper.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to list object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return new ArrayList<T>();
    }

    /**
     * readTree only checks that the text parses as a JSON tree; any exception gives false and is
     * logged at debug level only.
     */
    public static boolean isJSONValid(String jsonInString) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(jsonInString);
            return true;
        } catch (Exception e) {
            LOGGER.debug("given String is not a valid json. " + e.getMessage());
            return false;
        }
    }
}
