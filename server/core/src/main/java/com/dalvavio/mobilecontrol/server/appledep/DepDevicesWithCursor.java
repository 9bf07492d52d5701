/*
 * Holds one page of devices together with the cursor for the next request and whether more pages
 * follow.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import java.util.List;

public class DepDevicesWithCursor<T>
{
    private List<T> depDevices;

    private String cursor;

    private Boolean moreToFollow;

    public DepDevicesWithCursor(List<T> depDevices, String cursor, boolean moreToFollow)
    {
        super();
        this.depDevices = depDevices;
        this.cursor = cursor;
        // The primitive argument is boxed, so this constructor never leaves moreToFollow null.
        this.moreToFollow = moreToFollow;
    }

    public List<T> getDepDevices()
    {
        return depDevices;
    }

    public String getCursor()
    {
        return cursor;
    }

    public Boolean isMoreToFollow()
    {
        return moreToFollow;
    }
}
