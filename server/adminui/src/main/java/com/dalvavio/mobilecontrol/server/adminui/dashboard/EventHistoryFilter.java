package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/**
 * The event history filter handed from the dashboard to the event history list: the severity and
 * whether acknowledged events are shown. The list applies it once and then resets it.
 */
@SessionScoped
@Named("eventHistoryFilter")
public class EventHistoryFilter implements Serializable {

    private static final long serialVersionUID = 4898306104765870337L;

    private EventSeverity selectedSeverity;

    private boolean acknowledged;

    public EventSeverity getSelectedSeverity() {
        return selectedSeverity;
    }

    public void setSelectedSeverity(EventSeverity selectedSeverity) {
        this.selectedSeverity = selectedSeverity;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    /** Back to no severity and unacknowledged events. */
    public void reset() {
        selectedSeverity = null;
        acknowledged = false;
    }
}
