/*
 * Maps device ids to access nodes and hands every operation to an internal HashMap. It is the type
 * read from and written to the log file, and it merges with plain maps through putAll and forEach.
 * It keeps HashMap behaviour: entries have no order, null keys and values are allowed, and nothing
 * is synchronized, so one instance must not be shared across threads.
 */
package com.dalvavio.mobilecontrol.easproxy.server.accesslog.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AccessLogData implements Map<String, AccessNode> {

    private Map<String, AccessNode> accessNodes;

    public AccessLogData() {
        accessNodes = new HashMap<>();
    }

    @Override
    public int size() {
        return accessNodes.size();
    }

    @Override
    public boolean isEmpty() {
        return accessNodes.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return accessNodes.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return accessNodes.containsValue(value);
    }

    @Override
    public AccessNode get(Object key) {
        return accessNodes.get(key);
    }

    @Override
    public AccessNode put(String key, AccessNode value) {
        return accessNodes.put(key, value);
    }

    @Override
    public AccessNode remove(Object key) {
        return accessNodes.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends AccessNode> m) {
        accessNodes.putAll(m);
    }

    @Override
    public void clear() {
        accessNodes.clear();
    }

    @Override
    public Set<String> keySet() {
        return accessNodes.keySet();
    }

    @Override
    public Collection<AccessNode> values() {
        return accessNodes.values();
    }

    @Override
    public Set<Map.Entry<String, AccessNode>> entrySet() {
        return accessNodes.entrySet();
    }

    /**
     * Compares the inner map with o, so an instance equals any Map that holds the same entries, as
     * the Map contract requires.
     */
    @Override
    public boolean equals(Object o) {
        return accessNodes.equals(o);
    }

    @Override
    public int hashCode() {
        return accessNodes.hashCode();
    }
}
