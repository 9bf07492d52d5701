/*
 * Sorts JSF select items by their value turned into text, case-sensitively.
 */
package com.dalvavio.mobilecontrol.server.adminui.comparators;

import java.io.Serializable;
import java.util.Comparator;

import javax.faces.model.SelectItem;

/**
 * Orders select items by the text of their value.
 */
public class SelectItemValueComparator implements Comparator<SelectItem>, Serializable {
    private static final long serialVersionUID = -3318026946409415093L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(SelectItem o1, SelectItem o2) {
        // String.valueOf makes a null value "null" instead of throwing; the text is compared by
        // character, so "10" sorts before "9".
        return String.valueOf(o1.getValue()).compareTo(String.valueOf(o2.getValue()));
    }
}
