/*
 * Resolves typed configuration values stored as key/value rows of MdmSystem and caches them per
 * type. A subclass holds annotated fields whose values are the keys, and buildFieldMap must run
 * first to map each key to its field. readConfiguration then finds that field's ConfigurationParam
 * and passes control to the plain String, encrypted String, Boolean or Long handler. Each handler
 * checks its named cache, then the database, then the annotation default.
 * removeRefreshableCacheEntries evicts keys marked refresh, and loadMdmSystemOrCreateNew supplies
 * the entity for a write.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmsystem;

import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

public class AbstractConfigurationCacheBean {

    private static final Logger LOGGER = Logger.getLogger(AbstractConfigurationCacheBean.class);

    private static final String SET_VALUE_LOG_ENTRY = "setting config \"%s\" to \"%s\"";

    private static final String CONFIGURATION_MISSING_LOG_ENTRY = "required configuration \"%s\" is missing";

    /**
     * Name of the named parameter bound on every MdmSystem.getByName query here; setParameter
     * fails if the query declares no parameter by this name.
     */
    private static final String PARAM_1 = "param1";

    /**
     * Allow fast access to mdm system fields.
     */
    protected Map<String, Field> fieldByKeystring;

    /**
     * Used here only to run the named lookup query; nothing in this class persists or merges
     * entities.
     */
    @PersistenceContext
    protected EntityManager em;

    /**
     * Supplies four caches by name: plain strings, encrypted strings, booleans and longs. The same
     * names appear in the handlers and in invalidateCacheEntry, so a renamed cache must be changed
     * in both places.
     */
    @Inject
    protected CacheContainer mdmSystemCacheContainer;

    /**
     * Returns the existing row for paramKey stamped with modifier as updater, or a new entity
     * carrying paramKey with modifier as inserter; nothing is written to the database here.
     * getSingleResult throws on more than one matching row, and that exception is not caught.
     */
    protected MdmSystem loadMdmSystemOrCreateNew(String paramKey, String modifier) {

        TypedQuery<MdmSystem> tq = em.createNamedQuery("MdmSystem.getByName",
                MdmSystem.class);
        tq.setParameter(PARAM_1, paramKey);
        MdmSystem jpaEntity = null;

        try {
            jpaEntity = tq.getSingleResult();
            jpaEntity.setUpdatedBy(modifier);
        } catch (NoResultException e) {
            // A missing row is the normal path to creating one, so the exception is logged only at
            // trace level.
            LOGGER.trace("Stacktrace of caught error", e);
            jpaEntity = new MdmSystem();
            jpaEntity.setInsertedBy(modifier);
            jpaEntity.setParamKey(paramKey);
        }
        return jpaEntity;
    }

    /**
     * Remove item from cache to cause configuration by database entry or default
     * value
     */
    protected void invalidateCacheEntry(ConfigurationParam config, Field field) {
        try {
            // The cache is chosen by the same type and encrypted tests as in
            // handleConfigurationClasses, and the field's value is the cache key; a type other
            // than String, Boolean or Long removes nothing.
            if (config.type().equals(String.class) && !config.encrypted()) {

                mdmSystemCacheContainer.<String, String>getCache("mdmSystemConfigStringCache", String.class)
                        .remove((String) field.get(this));

            } else if (config.type().equals(String.class) && config.encrypted()) {

                mdmSystemCacheContainer.<String, String>getCache("mdmSystemConfigEncryptedCache", String.class)
                        .remove((String) field.get(this));

            } else if (config.type().equals(Boolean.class)) {

                mdmSystemCacheContainer.<String, Boolean>getCache("mdmSystemConfigBooleanCache", Boolean.class)
                        .remove((String) field.get(this));

            } else if (config.type().equals(Long.class)) {

                mdmSystemCacheContainer.<String, Long>getCache("mdmSystemConfigLongCache", Long.class)
                        .remove((String) field.get(this));

            }
        } catch (Exception e) {
            // On failure the entry stays cached and the error is only handled and logged.
            ExceptionConstants.handleKnownException(LOGGER, e, "Failed invalidating cache entry for " + field);
        }
    }

    /**
     * Requires buildFieldMap to have run, since fieldByKeystring is null until then. Returns null
     * for an unknown key or a field without ConfigurationParam.
     */
    protected <X> X readConfiguration(String key) {

        Field f = fieldByKeystring.get(key);
        if (f == null) {
            return null;
        }

        ConfigurationParam config = f.getAnnotation(ConfigurationParam.class);
        if (config == null) {
            return null;
        }

        return handleConfigurationClasses(key, f, config);
    }

    /**
     * The result is an unchecked cast to X, so the caller's target type must match type(). Any
     * exception from a handler, such as a non-numeric stored Long, is logged as fatal and yields
     * null.
     */
    @SuppressWarnings("unchecked")
    protected <X> X handleConfigurationClasses(String key, Field field, ConfigurationParam config) {
        try {
            if (config.type().equals(String.class) && !config.encrypted()) {
                return (X) handleStringConfiguration(key, config);

            } else if (config.type().equals(String.class) && config.encrypted()) {
                return (X) handleEncryptedStringConfiguration(key, config);

            } else if (config.type().equals(Boolean.class)) {
                return (X) handleBooleanConfiguration(key, config);

            } else if (config.type().equals(Long.class)) {
                return (X) handleLongConfiguration(key, config);

            } else {
                LOGGER.fatal("cannot read config \"" + key + "\" because object type \"" + config.type()
                        + "\" is not supported");
            }
        } catch (Exception e) {
            LOGGER.fatal("cannot set config for field  \"" + field + "\"", e);
        }

        return null;
    }

    /**
     * Maps each annotated field's value, read from this instance, to the field, replacing any
     * earlier map. Sorting by name fixes the order, so which of two duplicates gets reported no
     * longer depends on reflection order. A duplicate key or an inaccessible field is logged as
     * fatal and ends the loop, and only the fields handled so far stay mapped.
     */
    protected void buildFieldMap(Class<?> clazz) {

        try {
            fieldByKeystring = new ConcurrentHashMap<>();

            Field[] fields = clazz.getDeclaredFields();

            Arrays.sort(fields, new FieldComparator());

            for (Field f : fields) {
                ConfigurationParam config = f.getAnnotation(ConfigurationParam.class);
                if (config != null) {

                    // put returns the field already stored under the same key, so a non-null
                    // result means two fields carry the same key.
                    if (fieldByKeystring.put(f.get(this).toString(), f) != null) {
                        throw new NonUniqueException("Duplicate key for " + f.get(this).toString());
                    }
                }
            }

        } catch (IllegalAccessException e) {
            LOGGER.fatal("cannot access field", e);
        } catch (NonUniqueException e) {
            LOGGER.fatal("duplicate key for mdmsystem entry", e);
        }
    }

    /**
     * Read Configuration from database. If not found return <code>null</code>.
     *
     * @return found value or <code>null</code>
     */
    protected String getByParamKey(String paramKey) {

        // Any query failure returns null, the same as a missing row.
        try {
            return findByParamKey(paramKey);
        } catch (Exception e) {
            LOGGER.debug("Stacktrace of caught error", e);
        }

        return null;
    }

    /**
     * Read Configuration from database; a failure is passed on.
     *
     * @return found value or <code>null</code>
     */
    private String findByParamKey(String paramKey) {
        TypedQuery<MdmSystem> tq = em.createNamedQuery("MdmSystem.getByName",
                MdmSystem.class);
        tq.setParameter(PARAM_1, paramKey);

        // getResultList is used so duplicate rows do not throw; the first row wins.
        List<MdmSystem> list = tq.getResultList();
        if (list.isEmpty()) {
            // not found
            return null;
        } else {
            return list.get(0).getValue();
        }
    }

    /**
     * Lookup order is cache, database, then annotation default. A null from the cache means a
     * miss, and an empty stored value counts as absent. Example: with no row and defaultValue
     * "abc", "abc" is returned and cached; with the database unreachable, "abc" is returned
     * uncached, so the next call retries the database. defaultNull returns null without caching,
     * so every call queries again. A required key with an empty default is logged as fatal, and ""
     * is returned uncached.
     */
    protected String handleStringConfiguration(String key, ConfigurationParam annotation) {
        Cache<String, String> stringValueCache = mdmSystemCacheContainer.<String, String>getCache("mdmSystemConfigStringCache", String.class);

        String configuredValue = stringValueCache.get(key);
        if (configuredValue != null) {
            return configuredValue;
        }

        // read from database; after a failed read the default is returned but not cached
        boolean readFromStore = true;
        try {
            configuredValue = findByParamKey(key);
        } catch (Exception e) {
            LOGGER.error("could not read config \"" + key + "\"", e);
            readFromStore = false;
        }

        if (!StringUtils.isEmpty(configuredValue)) {
            logConfig(annotation, key, configuredValue);
            stringValueCache.put(key, configuredValue);
            return configuredValue;
        }

        if (annotation.defaultNull()) {
            // returns null
            return null;
        }

        // use default
        configuredValue = annotation.defaultValue();

        if (StringUtils.isEmpty(configuredValue) && annotation.required()) {
            LOGGER.fatal(String.format(CONFIGURATION_MISSING_LOG_ENTRY, key));

        } else {
            logConfig(annotation, key, configuredValue);
            if (readFromStore) {
                stringValueCache.put(key, configuredValue);
            }

        }

        return configuredValue;
    }

    /**
     * Same order and caching rules as handleStringConfiguration, but with a separate cache. The
     * value is returned as stored, with no decryption here, and logConfig masks it.
     */
    protected String handleEncryptedStringConfiguration(String key, ConfigurationParam annotation) {
        Cache<String, String> encryptedValueCache = mdmSystemCacheContainer.<String, String>getCache("mdmSystemConfigEncryptedCache", String.class);

        String configuredValue = encryptedValueCache.get(key);
        if (configuredValue != null) {
            return configuredValue;
        }

        // read from database; after a failed read the default is returned but not cached
        boolean readFromStore = true;
        try {
            configuredValue = findByParamKey(key);
        } catch (Exception e) {
            LOGGER.error("could not read config \"" + key + "\"", e);
            readFromStore = false;
        }

        if (!StringUtils.isEmpty(configuredValue)) {
            logConfig(annotation, key, configuredValue);
            encryptedValueCache.put(key, configuredValue);
            return configuredValue;
        }

        if (annotation.defaultNull()) {
            // returns null
            return null;
        }

        // use default
        configuredValue = annotation.defaultValue();

        if (StringUtils.isEmpty(configuredValue) && annotation.required()) {
            LOGGER.fatal(String.format(CONFIGURATION_MISSING_LOG_ENTRY, key));

        } else {
            logConfig(annotation, key, configuredValue);
            if (readFromStore) {
                encryptedValueCache.put(key, configuredValue);
            }
        }

        return configuredValue;
    }

    /**
     * Stored or default text is parsed with Long.valueOf, and the parsed number is what gets
     * cached. Example: with no row and defaultValue "30", 30 is returned and cached. A required
     * key with an empty default is logged as fatal and returns null, because configuredValue is
     * still null at that point.
     */
    protected Long handleLongConfiguration(String key, ConfigurationParam annotation) {
        Cache<String, Long> longValueCache = mdmSystemCacheContainer.<String, Long>getCache("mdmSystemConfigLongCache", Long.class);
        Long configuredValue = longValueCache.get(key);
        if (configuredValue != null) {
            return configuredValue;
        }

        // after a failed read the default is returned but not cached
        String configuredStringValue = null;
        boolean readFromStore = true;
        try {
            configuredStringValue = findByParamKey(key);
        } catch (Exception e) {
            LOGGER.error("could not read config \"" + key + "\"", e);
            readFromStore = false;
        }

        if (!StringUtils.isEmpty(configuredStringValue)) {
            configuredValue = Long.valueOf(configuredStringValue);
            logConfig(annotation, key, configuredStringValue);
            longValueCache.put(key, configuredValue);
            return configuredValue;
        }

        if (annotation.defaultNull()) {
            // returns null
            return null;
        }

        // use default
        configuredStringValue = annotation.defaultValue();

        if (StringUtils.isEmpty(configuredStringValue) && annotation.required()) {
            LOGGER.fatal(String.format(CONFIGURATION_MISSING_LOG_ENTRY, key));

        } else {
            configuredValue = Long.valueOf(configuredStringValue);
            logConfig(annotation, key, configuredStringValue);
            if (readFromStore) {
                longValueCache.put(key, configuredValue);
            }

        }

        return configuredValue;
    }

    /**
     * Works like handleLongConfiguration, but the text is converted with
     * BooleanParser.isValueTrue. A required key with an empty default returns null, not false.
     */
    protected Boolean handleBooleanConfiguration(String key, ConfigurationParam annotation) {
        Cache<String, Boolean> booleanValueCache = mdmSystemCacheContainer.<String, Boolean>getCache("mdmSystemConfigBooleanCache", Boolean.class);
        Boolean configuredValue = booleanValueCache.get(key);
        if (configuredValue != null) {
            return configuredValue;
        }

        // after a failed read the default is returned but not cached
        String configuredStringValue = null;
        boolean readFromStore = true;
        try {
            configuredStringValue = findByParamKey(key);
        } catch (Exception e) {
            LOGGER.error("could not read config \"" + key + "\"", e);
            readFromStore = false;
        }

        if (!StringUtils.isEmpty(configuredStringValue)) {
            configuredValue = BooleanParser.isValueTrue(configuredStringValue);
            logConfig(annotation, key, configuredStringValue);
            booleanValueCache.put(key, configuredValue);
            return configuredValue;
        }

        if (annotation.defaultNull()) {
            // returns null
            return null;
        }

        // use default
        configuredStringValue = annotation.defaultValue();

        if (StringUtils.isEmpty(configuredStringValue) && annotation.required()) {
            LOGGER.fatal(String.format(CONFIGURATION_MISSING_LOG_ENTRY, key));

        } else {
            configuredValue = BooleanParser.isValueTrue(configuredStringValue);
            logConfig(annotation, key, configuredStringValue);
            if (readFromStore) {
                booleanValueCache.put(key, configuredValue);
            }
        }

        return configuredValue;
    }

    /**
     * Write a log entry about the configuration.
     *
     * @param annotation   configuration details
     * @param paramKey     configuration key
     * @param value        configuration value
     */
    protected void logConfig(ConfigurationParam annotation, String paramKey, String value) {
        // Nothing is logged when logConfig is false; encrypted values are always masked.
        if (annotation.logConfig()) {
            if (annotation.encrypted()) {
                LOGGER.info(String.format(SET_VALUE_LOG_ENTRY, paramKey, "********"));
            } else {
                // Values of 46 characters or more are shortened to the first 40 characters, " ...
                // " and the last 10. Example: a 100-character value is logged as 55 characters.
                if ((value != null) && (value.length() >= 41 + " ... ".length())) {
                    String tmpValue = value.substring(0, 40) + " ... " + value.substring(value.length() - 10);
                    LOGGER.info(String.format(SET_VALUE_LOG_ENTRY, paramKey, tmpValue));
                } else {
                    LOGGER.info(String.format(SET_VALUE_LOG_ENTRY, paramKey, value));
                }
            }
        }
    }

    /**
     * Evicts only keys whose annotation sets refresh, so their next read goes back to the database
     * or the default; other entries are left untouched.
     */
    protected void removeRefreshableCacheEntries() {
        for (Field f : fieldByKeystring.values()) {
            ConfigurationParam config = f.getAnnotation(ConfigurationParam.class);

            if (config == null) {
                // field not configurable
                continue;
            }

            if (!config.refresh()) {
                // field not refreshable
                continue;
            }

            invalidateCacheEntry(config, f);
        }

    }

    /**
     * Orders fields by name, ignoring case, so that buildFieldMap walks them in a stable order;
     * getDeclaredFields returns fields in no particular order.
     */
    protected static class FieldComparator implements Comparator<Field>, Serializable {

        private static final long serialVersionUID = 2065189400105761422L;

        @Override
        public int compare(Field o1, Field o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }

    }

    /**
     * Creates an encrypted password/key from the supplied character array. The intermediate
     * byte arrays are filled with zeros afterwards.
     *
     * @param value the clear value
     * @param key   byte array needed for encryption
     * @return the encoded encrypted value
     * @throws EncryptionException if encryption fails
     */
    protected String createEncryptedPasswordConfiguration(char[] value, byte[] key) throws EncryptionException {
        byte[] clear = null;
        ByteBuffer byteBuffer = null;
        CharBuffer charBuffer = null;
        try {
            // The characters are encoded as UTF-8, and exactly limit() bytes are copied into clear
            // for encryption with the given key.
            charBuffer = CharBuffer.wrap(value);
            byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
            clear = new byte[byteBuffer.limit()];
            byteBuffer.get(clear);
            return AES.encryptAndEncode(clear, key);
        } finally {
            // Runs even when encryption throws. The caller's char array is shared by the wrapping
            // CharBuffer and is not wiped here.
            if (clear != null) {
                Arrays.fill(clear, (byte) 0);
            }
            if (byteBuffer != null) {
                // clear() resets the limit to the capacity, so the zeros that follow overwrite the
                // whole backing buffer, not only the encoded bytes.
                byteBuffer.clear();
                byteBuffer.put(new byte[byteBuffer.limit()]);
                byteBuffer = null;
            }
            charBuffer = null;
        }
    }

}
