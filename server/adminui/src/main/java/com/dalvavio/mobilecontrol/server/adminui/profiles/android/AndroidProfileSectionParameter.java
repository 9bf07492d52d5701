package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.android.profile.Parameter;

/**
 * One parameter of an installed Android profile section, as the section dialog lists it.
 */
public class AndroidProfileSectionParameter {

    private final String name;
    private final String value;

    public AndroidProfileSectionParameter(Parameter param) {
        this.name = param.getName();
        this.value = param.getValue();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
