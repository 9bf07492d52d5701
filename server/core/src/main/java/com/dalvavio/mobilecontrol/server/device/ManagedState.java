/*
 * Six management states; ordinal() follows this declaration order, starting at notManaged.
 */
package com.dalvavio.mobilecontrol.server.device;

public enum ManagedState {

    notManaged, managed, decommissioned, checkedOut, wiped, enrolling

}
