/*
 * Stored per revision in revisionaction; unknown is the value the converter's getUnknown returns.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

public enum RevisionAction {

   created, updated, deleted, unknown;
}
