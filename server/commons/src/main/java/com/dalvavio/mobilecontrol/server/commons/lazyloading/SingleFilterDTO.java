/*
 * Binds a predicate to one parameter and its value; the global flag is passed on to FilterDTO.
 */
package com.dalvavio.mobilecontrol.server.commons.lazyloading;

import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;

/**
 * A filter with one query parameter and the value bound to it.
 */
public class SingleFilterDTO extends FilterDTO {

    private final Object value;

    private final ParameterExpression<?> param;

    /**
     * Takes value before param, the reverse of the order in ParamValueDTO; nothing is checked for
     * null.
     */
    public SingleFilterDTO(final Object value, final ParameterExpression<?> param, final Predicate predicate,
        final boolean global) {
        super(predicate, global);
        this.value = value;
        this.param = param;
    }

    public Object getValue() {
        return value;
    }

    public ParameterExpression<?> getParam() {
        return param;
    }
}
