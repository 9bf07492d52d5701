package com.dalvavio.mobilecontrol.easproxy.server.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps secrets in memory. Callers overwrite what they get after use, so both directions hand out copies.
 */
public class SecretsCache {

    private final Map<String, char[]> secrets = new ConcurrentHashMap<>();

    public void put(final String key, final char[] secret) {
        secrets.put(key, secret.clone());
    }

    public char[] get(final String key) {
        char[] secret = secrets.get(key);
        return secret == null ? null : secret.clone();
    }
}
