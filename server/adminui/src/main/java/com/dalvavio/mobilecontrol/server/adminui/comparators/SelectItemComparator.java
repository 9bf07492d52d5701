/*
 * Sorts JSF select items alphabetically by their visible label, ignoring case.
 */
package com.dalvavio.mobilecontrol.server.adminui.comparators;

import java.io.Serializable;
import java.util.Comparator;

import javax.faces.model.SelectItem;

/**
 * Orders select items by their label, ignoring case.
 */
public class SelectItemComparator implements Comparator<SelectItem>, Serializable {
    private static final long serialVersionUID = 4410375527861937420L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(SelectItem o1, SelectItem o2) {
        // A null label throws NullPointerException; "apple" sorts before "Banana" because case is
        // ignored.
        return o1.getLabel().compareToIgnoreCase(o2.getLabel());
    }
}
