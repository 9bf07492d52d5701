package com.dalvavio.mobilecontrol.server.commons.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Utility class for common JSON operations.
 *
 */
public final class JSONTools {

    private static final Logger LOGGER = Logger.getLogger(JSONTools.class);

    /**
     * Shared by every method here except the InputStream overload. Any configuration change on
     * this mapper applies to all of those callers at once.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JSONTools() {
        // util
    }

    /**
     * Convert an object to a json string.
     * <p>
     * Supported value class types are java objects, {@link String}, {@link Map}, {@link List} and numerics.
     * </p>
     * 
     * @param object
     *            The object to be converted to a json string.
     * @return A string containing the object data as json string.
     */
    public static String toJsonString(Object object) {
        try {
            // On failure this logs the object's toString and returns null instead of throwing, so
            // callers must check for null.
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            LOGGER.error("could not write object + \"" + object + "\" to json string. "+e.getMessage());
            LOGGER.debug(e);
            return null;
        }
    }
    /**
     * Produces the Base64 form of the UTF-8 JSON bytes. fromJsonB64 reverses it.
     */
    public static String toJsonStringB64(Object object) {
        return Base64.encodeBase64String(toJsonAsByteArray(object));
    }

    /**
     * Convert an object to a json byte array.
     * <p>
     * Supported value class types are java objects, {@link String}, {@link Map}, {@link List} and numerics.
     * </p>
     * 
     * @param object
     *            The object to be converted to a json byte array.
     * @return A byte array containing the object data as json.
     */
    public static byte[] toJsonAsByteArray(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsBytes(object);
        } catch (Exception e) {
            LOGGER.error("could not write object + \"" + object + "\" to json byte array. "+e.getMessage());
            LOGGER.debug(e);
            return null;
        }
    }

    /**
     * Blank input returns null without decoding. Decoding is left to the byte[] overload, so a
     * decode that yields no bytes also returns null.
     */
    public static <T> T fromJsonB64(String data, Class<T> type){
        if(StringUtils.isBlank(data)) {
            return null;
        }
        byte[] json = Base64.decodeBase64(data);

        return fromJson(json, type);
    }

    /**
     * Initialize an object from json string data.
     *
     * @param data
     *            Json string.
     * @param type
     *            Return type {@link Class}.
     * @return an object represented by the json data. The return type has to be provided as {@link Class}.
     */
    public static <T> T fromJson(String data, Class<T> type) {

        // Null, empty and whitespace-only strings return null with no parse attempt and nothing
        // logged.
        if (StringUtils.isBlank(data)) {
            return null;
        }

        try {
            return OBJECT_MAPPER.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to " + type + " object. "+e.getMessage());
            LOGGER.debug(e);
            return null;
        }
    }

    /**
     * Initialize an object from UTF-8 encoded json byte data.
     *
     * @param data
     *            Json byte data.
     * @param type
     *            Return type {@link Class}.
     * @return an object represented by the json data. The return type has to be provided as {@link Class}.
     */
    public static <T> T fromJson(byte[] data, Class<T> type) {

        // A null or zero-length array returns null with no parse attempt.
        if (ArrayUtils.isEmpty(data)) {
            return null;
        }

        try {
            return OBJECT_MAPPER.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to " + type + " object. "+e.getMessage());
            LOGGER.debug(e);
            return null;
        }
    }

    /**
     * Initialize a java object from a json input stream.
     *
     * @param in
     *            Json input stream.
     * @param type
     *            Java object
     * @return Object as created type, passed type as {@link Class}.
     */
    public static <T> T fromJson(InputStream in, Class<T> type) {
        try {
            // This overload creates a new mapper on every call, so settings made on OBJECT_MAPPER
            // do not apply to stream input.
            ObjectMapper mapper = new ObjectMapper();

            return mapper.readValue(in, type);
        } catch (Exception e) {
            LOGGER.error("could not read json object (type: " + type + ") from input stream. "+e.getMessage());
            LOGGER.debug(e);
            return null;
        }
    }

    /**
     * Converts the json data to a java.util.Map object.
     *
     * @param data
     *            Json string.
     * @return Map with data.
     */
    public static <T, Y> Map<T, Y> mapFromJson(String data, Class<T> keyClass, Class<Y> valueClass) {

        // Unlike fromJson, blank input and parse failures both give an empty mutable HashMap,
        // never null. Callers cannot tell invalid JSON from an empty object.
        if (StringUtils.isBlank(data)) {
            return new HashMap<>();
        }

        try {
            // Building the type from both classes makes Jackson convert each key and value to
            // those classes instead of falling back to untyped defaults.
            MapType type = TypeFactory.defaultInstance().constructMapType(Map.class, keyClass, valueClass);
            return OBJECT_MAPPER.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to map object. "+e.getMessage());
            LOGGER.debug(e);
            return new HashMap<>();
        }
    }

    /**
     * Converts the json data to a java.util.Map object.
     *
     * @param data
     *            Json byte data.
     * @return Map with data.
     */
    public static <T, Y> Map<T, Y> mapFromJson(byte[] data, Class<T> keyClass, Class<Y> valueClass) {

        // Same empty-map rules as the String overload: null or zero-length data, or a parse
        // failure, gives an empty HashMap.
        if (ArrayUtils.isEmpty(data)) {
            return new HashMap<>();
        }

        try {
            MapType type = TypeFactory.defaultInstance().constructMapType(Map.class, keyClass, valueClass);
            return OBJECT_MAPPER.readValue(data, type);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to map object. "+e.getMessage());
            LOGGER.debug(e);
            return new HashMap<>();
        }
    }

    /**
     * Converts the json data to a java.util.List object.
     *
     * @param data
     *            Json string.
     * @param elementClass
     *            Object types in list.
     * @return List with data.
     */
    public static <T> List<T> listFromJson(String data, Class<T> elementClass) {

        // Blank input and parse failures give an empty ArrayList, never null.
        if (StringUtils.isBlank(data)) {
            return new ArrayList<>();
        }

        try {
            CollectionType ct = TypeFactory.defaultInstance().constructCollectionType(List.class, elementClass);
            return OBJECT_MAPPER.readValue(data, ct);
        } catch (Exception e) {
            LOGGER.error("could not parse given json data to list object. "+e.getMessage());
            LOGGER.debug(e);
            return new ArrayList<>();
        }
    }

    public static boolean isJsonValid(String jsonInString) {
        // Any exception counts as invalid. It is logged only at debug level, so rejected input
        // leaves no trace at normal log levels.
        try {
            OBJECT_MAPPER.readTree(jsonInString);
            return true;
        } catch (Exception e) {
            LOGGER.debug("given String is not a valid json. "+e.getMessage());
            return false;
        }
    }

    public static void addValueOrNull(JsonObjectBuilder ob, String key, String value) {
        // Blank or whitespace-only values are written as explicit JSON null, so the key is always
        // present in the built object.
        if(StringUtils.isBlank(value)) {
            ob.add(key, JsonValue.NULL);
        } else {
            ob.add(key, value);
        }
    }

    /**
     * Returns a list of all JsonProperty values of elements, with annotation, in the given object.
     */
    public static List<String> getAnnotatedPropertyFields( Class<?> clazz ) {
        List<String> returnList = new ArrayList<>();

        // Only fields declared on this class are inspected, not inherited ones. Result order
        // follows getDeclaredFields, which the platform does not guarantee.
        for (int i = 0; i < clazz.getDeclaredFields().length; i++) {
            Field field = clazz.getDeclaredFields()[i];

            if(field.isAnnotationPresent(JsonProperty.class)){
                JsonProperty annotation = field.getAnnotation(JsonProperty.class);
                String jsonPropertyValue = annotation.value();
                // A @JsonProperty with no explicit value is skipped, so the list holds only
                // explicitly given names, never plain field names.
                if (StringUtils.isNotEmpty(jsonPropertyValue)){
                    returnList.add(jsonPropertyValue);
                }
            }
        }
        return returnList;
    }

}
