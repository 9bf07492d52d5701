package com.dalvavio.mobilecontrol.server.commons.lazyloading;

import javax.persistence.criteria.Predicate;

/**
 * A filter without query parameters, ANDed on its own.
 */
public class PredicateDTO extends FilterDTO {

    public PredicateDTO(final Predicate predicate) {
        super(predicate, false);
    }
}
