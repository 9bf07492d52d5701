package com.dalvavio.mobilecontrol.server.commons.lazyloading;

import javax.persistence.criteria.Predicate;

/**
 * A filter of a lazily loaded list: the predicate and whether it belongs to the global filter (ORed with the other
 * global filters) or is ANDed on its own.
 */
public abstract class FilterDTO {

    private final Predicate predicate;

    private final boolean global;

    protected FilterDTO(final Predicate predicate, final boolean global) {
        this.predicate = predicate;
        this.global = global;
    }

    public Predicate getPredicate() {
        return predicate;
    }

    public boolean isGlobal() {
        return global;
    }
}
