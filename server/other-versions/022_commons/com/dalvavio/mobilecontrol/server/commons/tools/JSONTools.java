package com.dalvavio.mobilecontrol.server.commons.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Class to make it easier to deal with json.
 *
 */
public final class JSONTools {

    /**
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger(JSONTools.class);

    /**
     * private constructor to avoid instantiation.
     */
    private JSONTools() {
    }

    /**
     * returns the given object as json string or null if it could not be
     * parsed.
     *
     * @param object object to create json string from
     * @return json string of given object
     */
    public static String toJsonString(Object object) {

        try {
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            LOGGER.error("could not write object + \"" + object + "\" to json string. " + e.getMessage());
            LOGGER.debug(e);
        }
        return null;
    }

    /**
     * returns the given object as base64 encoded json string or null if it
     * could not be parsed.
     *
     * @param object object to create json string from
     * @return json string of given object
     */
    public static String toJsonStringB64(Object object) {
        return Base64.encodeBase64String(toJsonAsByteArray(object));
    }

    /**
     * returns the given object as json byte array.
     *
     * @param object object to create json byte array from
     * @return json byte array of given object, or null if it could not be parsed.
     */
    public static byte[] toJsonAsByteArray(Object object) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsBytes(object);
        } catch (Exception e) {
            LOGGER.error("could not write object + \"" + object + "\" to json byte array. " + e.getMessage());
            LOGGER.debug(e);
        }
        return null;
    }

    /**
     * returns the object of the given type for the given base64 encoded object data encoded as json or null if
     * data could not be parsed.
     *
     * @param data  base64 encoded json object data to create object from
     * @param clazz class type to read object for
     * @param <T>   class type
     * @return object of instance given type or null if data could not be parsed.
     */
    public static <T> T fromJsonB64(String data, Class<T> clazz) {
        if (StringUtils.isBlank(data)) {
            return null;
        }
        byte[] json = Base64.decodeBase64(data);
        return (fromJson(json, clazz));
    }

    /**
     * returns the object of the given type for the given object data encoded as json or null if
     * data could not be parsed.
     *
     * @param data  json object data to create object from
     * @param clazz class type to read object for
     * @param <T>   class type
     * @return object of instance given type or null if data could not be parsed.
     */
    public static <T> T fromJson(String data, Class<T> clazz) {
        if (StringUtils.isBlank(data)) {
            return null;
        }
        try {
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(data, clazz);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to " + clazz + " object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return null;
    }

    /**
     * returns the object of the given type for the given object data encoded as json or null if
     * data could not be parsed.
     *
     * @param data  json object data to create object from
     * @param clazz class type to read object for
     * @param <T>   class type
     * @return object of instance given type or null if data could not be parsed.
     */
    public static <T> T fromJson(byte[] data, Class<T> clazz) {
        if (ArrayUtils.isEmpty(data)) {
            return null;
        }
        try {
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(data, clazz);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to " + clazz + " object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return null;

    }

    /**
     * deserializes the given json data into a map object of the given key and value type.
     *
     * @param data       json data
     * @param keyClass   map key class type
     * @param valueClass map value class type
     * @param <T>        key type
     * @param <Y>        value type
     * @return map object
     */
    public static <T, Y> Map<T, Y> mapFromJson(String data, Class<T> keyClass, Class<Y> valueClass) {

        if (StringUtils.isBlank(data)) {
            return new HashMap<>();
        }

        try {
            final ObjectMapper mapper = new ObjectMapper();
            final TypeFactory typeFactory = TypeFactory.defaultInstance();
            final MapType mapType = typeFactory.constructMapType(Map.class, keyClass, valueClass);
            return mapper.readValue(data, mapType);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to map object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return new HashMap<>();
    }

    /**
     * deserializes the given json data into a map object of the given key and value type.
     *
     * @param data       json data
     * @param keyClass   map key class type
     * @param valueClass map value class type
     * @param <T>        key type
     * @param <Y>        value type
     * @return map object
     */
    public static <T, Y> Map<T, Y> mapFromJson(byte[] data, Class<T> keyClass, Class<Y> valueClass) {

        if (ArrayUtils.isEmpty(data)) {
            return new HashMap<>();
        }

        try {
            final ObjectMapper mapper = new ObjectMapper();
            final TypeFactory typeFactory = TypeFactory.defaultInstance();
            final MapType mapType = typeFactory.constructMapType(Map.class, keyClass, valueClass);
            return mapper.readValue(data, mapType);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to map object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return new HashMap<>();
    }

    /**
     * deserializes the given json data into a list of the given element type.
     *
     * @param data         json data
     * @param elementClass list element class type
     * @param <T>          element type
     * @return list object, empty if data is blank or could not be parsed
     */
    public static <T> List<T> listFromJson(String data, Class<T> elementClass) {

        if (StringUtils.isBlank(data)) {
            return new ArrayList<>();
        }

        try {
            final ObjectMapper mapper = new ObjectMapper();
            final TypeFactory typeFactory = TypeFactory.defaultInstance();
            final CollectionType mapType = typeFactory.constructCollectionType(List.class, elementClass);
            return mapper.readValue(data, mapType);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to list object. " + e.getMessage());
            LOGGER.debug(e);
        }
        return new ArrayList<>();
    }

    /**
     * checks whether the given string is a valid json string or not.
     *
     * @param jsonInString json string to check if valid
     * @return true if the given string is a valid json string, false otherwise
     */
    public static boolean isJsonValid(String jsonInString) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(jsonInString);
            return true;
        } catch (Exception e) {
            LOGGER.debug("given String is not a valid json. " + e.getMessage());
            return false;
        }
    }

    /**
     * returns the defined names of all fields of a given class which are annotated with the {@link JsonProperty}
     * annotation.
     *
     * @param clazz class in which fields will be searched which are annotated as {@link JsonProperty}
     * @return List of strings which are the names of the fields which are annotated as {@link JsonProperty}
     */
    public static List<String> getAnnotatedPropertyFields(Class<?> clazz) {
        List<String> returnList = new ArrayList<>();
        for (int i = 0; i < clazz.getDeclaredFields().length; i++) {
            Field field = clazz.getDeclaredFields()[i];
            if (field.isAnnotationPresent(JsonProperty.class)) {
                JsonProperty annotation = field.getAnnotation(JsonProperty.class);
                String jsonPropertyValue = annotation.value();
                if (StringUtils.isNotEmpty(jsonPropertyValue)) {
                    returnList.add(jsonPropertyValue);
                }
            }
        }
        return returnList;
    }

}
