package com.dalvavio.mobilecontrol.server.adminui.comparators;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the apps of an app reputation list by their name, ignoring case.
 */
public class AppReputationComparator implements Comparator<AppReputationJson>, Serializable {
    private static final long serialVersionUID = -3355164218931512906L;

    @Override
    public int compare(AppReputationJson o1, AppReputationJson o2) {
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(o1.getName()), String.valueOf(o2.getName()));
    }
}
