package com.dalvavio.mobilecontrol.server.commons.central;

import java.lang.reflect.Field;

/**
 * Filter text, page and sort order of a list request. The sort field is the name of the entity
 * attribute; sortDirection true means ascending.
 */
public class FilterAndPaginationOptions {

    private final String filterText;

    private final int offset;

    private final int limit;

    private final String sortField;

    private final boolean sortDirection;

    public FilterAndPaginationOptions(String filterText, int offset, int limit, String sortField, boolean sortDirection) {
        this.filterText = filterText;
        this.offset = offset;
        this.limit = limit;
        this.sortField = sortField;
        this.sortDirection = sortDirection;
    }

    /**
     * The name of the attribute of the entity class (or its superclasses) that carries the
     * SortFieldMapping of the given sort key, or null.
     */
    public static String resolveSortField(Class<?> entityClass, SortFieldMappingType sortKey) {
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                SortFieldMapping mapping = field.getAnnotation(SortFieldMapping.class);
                if (mapping != null && mapping.value() == sortKey) {
                    return field.getName();
                }
            }
        }
        return null;
    }

    public String getFilterText() {
        return filterText;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isSortDirection() {
        return sortDirection;
    }
}
