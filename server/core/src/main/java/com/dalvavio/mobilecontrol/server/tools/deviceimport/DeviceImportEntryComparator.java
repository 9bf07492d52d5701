package com.dalvavio.mobilecontrol.server.tools.deviceimport;

import java.io.Serializable;
import java.util.Comparator;

public class DeviceImportEntryComparator implements Comparator<DeviceImportEntry>, Serializable
{
    
	private static final long serialVersionUID = -1304723775726382117L;

    /**Compare based on the error code. A DeviceImportEntry with an error code is less than the one without an error code. 
     * This way error entries come first when sorting.*/
    @Override
    public int compare(DeviceImportEntry e1, DeviceImportEntry e2)
    {
        // Ascending by raw code: more negative codes sort first and OK (0) last; equal codes
        // compare as 0, so stable sorts keep input order.
        if (e1.getErrorCode() > e2.getErrorCode())
        {
            return 1;
        } else if (e1.getErrorCode() < e2.getErrorCode())
        {
            return -1;
        } else
        {
            return 0;
        }
    }
    
}
