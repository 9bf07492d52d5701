/*
 * Kind of change a revision records, stored by constant name.
 */
package com.dalvavio.mobilecontrol.server.managedobject.revision;

public enum RevisionAction {
    created, updated, deleted;
}
