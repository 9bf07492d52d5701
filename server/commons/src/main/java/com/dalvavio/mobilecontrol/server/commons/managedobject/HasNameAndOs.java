package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;

/**
 * An object with a name that belongs to one platform (e.g. an exported task bundle or app group).
 */
public interface HasNameAndOs extends HasName, OsAdapter {
}
