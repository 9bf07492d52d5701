/*
 * Collects ActiveSync ids into two separate hash sets, one allowed and one blocked. Callers fill
 * them through the add methods and read them back through the size and iterator methods.
 * Duplicates collapse within a set, and iteration order is unspecified. Nothing stops one id from
 * being in both sets.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CASMailboxDTO {

    private Set<String> allowedActiveSyncIds;
    private Set<String> blockedActiveSyncIds;

    public CASMailboxDTO() {
        allowedActiveSyncIds = new HashSet<>();
        blockedActiveSyncIds = new HashSet<String>();
    }

    public void addAllowedActiveSyncId(String activeSyncId) {
        allowedActiveSyncIds.add(activeSyncId);
    }

    public void addBlockedActiveSyncId(String activeSyncId) {
        blockedActiveSyncIds.add(activeSyncId);
    }

    public int allowedSize() {
        return allowedActiveSyncIds.size();
    }

    public int blockedSize() {
        return blockedActiveSyncIds.size();
    }

    public Iterator<String> allowedIterator() {
        return allowedActiveSyncIds.iterator();
    }

    public Iterator<String> blockiedIterator() {
        return blockedActiveSyncIds.iterator();
    }

}
