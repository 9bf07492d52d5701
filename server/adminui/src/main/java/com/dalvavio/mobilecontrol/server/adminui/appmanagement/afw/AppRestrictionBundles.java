package com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The bundles of one bundle array restriction of an app, and whether its edit dialog is shown.
 */
public class AppRestrictionBundles implements Serializable {
    private static final long serialVersionUID = 6571301843726154518L;

    private List<Bundle> mapBundles = new ArrayList<>();
    private boolean showDialog;

    public List<Bundle> getMapBundles() {
        return mapBundles;
    }

    public void setMapBundles(List<Bundle> mapBundles) {
        this.mapBundles = mapBundles;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }
}
