package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

/**
 * An object that belongs to one platform (null if it belongs to none).
 */
public interface OsAdapter {

    OsPlatform getOsPlatform();
}
