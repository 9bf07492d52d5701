package com.dalvavio.mobilecontrol.android.profile;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A parameter whose value is the number of apps and which carries the apps themselves as
 * {@code <app/>} children. A list written without apps reads back with null descriptions.
 */
@Root(name = "appList", strict = false)
public class AppList extends Parameter {

    @ElementList(entry = "app", inline = true, required = false)
    private List<AppDescription> appDescriptions;

    AppList() {
    }

    public AppList(String name, String value) {
        super(name, value);
    }

    public List<AppDescription> getAppDescriptions() {
        return appDescriptions;
    }

    public void setAppDescriptions(List<AppDescription> appDescriptions) {
        this.appDescriptions = appDescriptions;
    }
}
