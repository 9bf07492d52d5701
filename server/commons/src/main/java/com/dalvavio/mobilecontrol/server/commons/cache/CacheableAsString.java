package com.dalvavio.mobilecontrol.server.commons.cache;

import java.io.Serializable;

/**
 * Base of state objects that are kept in the server's caches (and so must be serializable, as the caches may be
 * replicated).
 */
public abstract class CacheableAsString implements Serializable {

    private static final long serialVersionUID = 1L;
}
