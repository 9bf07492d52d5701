/*
 * Orders system messages by start date, earliest first, using the start dates' own compareTo; it
 * holds no state besides its serial id.
 */
package com.dalvavio.mobilecontrol.server.adminui.comparators;

import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessage;

import java.io.Serializable;
import java.util.Comparator;

public class SystemMessageComparator implements Comparator<SystemMessage>, Serializable {
    private static final long serialVersionUID = -620405823039973864L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(SystemMessage o1, SystemMessage o2) {
        int ret;

        // A null start date on the first message throws NullPointerException here.
        ret = o1.getStartDate().compareTo(o2.getStartDate());
        return ret;
    }
}
