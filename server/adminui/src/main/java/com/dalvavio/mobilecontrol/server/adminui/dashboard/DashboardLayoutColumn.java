package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a stored dashboard layout: the keys of its widgets, top to bottom.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DashboardLayoutColumn {

    private List<String> widgetKeys;

    public void addWidgetKey(String widgetKey) {
        if (widgetKeys == null) {
            widgetKeys = new ArrayList<>();
        }
        widgetKeys.add(widgetKey);
    }

    public List<String> getWidgetKeys() {
        return widgetKeys;
    }

    public void setWidgetKeys(List<String> widgetKeys) {
        this.widgetKeys = widgetKeys;
    }
}
