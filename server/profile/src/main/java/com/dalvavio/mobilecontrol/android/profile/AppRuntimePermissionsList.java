package com.dalvavio.mobilecontrol.android.profile;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A parameter whose value is the number of apps and which carries each app's runtime
 * permissions as children.
 */
@Root(name = "appRuntimePermissionsList", strict = false)
public class AppRuntimePermissionsList extends Parameter {

    @ElementList(entry = "appRuntimePermissions", inline = true, required = false)
    private ArrayList<AppRuntimePermissions> appRuntimePermissions;

    AppRuntimePermissionsList() {
    }

    public AppRuntimePermissionsList(String name, String value) {
        super(name, value);
    }

    public ArrayList<AppRuntimePermissions> getAppRuntimePermissions() {
        return appRuntimePermissions;
    }

    public void setAppRuntimePermissions(ArrayList<AppRuntimePermissions> appRuntimePermissions) {
        this.appRuntimePermissions = appRuntimePermissions;
    }
}
