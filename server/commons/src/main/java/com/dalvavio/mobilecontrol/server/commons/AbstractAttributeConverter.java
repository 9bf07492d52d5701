package com.dalvavio.mobilecontrol.server.commons;

import javax.persistence.AttributeConverter;

/**
 * Stores an enum by its name; a stored name that no constant has is read as the unknown constant instead of failing.
 *
 * @param <E> the enum type
 */
public abstract class AbstractAttributeConverter<E extends Enum<E>> implements AttributeConverter<E, String> {

    public abstract E[] getValues();

    public abstract E getUnknown();

    public abstract Class<E> getEnumClass();

    @Override
    public String convertToDatabaseColumn(final E attribute) {
        return attribute == null ? null : attribute.name();
    }

    @Override
    public E convertToEntityAttribute(final String dbData) {
        if (dbData == null) {
            return null;
        }
        for (E value : getValues()) {
            if (value.name().equals(dbData)) {
                return value;
            }
        }
        return getUnknown();
    }
}
