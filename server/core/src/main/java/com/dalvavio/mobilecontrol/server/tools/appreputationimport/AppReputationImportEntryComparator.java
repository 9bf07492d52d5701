package com.dalvavio.mobilecontrol.server.tools.appreputationimport;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sort list of entries by error code
 *
 */

public class AppReputationImportEntryComparator implements Comparator<AppReputationImportEntry>, Serializable
{
    private static final long serialVersionUID = 3105904804670423994L;

    /**
     * Ascending by code: failures (negative) sort before OK (0). Equal codes give 0, so a stable
     * sort keeps those entries in line order.
     */
    @Override
    public int compare(AppReputationImportEntry o1, AppReputationImportEntry o2)
    {
        if (o1.getErrorCode() > o2.getErrorCode())
        {
            return 1;
        }
        if (o1.getErrorCode() < o2.getErrorCode())
        {
            return -1;
        }

        return 0; // consider only the error code for sorting
    }

}
