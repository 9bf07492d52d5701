package com.dalvavio.mobilecontrol.server.adminui.azure;

import com.dalvavio.mobilecontrol.server.commons.azure.entities.Group;

import java.io.Serializable;

/**
 * An Azure group in the assignment dialog of a MAM policy, with the choice made for it: not
 * considered, included or excluded.
 */
public class GroupViewModel implements Serializable {

    private static final long serialVersionUID = -1931270470869045312L;

    private String selectionState;

    private final Group group;

    public GroupViewModel(String selectionState, Group group) {
        this.selectionState = selectionState;
        this.group = group;
    }

    public String getSelectionState() {
        return selectionState;
    }

    public void setSelectionState(String selectionState) {
        this.selectionState = selectionState;
    }

    public Group getGroup() {
        return group;
    }
}
