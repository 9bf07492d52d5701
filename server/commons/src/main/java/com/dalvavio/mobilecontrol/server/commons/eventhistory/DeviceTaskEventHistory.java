/*
 * Persists a device task event as a subtype of EventHistory, adding the task action as a nullable
 * string column.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A task on a device, named by the identifier of its transition type.
 */
@Entity
@DiscriminatorValue("DeviceTaskEventHistory")
public class DeviceTaskEventHistory extends EventHistory {

    private static final long serialVersionUID = 1L;

    @Column(name = "taskaction", nullable = true)
    private String taskAction;

    public DeviceTaskEventHistory() {
    }

    /**
     * Passes the base event to the superclass constructor and adds only the task action.
     */
    public DeviceTaskEventHistory(final EventHistory eventHistory, String taskAction) {
        super(eventHistory);
        this.taskAction = taskAction;
    }

    public String getTaskAction() {
        return taskAction;
    }
}
