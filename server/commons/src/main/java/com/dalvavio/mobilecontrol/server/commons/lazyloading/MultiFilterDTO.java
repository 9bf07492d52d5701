/*
 * Binds a predicate to several parameter/value pairs. The caller builds the predicate around
 * ParameterExpressions and lists each one here with the value it must be given before the query
 * runs.
 */
package com.dalvavio.mobilecontrol.server.commons.lazyloading;

import java.util.List;

import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;

/**
 * A filter with several query parameters and the values bound to them.
 */
public class MultiFilterDTO extends FilterDTO {

    /**
     * Kept as given, not copied, so later changes the caller makes to the list show up here; it is
     * not checked for null or emptiness.
     */
    private final List<ParamValueDTO> params;

    public MultiFilterDTO(final List<ParamValueDTO> params, final Predicate predicate, final boolean global) {
        super(predicate, global);
        this.params = params;
    }

    public List<ParamValueDTO> getParams() {
        return params;
    }

    /**
     * A query parameter and its value.
     */
    public static class ParamValueDTO {

        /**
         * Neither the parameter nor its value is checked for null or for a matching type.
         */
        private final ParameterExpression<?> param;

        private final Object value;

        public ParamValueDTO(final ParameterExpression<?> param, final Object value) {
            this.param = param;
            this.value = value;
        }

        public ParameterExpression<?> getParam() {
            return param;
        }

        public Object getValue() {
            return value;
        }
    }
}
