package com.dalvavio.mobilecontrol.server.commons.tools;

import java.lang.reflect.Field;

import javax.validation.ValidationException;
import javax.validation.constraints.Size;

import org.jboss.logging.Logger;

/**
 * Validator which can be used to validate property data and therefore check it for maximum length.
 */
public class PropertyValidator {

    /** logger. */
    private static final Logger LOGGER = Logger.getLogger(PropertyValidator.class);

    private PropertyValidator() {
    }

    /**
     * Validates property data for it's length. Finds Size annotation within the class and compares the data on the params max and min length.
     * The general maximum checked against is LengthValidationConstants.MAX_DEFAULT_CLOB.
     *
     * @param keyClass Class where the given propKey is a field. Is used to find maximum and minimum length over reflection.
     * @param propKey Key of property.
     * @param propValue Value of property.
     */
    public static void validate(Class<?> keyClass, String propKey, String propValue) {
        // only check against default values
        validate(keyClass, propKey, propValue, LengthValidationConstants.MAX_DEFAULT_CLOB);
    }

    /**
     * Validates property data for it's length. Finds Size annotation within the class and compares the data on the params max length.
     * Param max and min of the Size annotation are compared. Default is checked against minimum of 0.
     *
     * @param keyClass  Class where the given propKey is a field. Is used to find maximum and minimum length over reflection.
     * @param propKey  Key of property.
     * @param propValue  Value of property.
     * @param generalMax  Maximum length to be checked against, independent of the Size annotations max.
     */
    public static void validate(Class<?> keyClass, String propKey, String propValue, int generalMax) {

        // check value against general maximum
        checkSize(propKey, propValue, 0, generalMax);

        if (keyClass == null || propKey == null) {
            return;
        }

        for (final Field field : keyClass.getDeclaredFields()) {
            try {
                if (propKey.equals(field.get(null))) {
                    final Size sizeAnnotation = field.getAnnotation(Size.class);
                    if (sizeAnnotation != null) {
                        // check value against max and min from Size annotation
                        checkSize(propKey, propValue, sizeAnnotation.min(), sizeAnnotation.max());
                    }
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                LOGGER.trace(e);
            }
        }

    }

    private static void checkSize(String propKey, String value, int min, int max) {
        if (value != null) {
            if (value.length() > max) {
                throw new ValidationException("Property '" + propKey + "' is exceeding maximum length of " + max);
            }
            if (value.length() < min) {
                throw new ValidationException("Property '" + propKey + "' is exceeding minimum length of " + min);
            }
        }
    }

}
