package com.dalvavio.mobilecontrol.server.commons.lazyloading;

/**
 * Sort field and order of a lazily loaded list, independent of the UI library.
 */
public class SortMetaDTO {

    /**
     * Same names as the sort orders of the UI tables.
     */
    public enum SmcSortOrder {
        ASCENDING, DESCENDING, UNSORTED
    }

    private final String sortField;

    private final SmcSortOrder sortOrder;

    public SortMetaDTO(final String sortField, final SmcSortOrder sortOrder) {
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    public String getSortField() {
        return sortField;
    }

    public SmcSortOrder getSortOrder() {
        return sortOrder;
    }
}
